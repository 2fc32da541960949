package cn.dordator.news.features.medal;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.CommonHelper;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.medal.support.MedalManager;
import cn.dordator.news.ui.base.BaseActivity;

import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

/**
 * Grid of the user's medals. It shows stored data at once, then refreshes from the server.
 */
public class MyMedalActivity extends BaseActivity {

	GridLayout medalGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_mymedal);
		setTitle("我的勋章");
		addTextActionItem("排行");
		// The ScrollView must be the content view's direct first child.
		ScrollView sv = (ScrollView) getContentView().getChildAt(0);
		sv.setVerticalFadingEdgeEnabled(false);
		medalGrid = (GridLayout) aq.a(R.id.grid1).b(GridLayout.class);
		// Fills the grid from local data before the API call below returns.
		loadMedals();

		int uid = AppContext.getLoginUid();
		String params = "";
		// Logged-in users are identified by uid, and anonymous ones by device id.
		if (uid > 0) {
			params = "uid=" + uid;
		} else {
			params = "did=" + AppContext.deviceId;
		}
		CommonHelper.callApi(aq, URLs.getApiUrl("medal/list"), params, this, "onHandleAPISuccess");
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (position == 0) {
			// With no query, the ranking screen shows the total ranking.
			CommonHelper.openRoute((Context) this, "medal_ranking", (String) null);
		}
		return true;
	}

	public void onHandleAPISuccess(String url, Result ret) {

		if (ret.OK()) {
			// The list is saved first, so the delayed loadMedals reads the new data.
			AppContext.assetsDataManager.saveMyMedals(ret.getData_oMapList(), AppContext.getLoginUid());

			// 延迟重新加载
			postDelayed2(new Runnable() {

				@Override
				public void run() {
					loadMedals();
				}
			}, 500);
		}
	}

	public void onHandleMedalClicked(View btn) {
		// 触发勋章详情
		CommonHelper.openRoute(this, "medal", "id=" + ((Integer) btn.getTag()).intValue());
	}

	private void loadMedals() {
		AppContext.assetsDataManager.queryMedalsAsync(AppContext.getLoginUid(),
				new AssetsDataManager.OnQueryDone() {

					@Override
					public void onResult(Object data) {
						// Clears the old cells so a reload does not add duplicates.
						medalGrid.removeAllViews();
						int i = 0;
						for (Map<String, Object> medal : (List<Map<String, Object>>) data) {
							medalGrid.addView(createMedalView(medal, i));
							i++;
						}
					}
				});
	}

	private View createMedalView(Map<String, Object> medal, int k) {
		View cell = getLayoutInflater().inflate(R.layout.item_medal,
				medalGrid, false);
		com.androidquery.AQuery aq = CommonHelper.wrapView(cell);
		// Screen width minus four gaps, split into three columns. If a gap is 30 px on a 1080 px
		// screen, the width is (1080 - 120) / 3 = 320.
		int width = (int) ((AppContext.displayMetrics.widthPixels - com.androidquery.a.a_2
				.a(this, 10.0F) * 4) / 3);
		int medalId = CommonHelper.getValue(medal, "id",
				Number.class).intValue();
		boolean unlocked = CommonHelper.getValue(medal,
				"unlocked", Boolean.class);
		boolean unique = CommonHelper.getValue(medal,
				"uni", Boolean.class);
		int amount = CommonHelper.getValue(medal,
				"amount", Number.class).intValue();

		aq.a(android.R.id.icon).b(Integer.valueOf(medalId))
				.a(this, "onHandleMedalClicked")
				.a(width, false).b(width, false)
				.a(MedalManager.getIcon(medalId))
				.b(ImageButton.class)
				.setColorFilter(unlocked ? null
						: MedalActivity.grayFilter);
		aq.a(android.R.id.text1).a(
				(CharSequence) CommonHelper.getValue(medal, "name",
						String.class));
		// The count shows only for unlocked, repeatable medals with a positive amount.
		if (!unlocked || unique || amount <= 0) {
			aq.a(android.R.id.text2).f();
		} else {
			aq.a(android.R.id.text2).h()
					.a((CharSequence) (amount + ""));
		}
		UIHelper.setupIconView(aq.a(android.R.id.icon)
				.c());

		// Only the middle column (k % 3 == 1) gets 10 on all four sides; the outer columns get 0
		// left and right.
		if (k % 3 == 1) {
			aq.a(10.0F, 10.0F, 10.0F, 10.0F);
		} else {
			aq.a(0.0F, 10.0F, 0.0F, 10.0F);
		}
		return cell;
	}
}
