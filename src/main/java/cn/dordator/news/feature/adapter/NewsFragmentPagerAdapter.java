/*
 * Feeds a ViewPager from a list of fragments that can be swapped out. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged makes the pager drop and rebuild every page. setFragments
 * removes the old fragments from the FragmentManager before the new list is adopted.
 */
package cn.dordator.news.feature.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;

    /**
     * Leaves fragments null, so setFragments must be called before the pager asks for the count.
     */
    public NewsFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }


    public NewsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so a data set change always rebuilds the pages rather than
        // keeping them by position.
        return POSITION_NONE;
    }


    /**
     * Removes the previous fragments from the manager before swapping in the new list.
     */
    public void setFragments(ArrayList<Fragment> fragments_new) {
        if (fragments != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }
            ft.commitAllowingStateLoss();
            // Runs the removals right away. FragmentPagerAdapter finds existing fragments by a tag
            // made from the position, so fragments still attached would be reused instead of
            // getItem being called on the new list.
            fragmentManager.executePendingTransactions();
        }
        this.fragments = fragments_new;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return super.instantiateItem(container, position);
    }
}
