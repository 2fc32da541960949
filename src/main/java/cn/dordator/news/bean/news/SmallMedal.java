/*
 * Medal entity parsed per comment element; count has a getter but no setter.
 */
package cn.dordator.news.bean.news;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.EntityDescribe;

public class SmallMedal extends Entity {
    @EntityDescribe(name = "count")
    int count;

    public int getCount() {
        return count;
    }
}
