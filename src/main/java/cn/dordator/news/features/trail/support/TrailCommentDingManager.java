/*
 * Keeps the set of comment ids the user has upvoted, persisted as a comma-separated list under the
 * app.data_trail_comment_ding property. The constructor loads the list, and each addDing rewrites
 * it in full.
 */
package cn.dordator.news.features.trail.support;

import android.content.Context;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Format;

import java.util.HashSet;
import java.util.Set;

/**
 * 顶评论管理器
 */
public class TrailCommentDingManager {
	private Set<Integer> dingedCommentIds;

	public TrailCommentDingManager(Context context) {
		loadDings();
	}

	/**
	 * Every id is written again on each call, in the set's order; for example, ids 7 and 12 give
	 * "7,12" or "12,7". A repeated id is not duplicated.
	 */
	public void addDing(int commentId) {
		dingedCommentIds.add(commentId);
		StringBuilder builder = new StringBuilder();
		for (int id : dingedCommentIds) {
			builder.append(id);
			builder.append(',');
		}
		// drop the trailing comma
		AppContext.setProperty("app.data_trail_comment_ding",
				builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "");
	}

	public boolean isDinged(int commentId) {
		return dingedCommentIds.contains(commentId);
	}

	private void loadDings() {
		String value = AppContext.getProperty("app.data_trail_comment_ding");
		if (TextUtils.isEmpty(value)) {
			value = "";
		}
		dingedCommentIds = new HashSet<Integer>();
		// Empty and non-numeric tokens are skipped and a failed parse is ignored, so a malformed
		// value loads as fewer ids instead of throwing.
		for (String sid : value.split(",")) {
			if (!TextUtils.isEmpty(sid)
					&& Format.FMT_STRING_NUMERIC.matcher(sid).matches()) {
				try {
					long commentId = Long.parseLong(sid);
					dingedCommentIds.add((int) commentId);
				} catch (Exception e) {

				}

			}
		}
	}
}
