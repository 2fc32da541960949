/*
 * Shows one medal's details: the medal id comes from the launching URI's query, the assets data
 * manager loads the medal asynchronously, and its callback fills in the name, the icon (grayed
 * while locked) and a summary that says how often the medal can be earned. The medal's news_id
 * starts a comment-count request, and its reply is loaded into the news toolbar. The toolbar's
 * comment button and the comment editor listener both use the toolbar's news id. Medals that can
 * be earned more than once get a ranking action item.
 */
package cn.dordator.news.features.medal;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.features.comment.CommentEditor;
import cn.dordator.news.features.medal.support.MedalManager;
import cn.dordator.news.features.news.NewsToolbar;
import cn.dordator.news.ui.base.BaseActivity;

import greendroid.widget.ActionBarItem;

import java.util.Map;

public class MedalActivity extends BaseActivity {

	NewsToolbar newsToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.activity_medal);
		setTitle("勋章");
		// The ScrollView is reached by position, as the first child of the content view's first
		// child, so changing the nesting in activity_medal breaks this cast.
		ScrollView sv = (ScrollView) ((ViewGroup) getContentView().getChildAt(0))
				.getChildAt(0);
		sv.setVerticalFadingEdgeEnabled(false);
		// Hooks are wired before loadMedalInfo runs, so they are in place when the asynchronous
		// medal and comment-count replies arrive.
		newsToolbar = (NewsToolbar) aq.id(R.id.ls_news_toolbar).getView();
		// The callback is passed as a method name, which must match
		// onHandleNewsToolbarCommentClicked below.
		newsToolbar.setCommentClickCallback("onHandleNewsToolbarCommentClicked");
		newsToolbar.getCommentEditor().setEventListener(commentListener);
		newsToolbar.setMoreVisible(false);
		newsToolbar.setShareVisible(false);
		loadMedalInfo();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Only the ranking item from loadMedalInfo is ever added, so position 0 is that item; the
		// page's whole query string is passed on unchanged, so its id parameter goes with it.
		if (position == 0) {
			Q.openPage(this,
					"medal_ranking", getIntent().getData().getQuery());
		}
		return true;
	}

	/**
	 * Under ColorMatrix's 4x5 layout, each of R, G and B becomes 0.3R + 0.4G + 0.3B, so all three
	 * match, and alpha is halved. MyMedalActivity also uses this filter for locked medals.
	 */
	public static ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(
			new ColorMatrix(new float[] { 0.3F, 0.4F, 0.3F, 0.0F, 0.0F, 0.3F,
					0.4F, 0.3F, 0.0F, 0.0F, 0.3F, 0.4F, 0.3F, 0.0F, 0.0F, 0.0F,
					0.0F, 0.0F, 0.5F, 0.0F }));

	private void loadCommentCount(int nid) {
		// 异步请求最新的评论信息
		newsToolbar.resetState();
		// The current time in the query makes each request URL different; the reply goes to
		// onHandleCommentCountSuccess by name.
		Q.ajax(aq, URLs.getApiUrl("comment/comment_count"), "id="
				+ nid
				+ "&time="
				+ DateUtils.currentMillis(), this,
				"onHandleCommentCountSuccess", null);
	}

	CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {
		@Override
		public void onCommentPosted(CommentEditor _this, Result ret) {
			if (ret.OK()) {
				// 提交到服务器之后，若返回当前编辑结果的新闻ID，更新当前新闻
				Map<String, Object> data = ret.getData_oMap();
				int comment_nid = Q.getValue(
						data,
						"nid",
						Number.class).intValue();
				// The count only goes up when the posted comment belongs to the news item now
				// shown in the toolbar.
				if (comment_nid == newsToolbar.getNewsId()) {
					newsToolbar.incrementComments();
				}
				UIHelper.showToast(getContext(), "评论成功发布");
			} else {
				UIHelper.showToast(getContext(), "评论未成功: "
						+ ret.getErrorMessage());
			}
		}

		@Override
		public void onDismissed(CommentEditor _this, boolean posting) {

		}
	};

	private void loadMedalInfo() {
		String mid = getIntent().getData().getQueryParameter("id");
		final int uid = AppContext.getLoginUid();
		int medal_id = 1;
		// With no id parameter the page shows medal 1; a non-numeric id makes parseInt throw
		// NumberFormatException.
		if (!TextUtils.isEmpty(mid))
			medal_id = Integer.parseInt(mid);
		AppContext.assetsDataManager.queryMedalDetailAsync(medal_id, uid,
				new AssetsDataManager.OnQueryDone() {

					@Override
					public void onResult(Object data) {
						Map<String, Object> medal = (Map<String, Object>) data;

						String summary = Q.getValue(medal, "summary",
										String.class);
						// A true uni means the medal can be earned only once. It gets a plain
						// custom action bar with no items, so onHandleActionBarItemClick is only
						// reached for repeatable medals.
						if (Q.getValue(
								medal,
								"uni",
								Boolean.class)) {
							summary += "\n\n获取次数: 单次获得";
							getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
						} else {
							summary += "\n\n获取次数: 可多次获得";
							addActionBarItem("排行");
						}

						int medalId = Q.getValue(medal, "id",
								Number.class).intValue();
						boolean unlocked = Q.getValue(
								medal, "unlocked",
								Boolean.class);

						loadCommentCount(Q.getValue(medal,
								"news_id", Number.class).intValue());
						aq.id(android.R.id.text1).text(
								Q.getValue(
										medal, "name",
										String.class));
						// A null filter shows the bitmap in full color; locked medals get the
						// shared gray filter.
						aq.id(android.R.id.icon).image(MedalManager.loadMedalBitmap(
								medalId)).getImageView()
								.setColorFilter(
										unlocked ? null
												: grayFilter);
						aq.id(android.R.id.text2).text(summary);
					}
				});
	}

	/**
	 * 返回异步获取的评论数据
	 */
	public void onHandleCommentCountSuccess(String url, Result ret) {
		if (ret.OK()) {
			Map<String, Object> data = ret.getData_oMap();
			// The flag is forced on before the toolbar reads the map, so comments can be opened
			// from this page whatever the server sent.
			data.put("can_comment", true);
			newsToolbar.updateNewsInfo(data);
		}
	}

	public void onHandleNewsToolbarCommentClicked(View comment) {
		// Clicks are ignored while the toolbar's news id is not positive. For example, can_comment
		// true and id 42 opens comment_list with "can_comment=1&id=42".
		if (newsToolbar.getNewsId() > 0) {
			Q.openPage(this, "comment_list",
					"can_comment="
							+ (newsToolbar.getCanComment() ? 1 : 0) + "&id="
							+ newsToolbar.getNewsId(), null);
		}
	}
}
