/*
 * Shows the user's medals in a grid of tappable icons. onCreate first fills the grid from stored
 * data, then asks the medal/list API for the list, keyed by login uid or, when signed out, by
 * device id. On success the list is saved and the grid is rebuilt half a second later. Each cell
 * opens the medal detail page for its id, and the action bar item opens the overall ranking.
 */
package cn.dordator.news.features.medal;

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
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.features.medal.support.MedalManager;
import cn.dordator.news.ui.base.BaseActivity;

import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

public class MyMedalActivity extends BaseActivity {

	GridLayout medalGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_mymedal);
		setTitle("我的勋章");
		addActionBarItem("排行");
		ScrollView sv = (ScrollView) getContentView().getChildAt(0);
		sv.setVerticalFadingEdgeEnabled(false);
		medalGrid = (GridLayout) aq.id(R.id.grid1).getView();
		loadMedals();

		int uid = AppContext.getLoginUid();
		String params = "";
		// A uid of zero or less counts as signed out, so the device id is sent instead.
		if (uid > 0) {
			params = "uid=" + uid;
		} else {
			params = "did=" + AppContext.deviceId;
		}
		Q.ajax(aq, URLs.getApiUrl("medal/list"), params, this, "onHandleAPISuccess", null);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (position == 0) {
			Q.openPage(this, "medal_ranking", null);
		}
		return true;
	}

	public void onHandleAPISuccess(String url, Result ret) {

		if (ret.OK()) {
			// The list is saved under the current login uid, which is the same key loadMedals
			// queries with.
			AppContext.assetsDataManager.saveMyMedals(ret.getData_oMapList(), AppContext.getLoginUid());

			// 延迟重新加载
			postDelayed(new Runnable() {

				@Override
				public void run() {
					loadMedals();
				}
			}, 500);
		}
	}

	/**
	 * The tag set in createMedalView holds the medal id as an Integer, so the cast matches that
	 * tag.
	 */
	public void onHandleMedalClicked(View btn) {
		// 触发勋章详情
		Q.openPage(this, "medal", "id=" + ((Integer) btn.getTag()).intValue());
	}

	private void loadMedals() {
		AppContext.assetsDataManager.queryMedalsAsync(AppContext.getLoginUid(),
				new AssetsDataManager.OnQueryDone() {

					@Override
					public void onResult(Object data) {
						// Clearing first lets the delayed reload replace cells instead of adding
						// to the ones from onCreate.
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
		com.androidquery.AQuery aq = Q.createQuery(cell);
		// Three cells share the screen width after four 10dp gaps; for example, 1080px wide at 3x
		// density gives (1080 - 30*4) / 3 = 320px square icons.
		int width = (int) ((AppContext.displayMetrics.widthPixels - com.androidquery.util.AQUtility
				.dip2pixel(this, 10.0F) * 4) / 3);
		int medalId = Q.getValue(medal, "id",
				Number.class).intValue();
		boolean unlocked = Q.getValue(medal,
				"unlocked", Boolean.class);
		boolean unique = Q.getValue(medal,
				"uni", Boolean.class);
		int amount = Q.getValue(medal,
				"amount", Number.class).intValue();

		((ImageButton) aq.id(android.R.id.icon).tag(Integer.valueOf(medalId))
				.clicked(this, "onHandleMedalClicked")
				.width(width, false).height(width, false)
				.image(MedalManager.loadMedalBitmap(medalId))
				.getView())
				.setColorFilter(unlocked ? null
						: MedalActivity.grayFilter);
		aq.id(android.R.id.text1).text(
				Q.getValue(medal, "name",
						String.class));
		// The count is only shown for unlocked, repeatable medals with a positive amount; the text
		// view is hidden in every other case.
		if (!unlocked || unique || amount <= 0) {
			aq.id(android.R.id.text2).gone();
		} else {
			aq.id(android.R.id.text2).visible()
					.text((CharSequence) (amount + ""));
		}
		UIHelper.applyClickEffect(aq.id(android.R.id.icon)
				.getView());

		// The modulo treats each run of three cells as a row, and only the middle one (k = 1, 4,
		// 7...) gets left and right margins that set it apart from its neighbors.
		if (k % 3 == 1) {
			aq.margin(10.0F, 10.0F, 10.0F, 10.0F);
		} else {
			aq.margin(0.0F, 10.0F, 0.0F, 10.0F);
		}
		return cell;
	}
}
