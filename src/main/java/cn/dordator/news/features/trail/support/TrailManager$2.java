package cn.dordator.news.features.trail.support;

import cn.dordator.news.common.CommonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TrailManager$2 implements Runnable{
	int uid;
	Object trailData;
	TrailManager manager;
	@Override
	public void run() {
		String query = "delete from att where uid = " + uid
				+ " ";
		if (trailData instanceof Map) {
			int id = CommonHelper.getValue(
					(Map<String, Object>) trailData, "id", Number.class)
					.intValue();
			manager.executeSql(query + "and trail_id = " + id, null,
					null);
		} else {
			List<Map<String, Object>> trails = (List<Map<String, Object>>) trailData;
			ArrayList<Number> ids = CommonHelper.getValues(trails,
					"id");
			StringBuilder sb = new StringBuilder();
			for (Number id : ids) {
				sb.append(id.intValue()).append(',');
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}

			manager.executeSql(query + "and trail_id in ("
					+ sb.toString() + ")", null, null);
		}
	}
}
