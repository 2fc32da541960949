/*
 * The four main tabs, each binding an index, a name string resource, an icon drawable resource and
 * the class of the fragment shown for that tab. Enum constants are single shared instances, so the
 * public setters change a tab's values for every user in the process.
 */
package cn.dordator.news.widget;

import cn.dordator.news.R;
import cn.dordator.news.home.HotLineHomeFragment;
import cn.dordator.news.home.LifeAskHomeFragment;
import cn.dordator.news.home.LocalHomeFragment;
import cn.dordator.news.home.RecommendationHomeFragment;

/**
 * 举例: MainTab.RECOMMENTATION.getIndex();
 */
public enum MainTab {
    /**
     * The index values 0 to 3 follow declaration order, so they equal ordinal() unless setIndex
     * changes them.
     */
    RECOMMENTATION(0, R.string.main_tab_recommentation_name,
            R.drawable.tab_icon_recommend, RecommendationHomeFragment.class), HOTLINE(1, R.string.main_tab_hotline_name,
            R.drawable.tab_icon_hot_line, HotLineHomeFragment.class), LIFE(2, R.string.main_tab_life_name, R.drawable.tab_icon_life,
            LifeAskHomeFragment.class), LOCAL(3, R.string.main_tab_same_city_name, R.drawable.tab_icon_local, LocalHomeFragment.class);

    private int index;
    private int nameResId;
    private int iconResId;
    /**
     * A Class object, not a fragment instance.
     */
    private Class<?> fragmentClass;

    MainTab(int idx, int nameResId, int iconResId, Class<?> fragment) {
        this.index = idx;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.fragmentClass = fragment;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Changes this shared constant for the whole process, not a copy.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public void setFragmentClass(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

}
