/*
 * Keeps a log of read news ids in the news_readlog database, with each id's timeline in epoch
 * seconds. markAsRead and queryReadStatus hand their work to submit, and queryReadStatus delivers
 * its result through Q.post. findReadIds runs its query on the calling thread.
 */
package cn.dordator.news.features.news.support;

import android.content.Context;

import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.common.Q;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewsReadlogManager extends AssetsDataManager {

	public NewsReadlogManager(Context context) {
		super(context, "news_readlog", null, 1);
	}

	public void markAsRead(final int id) {
		submit(new Runnable() {
			@Override
			public void run() {
				executeSql(
						"insert or replace into readlog"
								+ "   (id, timeline) values"
								+ "   (?, strftime('%s', CURRENT_TIMESTAMP)) ",
						new Object[] { id }, null);
				// Every mark also prunes entries older than 30 days, which is 2,592,000 seconds.
				executeSql(
						"delete from readlog where timeline < (strftime('%s', CURRENT_TIMESTAMP) - 30*24*3600);",
						null, null);
			}
		});
	}

	public void queryReadStatus(final List<Number> list, final OnQueryDone listener) {
		submit(new Runnable() {
			@Override
			public void run() {
				final Set<Number> set = findReadIds(list);
				Q.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(set);
					}
				});
			}
		});
	}

	/**
	 * @param list
	 *            需要查询的列表
	 * @return 返回list中以前读过的id集合
	 */
	public Set<Number> findReadIds(List<Number> list) {
		Set<Number> set;
		// A null or empty list returns an empty set without querying.
		if (list == null || list.size() == 0) {
			set = new HashSet<Number>();
		} else {
			// Each id gets a leading comma, and substring(1) drops the first one. For example, [5,
			// 9] becomes ",5,9" and then "5,9".
			StringBuilder ids = new StringBuilder();
			for (Number n : list) {
				ids.append(',');
				ids.append(n.intValue());
			}
			List<Map<String, Object>> readIdList = queryForList(
					"select id from readlog where id in (" + ids.substring(1) + ")",
					null, new Class<?>[] { int.class }, null);
			List<Number> readIds = Q.pluck(readIdList, "id");
			set = new HashSet<Number>();
			set.addAll(readIds);
		}
		return set;
	}
}
