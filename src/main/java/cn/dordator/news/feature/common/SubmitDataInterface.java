/*
 * Declares the three user-facing texts a submission supplies: prompt, failure and success
 * messages.
 */
package cn.dordator.news.feature.common;

public interface SubmitDataInterface {
    /**
     * 如果没有按null传值
     */
    public String getPrompt();

    public String getFailureMessage();

    public String getSuccessMessage();
}
