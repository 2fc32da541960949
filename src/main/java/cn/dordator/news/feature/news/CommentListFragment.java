/*
 * Hosts the hot and latest comment tabs in a titled view pager and passes activity results on to
 * the visible tab.
 */
package cn.dordator.news.feature.news;

import android.content.Intent;

import cn.dordator.news.common.adapter.ViewPageFragmentAdapter;
import cn.dordator.news.ui.base.LsBaseViewPageFragment;

/**
 * 评论列表（最热、最新）
 */
public class CommentListFragment extends LsBaseViewPageFragment {

    @Override
    protected void setupAdapter(ViewPageFragmentAdapter adapter) {
        String[] titles = {"最热", "最新"};
        adapter.addPage(titles[0], "hot", HotCommentFragment.class, null);
        adapter.addPage(titles[1], "latest", LatestCommentFragment.class, null);
    }

    @Override
    protected void initViews() {
        // A limit of 2 keeps both tabs alive when switching between them.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The visible tab gets the result first, so it can reload after a comment is posted.
        adapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }
}
