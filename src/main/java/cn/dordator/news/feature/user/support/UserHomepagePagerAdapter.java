/*
 * Feeds a ViewPager from a list of fragments with matching titles. getItemPosition always returns
 * POSITION_NONE, so each notifyDataSetChanged makes the pager rebuild every page. setFragments
 * first removes the old fragments from the FragmentManager, so the rebuilt pages take the new
 * fragments from getItem instead of reusing the old ones.
 */
package cn.dordator.news.feature.user.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class UserHomepagePagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    /**
     * Leaves fragments null, so setFragments must be called before the pager asks for a count.
     */
    public UserHomepagePagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    public UserHomepagePagerAdapter(FragmentManager fm,
                                    ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;// 该方法产生的作用是:多次调用该适配器的
        // notifyDataSetChanged方法时,每次都会重新加载
        // pager中的内容.
    }

    /**
     * 设置Fragment数据
     */
    public void setFragments(ArrayList<Fragment> fragments) {
        // FragmentPagerAdapter finds existing fragments in the manager by tag and reuses them, so
        // the old ones are removed in one transaction. executePendingTransactions runs the removal
        // at once, before notifyDataSetChanged triggers the rebuild. On the first call, with no
        // old list, this step is skipped.
        if (this.fragments != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing titles list or a position past its end gives an empty title instead of an
        // exception.
        return titles != null && position < titles.size() ? titles
                .get(position) : "";
    }

}
