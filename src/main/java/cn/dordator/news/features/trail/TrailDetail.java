/*
 * A header view for a single trail (tip) item. bindData copies one detail map into text labels, a
 * status badge, an avatar, and a one-, two- or nine-picture layout, and stores that map plus its
 * id for the click handlers. bindData must run before any click, because every handler reads
 * detailData, trailId or appUrl. Tapping a picture opens TrailImagesActivity at the matching
 * index. Tapping the reward tip calls the reward API after login; on success the map loses its
 * reward_to entry, is rebound, its cached detail entry is dropped and the app is refreshed.
 */
package cn.dordator.news.features.trail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.widget.CombinedBaseView;
import cn.dordator.news.widget.GJRowLabel;
import cn.dordator.news.widget.LsSimpleAdapter;

import com.androidquery.callback.ImageOptions;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TrailDetail extends CombinedBaseView {

	/**
	 * Thumbnail sizes passed to getThumbUrl: minPicSize for the nine-picture grid, singlePicSize
	 * for a lone picture, doublePicSize for each of two pictures.
	 */
	private float[] minPicSize = { 60, 60 };
	private float[] singlePicSize = { 188, 800 };
	private float[] doublePicSize = { 92, 92 };
	/**
	 * Set by bindData and read again by onHandleIconClicked and onHandleAPISuccess, which rebinds
	 * this same map after editing it.
	 */
	Map<String, Object> detailData;
	/**
	 * Taken from the map's "id"; sent as the reward request id and used to build the detail cache
	 * key.
	 */
	int trailId;
	/**
	 * Link of the first published news item, opened by onHandleTrackClicked.
	 */
	private String appUrl;

	public TrailDetail(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.v_trail_header;
	}

	@Override
	protected void initViews(Context context) {
		super.initViews(context);
		// Every picture slot in all three layouts goes to onHandleIconClicked, which turns the
		// tapped view id back into a picture index.
		UIHelper.applyClickEffect(query.id(android.R.id.icon1).enabled(true)
				.clicked(this, "onHandleIconClicked").getView());
		UIHelper.applyClickEffect(query.id(android.R.id.icon2).enabled(true)
				.clicked(this, "onHandleIconClicked").getView());
		UIHelper.applyClickEffect(query.id(R.id.icon0).enabled(true)
				.clicked(this, "onHandleIconClicked").getView());
		UIHelper.applyClickEffect(query.id(R.id.icon10).enabled(true)
				.clicked(this, "onHandleIconClicked").getView());
		UIHelper.applyClickEffect(query.id(R.id.icon11).enabled(true)
				.clicked(this, "onHandleIconClicked").getView());
		{
			UIHelper.applyClickEffect(query.id(R.id.icon3).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon4).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon5).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon6).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon7).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon8).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(query.id(R.id.icon9).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
		}

		query.id(R.id.tip).clicked(this, "onHandleReceiveRewardClicked");

		// The track row starts hidden and is shown only when bindData finds a published news item.
		query.id(R.id.pref_track).gone().clicked(this, "onHandleTrackClicked");

	}

	@SuppressWarnings("unchecked")
	public void bindData(Map<String, Object> detailData) {
		this.detailData = detailData;
		// detailData is already replaced at this point, so a map without an id returns early and
		// leaves every view showing the previous item.
		Number trailIdNum = (Number) detailData.get("id");
		if (trailIdNum != null) {
			trailId = trailIdNum.intValue();
		} else {
			return;
		}
		int rewardValue = Q.getValue(detailData, "reward", Number.class)
				.intValue();
		int status = Q.getValue(detailData, "status", Number.class)
				.intValue();
		int commentCount = Q.getValue(detailData, "comment_amount",
				Number.class).intValue();
		int authorUid = Q.getValue(detailData, "uid", Number.class)
				.intValue();

		// The reward prompt shows only when reward_to equals the logged-in username, compared
		// ignoring case.
		boolean abandoned = false;
		String rewardTo = (String) detailData.get("reward_to");
		if (!TextUtils.isEmpty(rewardTo)
				&& rewardTo.equalsIgnoreCase(AppContext.getProperty("app.data.user_username"))) {
			abandoned = true;
		}

		if (abandoned) {
			query.id(R.id.tip).text(
					(CharSequence) ("点此领取" + rewardValue + "万家币爆料奖励 >>>"));
			// The slide-in animation plays only when the tip goes from gone to visible, so
			// rebinding while it is shown does not replay it.
			if (query.id(R.id.tip).getView().getVisibility() == View.GONE) {
				query.id(R.id.tip).visible()
						.animate(R.anim.slide_in_down);
			}
		} else {
			query.id(R.id.tip).gone();
			// Removing and re-adding moves this view to the last child position of its parent;
			// this branch needs the view to be attached already.
			ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
			parent.addView(this);
		}
		if (status == 2) {
			query.id(R.id.pref_reason).visible();
		} else {
			query.id(R.id.pref_reason).gone();
		}
		// "news.0" selects the first entry of the news list; its title fills the track row.
		Map<String, Object> publishedNewMap = (Map<String, Object>) Q
				.getValue(detailData, "news.0", Map.class);
		if (publishedNewMap != null) {
			query.id(R.id.pref_track)
					.visible()
					.text(Html
							.fromHtml("<font color='#0083FF'>记者跟踪</font><br><font color='#333333'>"
									+ (String) publishedNewMap.get("stitle")
									+ "</font>"));
			appUrl = (String) publishedNewMap.get("app_url");
		} else {
			query.id(R.id.pref_track).gone();
		}
		((GJRowLabel) query.id(R.id.pref_reason).getView())
				.setText(Q.getValue(detailData, "denied_reason",
						String.class));

		query.id(android.R.id.text1).text(
				Q.getValue(detailData, "text", String.class));
		query.id(android.R.id.text2).text(
				Q.getValue(detailData, "nickname", String.class));
		String address = Q.getValue(detailData, "address", String.class);
		if (!TextUtils.isEmpty(address)) {
			query.id(R.id.text3).visible().text(address);
		} else {
			query.id(R.id.text3).visible().text("位置信息未公开");
		}
		String clazz = Q.getValue(detailData, "clazz", String.class);
		// 线索
		if ("trail".equals(clazz)) {
			query.id(R.id.trail_clazz).visible().image(R.drawable.ico_clazz_trail);
		} else if ("subject".equals(clazz)) {
			query.id(R.id.trail_clazz).visible().image(R.drawable.ico_clazz_subject);
		} else {
			query.id(R.id.trail_clazz).gone();
		}
		// The time is in seconds and is converted with a long multiply, e.g. 1700000000 becomes
		// 1700000000000 ms; intValue is applied first, so the seconds must fit in an int.
		Number timeNum = Q.getValue(detailData, "time", Number.class);
		if (timeNum != null) {
			query.id(R.id.text4).text(
					StringUtils.formatRelativeTime(new Date(timeNum.intValue() * 1000l)));
		} else {
			query.id(R.id.text4).text("");
		}
		// Badge by status: 1 shows the reward with a gold icon only when it is above zero, 0
		// pending, 2 not passed, 3 deleted, any other value hides it. The drawable is cleared in
		// the text-only cases so a gold icon from an earlier bind does not remain.
		if (status == 1) {
			if (rewardValue > 0) {
				String txt = "奖励" + rewardValue;
				query.id(R.id.text6).visible().text(txt).getTextView()
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.gold, 0);
			} else {
				query.id(R.id.text6).gone();
			}
		} else if (status == 0) {
			query.id(R.id.text6).visible().text("待审核").getTextView()
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else if (status == 2) {
			query.id(R.id.text6).visible().text("未通过").getTextView()
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else if (status == 3) {
			query.id(R.id.text6).visible().text("已删除").getTextView()
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			query.id(R.id.text6).gone();
		}

		// The avatar is requested as a 16 by 16 thumbnail with a round value of 90; the preset
		// bitmap shows until loading finishes.
		float[] iconSize = { 16, 16 };
		String iconUrl = Q.getValue(detailData, "avatar", String.class);
		if (TextUtils.isEmpty(iconUrl)) {
			query.id(android.R.id.icon).image(R.drawable.noimg3_tiny);
		} else {
			int round = 90;
			ImageOptions opts = new ImageOptions();
			opts.animation = -2;
			opts.fallback = R.drawable.noimg3_tiny;
			opts.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg3_tiny);
			query.id(android.R.id.icon).image(
					cn.dordator.news.common.URLs.getThumbUrl(iconUrl, iconSize, round, 2), opts);
		}

		List<String> pics = (List<String>) detailData.get("pics");

		// All three picture layouts are hidden first so that only the one chosen below ends up
		// visible.
		query.id(R.id.layout5).gone();
		query.id(R.id.layout6).gone();
		query.id(R.id.layout7).gone();
		// Exactly one picture uses layout5 and two use layout6; anything else, including a null or
		// empty list, falls through to the nine-slot grid in layout7.
		if (pics != null && pics.size() == 1) {
			query.id(R.id.layout5).visible();
			ImageOptions opts = new ImageOptions();
			opts.animation = -2;
			opts.fallback = R.drawable.noimg2_mid1;
			opts.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_mid1);
			query.id(R.id.icon0)
					.visible()
					.image(cn.dordator.news.common.URLs.getThumbUrl(pics.get(0), singlePicSize, 1f,
							90, 1), opts);
		} else if (pics != null && pics.size() == 2) {
			query.id(R.id.layout6).visible();
			ImageOptions opts = new ImageOptions();
			opts.animation = -2;
			opts.fallback = R.drawable.noimg2_mid2;
			opts.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_mid2);
			query.id(R.id.icon10)
					.visible()
					.image(cn.dordator.news.common.URLs.getThumbUrl(pics.get(0), doublePicSize, 90, 2),
							opts);
			query.id(R.id.icon11)
					.visible()
					.image(cn.dordator.news.common.URLs.getThumbUrl(pics.get(1), doublePicSize, 90, 2),
							opts);
		} else {
			query.id(R.id.layout7).visible();
			for (int i = 0; i < 9; i++) {
				int icon = 0;
				if (i < 2) {
					// Slot ids come from arithmetic on consecutive ids: i = 0 and 1 give icon1 and
					// icon2, and i = 4 gives R.id.icon3 + 2, the id onHandleIconClicked maps to
					// index 4.
					icon = android.R.id.icon1 + i;
				} else {
					icon = R.id.icon3 + i - 2;
				}

				// Slots beyond the list length or with an empty URL are hidden; pictures after the
				// ninth are not shown.
				if (pics == null || pics.size() <= i
						|| (TextUtils.isEmpty(pics.get(i)))) {
					query.id(icon).gone();
					continue;
				} else {
					ImageOptions opts = new ImageOptions();
					opts.animation = -2;
					opts.fallback = R.drawable.noimg2_min;
					opts.preset = BitmapFactory.decodeResource(getResources(), R.drawable.noimg2_min);
					query.id(icon)
							.visible()
							.image(cn.dordator.news.common.URLs.getThumbUrl(pics.get(i), minPicSize, 90, 2), opts);
				}
			}

		}

	}

	/**
	 * Does nothing without a logged-in user; onHandleReceiveRewardClicked sends the user to login
	 * before reaching here.
	 */
	public void requestReward() {
		int loginUid = AppContext.getLoginUid();
		if (loginUid != 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", trailId + "");
			Q.ajax(
					Q.createQuery(getContext()).progress(
							UIHelper.createProgressDialog(getContext(), "正在领取奖励, 请稍侯")),
					URLs.getApiUrl("trail/receive_reward"), params, this,
					"onHandleAPISuccess", null);
		}

	}

	/**
	 * Reached by name through Q.ajax once the reward request returns.
	 */
	public void onHandleAPISuccess(String url, Result ret) {
		if (!ret.OK()) {
			ret.toast(getContext());
		} else {
			// Without reward_to, abandoned is false on the rebind, so the tip hides and cannot be
			// claimed twice.
			detailData.remove("reward_to");
			bindData(detailData);

			// The key hashes the detail request URL for this trail; the entry stored under it with
			// the "other_" prefix is removed.
			String id = LsSimpleAdapter.hashKey(URLs
					.getApiUrl("trail/detail")
					+ "?id=" + trailId);

			AppContext.removeCache("other_" + id);
			AppContext.refresh(Q.createQuery(getContext()), null);
			UIHelper.showToast(getContext(), ret.getData_String());
		}
	}

	public void onHandleReceiveRewardClicked(View v) {
		if (AppContext.getLoginUid() == 0) {
			// 1537 is the request code the login screen returns with.
			UIHelper.showLoginForResult((Activity) getContext(), 1537);
		} else {
			requestReward();
		}
	}

	public void onHandleTrackClicked(View v) {
		if (!TextUtils.isEmpty(appUrl)) {
			Q.openUri(getContext(), Uri.parse(appUrl), null);
		}

	}

	@SuppressWarnings("unchecked")
	public void onHandleIconClicked(View v) {
		// Builds one image group in the form TrailImagesActivity reads: id, comment data, a "by"
		// title and one entry per picture.
		Map map = new HashMap();
		map.put("id", detailData.get("id"));
		map.put("can_comment", true);
		map.put("comment_count", detailData.get("comment_amount"));
		map.put("status", detailData.get("status"));
		map.put("title", "by " + detailData.get("nickname"));
		String str = Q.getValue(detailData, "text", String.class);
		if (TextUtils.isEmpty(str)) {
			str = "";
		}
		// The caption is cut to at most 140 characters, so 200 characters of text become the first
		// 140; every picture gets the same caption.
		str = str.substring(0, Math.min(str.length(), 140));
		List<String> pics = (List<String>) detailData.get("pics");
		// With no pictures nothing is opened.
		if (pics != null && pics.size() > 0) {
			List<Map<String, String>> images = new LinkedList<Map<String, String>>();
			for (String pic : pics) {
				Map<String, String> img = new HashMap<String, String>();
				img.put("image", pic);
				img.put("text", str);
				images.add(img);
			}
			map.put("images", images);
			int index = 0;
			{
				// Maps the tapped slot to a position in pics: the single picture and the first of
				// two give 0, the second of two gives 1, and grid slots give 0 to 8 in order.
				switch (v.getId()) {
				case android.R.id.icon1:
					index = 0;
					break;
				case android.R.id.icon2:
					index = 1;
					break;

				case R.id.icon0:
					index = 0;
					break;
				case R.id.icon10:
					index = 0;
					break;
				case R.id.icon11:
					index = 1;
					break;
				case R.id.icon3:
					index = 2;
					break;
				case R.id.icon4:
					index = 3;
					break;
				case R.id.icon5:
					index = 4;
					break;
				case R.id.icon6:
					index = 5;
					break;
				case R.id.icon7:
					index = 6;
					break;
				case R.id.icon8:
					index = 7;
					break;
				case R.id.icon9:
					index = 8;
					break;
				default:
					index = 0;
					break;
				}
			}
			List<Map> datas = new LinkedList<Map>();
			datas.add(map);
			Bundle ex = new Bundle();
			// Group 0 is the only group, since datas holds one map; exit_on_edge is passed through
			// as true.
			ex.putInt("group", 0);
			ex.putInt("index", index);
			ex.putBoolean("exit_on_edge", true);
			ex.putSerializable("data", (Serializable) datas);

			Intent intent = new Intent();
			intent.setComponent(Q
					.getComponent(".features.trail.TrailImagesActivity"));
			intent.putExtras(ex);
			getContext().startActivity(intent);
		}
	}
	
}
