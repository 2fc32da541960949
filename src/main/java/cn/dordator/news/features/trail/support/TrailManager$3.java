package cn.dordator.news.features.trail.support;

import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.common.CommonHelper;

import java.util.List;
import java.util.Set;

class TrailManager$3  implements Runnable{
	List trailIds;
	int uid;
	AssetsDataManager.OnQueryDone callback;
	TrailManager manager;
	@Override
	public void run() {
		final Set<Number> ids = manager.queryAttendedTrailIds(trailIds, uid);
		CommonHelper.runOnMain(null, new Runnable() {
			@Override
			public void run() {
				callback.onResult(ids);
			}
		});
	}
}
