/*
 * Holds eight forecast strings, tagged fa through fh with needOpt set, each with a getter and
 * setter. Every field starts as an empty string, so a getter returns "" rather than null for any
 * slot nothing has assigned.
 */
package cn.dordator.news.bean.weather;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

public class Weather extends Entity {

    /**
     * Field names number the slots one to eight in the same order as the tags fa to fh; there is
     * no indexed access, so a caller wanting slot n uses the matching getter.
     */
    @EntityDescribe(name = "fa", needOpt = true)
    String forecastOne = "";
    @EntityDescribe(name = "fb", needOpt = true)
    String forecastTwo = "";
    @EntityDescribe(name = "fc", needOpt = true)
    String forecastThree = "";
    @EntityDescribe(name = "fd", needOpt = true)
    String forecastFour = "";
    @EntityDescribe(name = "fe", needOpt = true)
    String forecastFive = "";
    @EntityDescribe(name = "ff", needOpt = true)
    String forecastSix = "";
    @EntityDescribe(name = "fg", needOpt = true)
    String forecastSeven = "";
    @EntityDescribe(name = "fh", needOpt = true)
    String forecastEight = "";

    public String getForecastOne() {
        return forecastOne;
    }

    /**
     * Setters accept null, which then replaces the empty-string default for that slot.
     */
    public void setForecastOne(String forecastOne) {
        this.forecastOne = forecastOne;
    }

    public String getForecastTwo() {
        return forecastTwo;
    }

    public void setForecastTwo(String forecastTwo) {
        this.forecastTwo = forecastTwo;
    }

    public String getForecastThree() {
        return forecastThree;
    }

    public void setForecastThree(String forecastThree) {
        this.forecastThree = forecastThree;
    }

    public String getForecastFour() {
        return forecastFour;
    }

    public void setForecastFour(String forecastFour) {
        this.forecastFour = forecastFour;
    }

    public String getForecastFive() {
        return forecastFive;
    }

    public void setForecastFive(String forecastFive) {
        this.forecastFive = forecastFive;
    }

    public String getForecastSix() {
        return forecastSix;
    }

    public void setForecastSix(String forecastSix) {
        this.forecastSix = forecastSix;
    }

    public String getForecastSeven() {
        return forecastSeven;
    }

    public void setForecastSeven(String forecastSeven) {
        this.forecastSeven = forecastSeven;
    }

    public String getForecastEight() {
        return forecastEight;
    }

    public void setForecastEight(String forecastEight) {
        this.forecastEight = forecastEight;
    }
}
