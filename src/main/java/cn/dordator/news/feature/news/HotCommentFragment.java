/*
 * The hot tab adds type=hot to the comment request. Its onItemInserted and showCachedList are
 * empty, so inserted items and cached comments are not shown in this tab.
 */
package cn.dordator.news.feature.news;

import cn.dordator.news.bean.news.Comment;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 最热评论
 */
public class HotCommentFragment extends CommentFragment {

    @Override
    Map<String, Object> addRequestParams(Map<String, Object> newsCommentParams) {
        newsCommentParams.put("type", "hot");
        return newsCommentParams;
    }

    @Override
    public void onItemInserted(int position) {

    }

    @Override
    protected void showCachedList(List<Comment> comments) throws JSONException {

    }
}
