/*
 * Shows hot short videos as a list in the shared pull-to-refresh layout, and a tap plays the
 * video. loadPage requests the short trail endpoint and passes the body to parseJsonAsync.
 * parseList turns a body into HotVideo entries, which HotVideoAdapter displays. A tap starts
 * NormalVideoPalyerActivity.
 */
package cn.dordator.news.feature.news.hot;

import android.content.Intent;
import android.view.View;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.ListEntityInterface;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.error.HttpResponseResultException;
import cn.dordator.news.bean.hot.HotVideo;
import cn.dordator.news.feature.news.support.HotVideoAdapter;
import cn.dordator.news.ui.base.LsBaseListRecyclerViewFragment;
import cn.dordator.news.ui.video.NormalVideoPalyerActivity;
import cn.dordator.news.widget.LsBaseRecyclerViewAdapter;

import java.util.ArrayList;

import org.kymjs.kjframe.http.HttpCallBack;

public class HotVideoListFragment extends LsBaseListRecyclerViewFragment<HotVideo.News> {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_pull_refresh_list_recyclerview_with_empty_dingyue_layout;
	}

	@Override
	protected void initWidget(View view) {
		// Extra view setup for this tab goes after the base setup call.
		super.initWidget(view);//可以再此进行view初始化操作
	}

	@Override
	protected LsBaseRecyclerViewAdapter<HotVideo.News> createAdapter() {
		// The adapter starts with an empty list, and refreshRecyclerView must already exist
		// because its RecyclerView is passed in.
		return new HotVideoAdapter(activity, refreshRecyclerView.getRecyclerView(), new ArrayList<HotVideo.News>());
	}


	@Override
	protected ListEntityInterface<HotVideo.News> parseList(String responseBody) throws HttpResponseResultException {
		return Parser.parseEntity(new HotVideo(), responseBody);
	}

	@Override
	protected void loadPage(int page) {
		requestGet("trail/hotshorttrail", null, false, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				// The body is handed off for parsing before the superclass success handling runs.
				parseJsonAsync(t);
				super.onSuccess(t);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
		});
	}

	@Override
	protected void onItemClicked(View view, HotVideo.News item, int position) {
		// The intent is built on the application context but started from the hosting activity.
		Intent intent = new Intent(AppContext.getInstance(), NormalVideoPalyerActivity.class);
		// The play address goes in the video_url extra, so getShortVideo must not return null, or
		// the tap throws.
		intent.putExtra("video_url", item.getShortVideo().getPlayUrl());
		activity.startActivity(intent);
	}


}
