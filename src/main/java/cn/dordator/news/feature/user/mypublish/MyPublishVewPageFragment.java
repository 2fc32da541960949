/*
 * Hosts the hotline, question and comment fragments as three view-pager tabs without a title, and
 * passes activity results down to whichever tab is showing.
 */
package cn.dordator.news.feature.user.mypublish;

import android.content.Intent;

import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.ui.base.LsBaseViewPageFragment;

public class MyPublishVewPageFragment extends LsBaseViewPageFragment {

    @Override
    protected void setupAdapter(ViewPageFragmentAdapter adapter) {
        // The names are read by index, so their order must match the three addPage calls below.
        String[] tabTabNames = {"我的爆料", "我的提问", "我的评论"};
        adapter.addPage(tabTabNames[0], "trail", MyPublishHotLineFragment.class, null);
        adapter.addPage(tabTabNames[1], "ask", MyPublishLifeFragment.class, null);
        adapter.addPage(tabTabNames[2], "comment", MyCommentFragment.class, null);
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected void initViews() {
        // A limit of 3 keeps all three pages alive while switching tabs.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        if (adapter != null) {
            // Child pages that start a screen for a result via getParentFragment() get that result
            // back here, so forwarding it lets the visible tab reload.
            adapter.getCurrentFragment().onActivityResult(requestcode, resultCode, data);
        }
        super.onActivityResult(requestcode, resultCode, data);
    }
}
