/*
 * The latest tab sends the comment request with only the page number and adds no type filter.
 */
package cn.dordator.news.feature.news;

import java.util.Map;

public class LatestCommentFragment extends CommentFragment {
    @Override
    Map<String, Object> addRequestParams(Map<String, Object> newsCommentParams) {
        return newsCommentParams;
    }
}
