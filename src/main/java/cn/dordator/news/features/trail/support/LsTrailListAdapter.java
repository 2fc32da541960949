/*
 * Turns each page of feed records (posts, topics and questions, told apart by their "clazz" value)
 * into list rows, and routes clicks on those rows back to handlers. When a page arrives,
 * onPageDataReady writes derived display values under keys starting with "_" into each record map,
 * and the key-to-view table set in the constructor carries them onto the row views. getView wires
 * each new row's buttons and pictures to this adapter's one-argument handlers by method name.
 * Those handlers read the row position from the tag that bindView stores and pass it to the
 * OnItemEventListener. SimpleOnItemEventListener is a ready-made listener that edits the shared
 * item list under the adapter's write lock and calls the server.
 */
package cn.dordator.news.features.trail.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 帖子/话题/问答列表的适配器
 */
public class LsTrailListAdapter extends LsAPIPagerAdapter {
	/**
	 * Default listener that works straight on the adapter's record maps. The context must be an
	 * Activity, because the good handler casts it to show its floating "+1".
	 */
	public static class SimpleOnItemEventListener implements OnItemEventListener {
		/**
		 * Used to build queries, open pages, show dialogs and toasts, and send the broadcast after
		 * a delete.
		 */
		Context context;
		/**
		 * Adapter whose items these handlers read and edit; after each edit they call
		 * notifyDataSetChanged so the rows redraw.
		 */
		LsTrailListAdapter adapter;

		public SimpleOnItemEventListener(Context context,
				LsTrailListAdapter adapter) {
			super();
			this.context = context;
			this.adapter = adapter;
		}

		/**
		 * Counts one "good" locally and sends it to the server. It runs only when the status is
		 * missing or 1. The "_is_gooded" flag stops a second tap on the same record from counting
		 * again, for as long as the map is held. Example: a "trail" record with good_amount 5
		 * becomes 6, and its button label becomes "好料(6)".
		 */
		@Override
		public void onHandleGoodClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			Number status = (Number) map.get("status");
			if (status == null || status.intValue() == 1) {
				Number good = Q.getValue(map, "good_amount", Number.class);
				if (!map.containsKey("_is_gooded")) {
					map.put("good_amount", 1 + good.intValue());
					map.put("_is_gooded", true);
					Q.ajax(Q.createQuery(context),
							URLs.getApiUrl("trail/good"), "id="
									+ Q.getValue(map, "id", Number.class)
											.intValue(), this, "", null);
					UIHelper.showFloatingText((Activity) context, "+1", v, R.anim.ding);
				}
				// A negative count from the server is shown as zero.
				if (Q.getValue(map, "good_amount", Number.class).intValue() < 0) {
					map.put("good_amount", Integer.valueOf(0));
				}
				// Rebuilds the label here because bindTrailRow and bindSubjectRow set it only when
				// a page loads, not after a local change.
				map.put("_good_amount",
						StringUtils.concatShared(
								("trail"
										.equals(Q.getValue(map, "clazz",
												String.class)) ? "好料" : "围观")
										+ "(", map.get("good_amount"), ")"));
				// The row redraws at once, without waiting for the server's reply.
				adapter.notifyDataSetChanged();
			} else {
				UIHelper.showToast(context, "尚未审核通过");
			}
		}

		/**
		 * Opens the detail page scrolled to the comments. With no comments yet, it also asks that
		 * page to open the comment box. Example: id 42 with 0 comments gives
		 * "id=42&goto_comments=1&open_comment=1".
		 */
		@Override
		public void onHandleCommentClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			Number status = (Number) map.get("status");
			if (status == null || status.intValue() == 1) {
				int id = ((Number) map.get("id")).intValue();
				Bundle b = new Bundle();
				b.putSerializable("data", Q.toSerializable(map));
				Number comment = (Number) map.get("comment_amount");
				// A missing comment_amount counts as 0, so it too adds the open-comment flag.
				int comment_count = comment == null ? 0 : comment.intValue();
				Q.openPage(context, "trail", "id=" + id + "&goto_comments=1"
						+ (comment_count <= 0 ? "&open_comment=1" : ""), b);
			} else {
				UIHelper.showToast(context, "尚未审核通过");
			}
		}

		/**
		 * Opens the edit page only for a record with a positive id, passing the record along as
		 * serialized "data".
		 */
		@Override
		public void onHandleModifyClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			if (map != null && map.get("id") != null) {
				int id = ((Number) map.get("id")).intValue();
				if (id > 0) {
					Bundle b = new Bundle();
					b.putSerializable("data", Q.toSerializable(map));
					Q.openPage(context, "trail_modify", "id=" + id, b);
				}
			}
		}

		/**
		 * Asks for confirmation before deleting on the server. It returns silently when the record
		 * has no id or no status.
		 */
		@Override
		public void onHandleDeleteClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			if (map == null || map.get("id") == null) {
				return;
			}
			final int id = ((Number) map.get("id")).intValue();
			Number sn = Q.getValue(map, "status", Number.class);
			if (sn == null) {
				return;
			}
			int status = sn.intValue();
			Number rewardNumber = Q.getValue(map, "reward", Number.class);
			if (rewardNumber == null) {
				rewardNumber = Integer.valueOf(0);
			}
			int reward = rewardNumber.intValue();
			AlertDialog.Builder b = UIHelper.createDialogBuilder(context);
			b.setTitle("确认删除这条线索?");
			// When an approved record earned a reward, the message warns that the reward will be
			// taken back.
			if (status == 1 && reward > 0) {
				b.setMessage("本次操作将直接删除这条线索, 所获万家币奖励将被收回, 是否确认?");
			} else {
				b.setMessage("本次操作将直接删除这条线索, 信息删除后将不可见, 是否确认?");
			}
			b.setNegativeButton("取消", null);
			// Only the positive button sends the request; "取消" has no listener, so the dialog just
			// closes.
			b.setPositiveButton("确认删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Q.ajax(Q.createQuery(context),
									URLs.getApiUrl("trail/delete"),
									"id=" + id,
									new Object() {
										// 通过方法名反射回调
										public void onHandleDeleteAPISuccess(
												String url, Result ret) {
											// On success it removes the first item whose id
											// matches, under the write lock so readers such as
											// getNewsList never see a list half changed. It then
											// redraws, shows the server's text, and sends
											// "user_money_changed" so other screens can reload the
											// balance.
											if (ret.OK()) {
												adapter.lockWrite();
												List<Map<String, Object>> list = adapter
														.getItems();
												for (Iterator<Map<String, Object>> iterator = list
														.iterator(); iterator
														.hasNext();) {
													Map<String, Object> item = iterator
															.next();
													Number s_id = Q
															.getValue(item, "id",
																	Number.class);
													if (s_id != null
															&& s_id.intValue() == id) {
														// Removing through the iterator is what lets the
														// list shrink during the loop without a
														// ConcurrentModificationException.
														iterator.remove();
														break;
													}
												}
												adapter.unlockWrite();
												adapter.notifyDataSetChanged();
												UIHelper.showToast(
														context,
														ret.getData_String());
												Q.sendBroadcast(context,
														"user_money_changed");
											} else {
												UIHelper.alert(context, "提示",
														ret.getErrorMessage());
											}
										}
									}, "onHandleDeleteAPISuccess", null);
				}
			});
			// Shows the dialog through a query object instead of calling show on the built dialog
			// directly.
			Q.createQuery(context).show(b.create());
		}

		/**
		 * Opens an image viewer over every record that has pictures. The records become groups,
		 * and the clicked record's group index and picture index are passed in the bundle.
		 */
		@Override
		public void onHandleIconClicked(View v, int pos, int imgPos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			if(map==null){
				return;
			}
			Number iid = Q.getValue(map, "id", Number.class);
			// A missing or zero id means there is no record to find, so nothing opens.
			if(iid==null || iid.intValue() ==0){
				return;
			}
			// getNewsList gives an "images" list only to records with pictures, so this loop keeps
			// just those records. Their order matches the adapter order.
			List<Map<String, Object>> list = adapter.getNewsList();
			LinkedList<Map<String, Object>> newList = new LinkedList<Map<String, Object>>();
			Map rmap = null;
			for (Map<String, Object> item : list) {
				if(item.get("images")==null){
					continue;
				}
				List image_list = Q.getValue(item, "images", List.class);
				if(image_list.size()==0){
					continue;
				}
				Number id = Q.getValue(item, "id", Number.class);
				if(id==null){
					continue;
				}
				// Keeps the matching record. If two records share one id, the last one found wins.
				rmap = iid.intValue()==id.intValue()?item:rmap;
				newList.add(item);
			}
			if(rmap==null || rmap.get("images")==null){	
				return;
			}
			// Group index inside the filtered list, not the adapter position. Example: if adapter
			// rows 0 and 2 have pictures and row 2 is clicked, the group index is 1.
			int index = newList.indexOf(rmap);
			Bundle b = new Bundle();
			b.putInt("group", index);
			b.putInt("index", imgPos);
			b.putBoolean("exit_on_edge", true);
			b.putSerializable("data", newList);
			Intent intent = new Intent();
			// Questions open in the general gallery; every other kind opens the post-images
			// screen.
			if("ask".equals(map.get("clazz"))){
				intent.setComponent(Q.getComponent(".ui.GalleryActivity"));
			}else{
				intent.setComponent(Q.getComponent(".features.trail.TrailImagesActivity"));
			}
			intent.putExtras(b);
			context.startActivity(intent);
		}

		/**
		 * Opens the question page scrolled to its answers. Unlike the comment handler, there is no
		 * status check and no check on the answer count.
		 */
		@Override
		public void onHandleAskCommentClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			int id = ((Number) map.get("id")).intValue();
			Bundle b = new Bundle();
			b.putSerializable("data", Q.toSerializable(map));
			Q.openPage(context, "ask", "id=" + id + "&goto_comments=1", b);
		}

		/**
		 * Opens the question page with the answer box already open.
		 */
		@Override
		public void onHandlePostAskCommentClicked(View v, int pos) {
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(pos);
			int id = ((Number) map.get("id")).intValue();
			Bundle b = new Bundle();
			b.putSerializable("data", Q.toSerializable(map));
			Q.openPage(context, "ask", "id=" + id + "&open_comment=1", b);
		}
	}

	/**
	 * Callbacks that receive the row position. onHandleIconClicked also gets the picture index,
	 * from 0 to 8.
	 */
	public static interface OnItemEventListener {

		public void onHandleGoodClicked(View v, int pos);

		public void onHandleCommentClicked(View v, int pos);

		public void onHandleModifyClicked(View v, int pos);

		public void onHandleDeleteClicked(View v, int pos);

		public void onHandleAskCommentClicked(View v, int pos);

		public void onHandlePostAskCommentClicked(View v, int pos);

		public void onHandleIconClicked(View v, int pos, int imgPos);
	}

	/**
	 * Size arrays passed to URLs.getThumbUrl for avatar, grid-thumbnail, single-picture and
	 * two-picture images.
	 */
	private float[] avatarSize = { 16, 16 };
	private float[] thumbSize = { 60, 60 };
	private float[] singlePicSize = { 188, 800 };
	private float[] twoPicSize = { 92, 92 };

	/**
	 * Four option sets for image loading. Each one pairs a fallback drawable with a preset bitmap
	 * decoded from the same resource.
	 */
	private ImageOptions defaultImageOptions = new ImageOptions();
	private ImageOptions tinyImageOptions;

	private ImageOptions midImageOptions1;
	private ImageOptions midImageOptions2;

	private OnItemEventListener listener;

	/** 是否使用紧凑布局 */
	private boolean compactLayout;

	/**
	 * The bitmaps are decoded once here and shared by every row. setMapping then pairs each
	 * display key with the view id at the same place in the second array, so both arrays must keep
	 * the same length and order. Several keys point at one view: "_pic1", "_loading1" and "_size1"
	 * all go to icon1.
	 */
	public LsTrailListAdapter(Context context) {
		super(context);
		defaultImageOptions.animation = -2;
		defaultImageOptions.fallback = R.drawable.noimg2_min;
		defaultImageOptions.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg2_min);

		tinyImageOptions = new ImageOptions();
		tinyImageOptions.animation = -2;
		tinyImageOptions.fallback = R.drawable.noimg3_tiny;
		tinyImageOptions.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg3_tiny);

		midImageOptions1 = new ImageOptions();
		midImageOptions1.animation = -2;
		midImageOptions1.fallback = R.drawable.noimg2_mid1;
		midImageOptions1.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg2_mid1);

		midImageOptions2 = new ImageOptions();
		midImageOptions2.animation = -2;
		midImageOptions2.fallback = R.drawable.noimg2_mid2;
		midImageOptions2.preset = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg2_mid2);

		setItemLayout(R.layout.item_trail);

		setMapping(new String[] { "nickname", "_text", "_clazz",
				"_status_ico", "_status", "_label_bg", "_label",
				"_address_ico", "_address", "_time", "_good_amount",
				"_comment_amount", "_ask_comment_amount", "_loading0",
				"_avatar", "_pic_single", "_pic_two", "_pic_multi",
				"_loading12", "_pic0", "_loading10", "_pic10", "_loading11",
				"_pic11", "_loading1", "_size1", "_pic1", "_loading2",
				"_size2", "_pic2", "_loading3", "_size3", "_pic3", "_loading4",
				"_size4", "_pic4", "_loading5", "_size5", "_pic5", "_loading6",
				"_size6", "_pic6", "_loading7", "_size7", "_pic7", "_loading8",
				"_size8", "_pic8", "_loading9", "_size9", "_pic9",
				"_trail_quickbar_mask", "_today_topic_joins" }, new int[] {
				android.R.id.text2, android.R.id.text1, R.id.trail_clazz,
				R.id.text6, R.id.text6, R.id.text7, R.id.text7, R.id.text3,
				R.id.text3, R.id.text4, R.id.button4, R.id.button5,
				R.id.button6, android.R.id.icon, android.R.id.icon,
				R.id.layout5, R.id.layout6, R.id.layout7, R.id.icon0,
				R.id.icon0, R.id.icon10, R.id.icon10, R.id.icon11,
				R.id.icon11, android.R.id.icon1, android.R.id.icon1,
				android.R.id.icon1, android.R.id.icon2, android.R.id.icon2,
				android.R.id.icon2, R.id.icon3, R.id.icon3, R.id.icon3,
				R.id.icon4, R.id.icon4, R.id.icon4, R.id.icon5, R.id.icon5,
				R.id.icon5, R.id.icon6, R.id.icon6, R.id.icon6, R.id.icon7,
				R.id.icon7, R.id.icon7, R.id.icon8, R.id.icon8, R.id.icon8,
				R.id.icon9, R.id.icon9, R.id.icon9, R.id.trail_quickbar,
				R.id.text5 });
	}

	/**
	 * Runs once for each loaded page, before its rows are shown. It builds one shared "fixed" map
	 * of image options and icon arrays, then fills each record according to its clazz. Any clazz
	 * that is not trail, subject or ask falls to bindOtherRow.
	 */
	@Override
	public void onPageDataReady(List<Map<String, Object>> data) {
		String conf = AppContext.getProperty("app.conf.show_image");
		// Only the exact value "disabled" turns image downloads off; a missing value leaves them
		// on.
		boolean disabledImage = "disabled".equals(conf);
		// Each pair holds the name "image_options" and one option set. The binders store these
		// pairs under the "_loading" keys.
		Object[] opt2 = new Object[] { "image_options", defaultImageOptions };
		Object[] opt3 = new Object[] { "image_options", tinyImageOptions };
		Object[] opt4 = new Object[] { "image_options", midImageOptions1 };
		Object[] opt5 = new Object[] { "image_options", midImageOptions2 };

		Map<String, Object> fixed = new HashMap<String, Object>();
		fixed.put("disableImage", disabledImage);
		fixed.put("opt2", opt2);
		fixed.put("opt3", opt3);
		fixed.put("opt4", opt4);
		fixed.put("opt5", opt5);
		// Icon arrays shared by every row on the page; gold and pin differ from their plain forms
		// in a single position.
		fixed.put("nogold", new int[] { 0, 0, 0, 0, 0 });
		fixed.put("gold", new int[] { 0, 0, 0, R.drawable.gold, 0 });
		fixed.put("nopin", new int[] { 0, 0, 0, 0, 0 });
		fixed.put("pin", new int[] { 0, R.drawable.pin_48, 0, 0, 0 });
		for (Map<String, Object> map : data) {
			String type = Q.getValue(map, "clazz", String.class);
			if ("trail".equals(type)) {
				bindTrailRow(map, fixed);
			} else if ("subject".equals(type)) {
				bindSubjectRow(map, fixed);
			} else if ("ask".equals(type)) {
				bindAskRow(map, fixed);
			} else {
				bindOtherRow(map, fixed);
			}
		}
	}

	/** 图片区域绑定 */
	private void bindPictures(Map<String, Object> map, Object[] opt,
			boolean disabledImage) {
		List<String> pics = (List<String>) map.get("pics");
		// Slot "_pic(i+1)" takes pics[i]. onHandleIconClicked relies on this when it maps icon3 to
		// picture index 2.
		for (int i = 0; i < 9; i++) {
			map.put("_loading" + (i + 1), opt);
			if (pics != null && pics.size() > i
					&& !TextUtils.isEmpty(pics.get(i))) {
				if (disabledImage) {
					map.put("_pic" + (i + 1), R.drawable.noimg2_min);
				} else {
					// 用户设置允许下载图片
					map.put("_pic" + (i + 1), cn.dordator.news.common.URLs.getThumbUrl(pics.get(i),
							thumbSize, 90, 2));
				}
			} else {
				map.put("_pic" + (i + 1), false);
			}
		}
		// These three start as false and are overwritten by the chosen layout below.
		map.put("_pic0", false);
		map.put("_pic10", false);
		map.put("_pic11", false);
		// Example: with 2 pictures, _pic1 and _pic2 hold grid thumbnails, _pic3 to _pic9 are
		// false, _pic10 and _pic11 hold the larger two-picture thumbnails, and only _pic_two is
		// true. With 3 or more pictures only _pic_multi is true.
		if (pics != null && pics.size() > 0) {
			if (pics.size() > 2) {
				map.put("_pic_single", false);
				map.put("_pic_two", false);
				map.put("_pic_multi", true);
			} else if (pics.size() == 1) {
				map.put("_pic0",
						cn.dordator.news.common.URLs.getThumbUrl(pics.get(0), singlePicSize, 1f, 90, 1));
				map.put("_pic_single", true);
				map.put("_pic_two", false);
				map.put("_pic_multi", false);
			} else {
				map.put("_pic10",
						cn.dordator.news.common.URLs.getThumbUrl(pics.get(0), twoPicSize, 90, 2));
				map.put("_pic11",
						cn.dordator.news.common.URLs.getThumbUrl(pics.get(1), twoPicSize, 90, 2));
				map.put("_pic_single", false);
				map.put("_pic_two", true);
				map.put("_pic_multi", false);
			}
		} else {
			map.put("_pic_single", false);
			map.put("_pic_two", false);
			map.put("_pic_multi", false);
		}
	}

	/** 绑定基本、公用字段 */
	private void bindCommonFields(Map<String, Object> map,
			Map<String, Object> fixed) {
		boolean disabledImage = (Boolean) fixed.get("disableImage");
		Object[] opt2 = (Object[]) fixed.get("opt2");
		Object[] opt3 = (Object[]) fixed.get("opt3");
		Object[] opt4 = (Object[]) fixed.get("opt4");
		Object[] opt5 = (Object[]) fixed.get("opt5");

		int[] nogold = (int[]) fixed.get("nogold");
		int[] gold = (int[]) fixed.get("gold");
		int[] pin = (int[]) fixed.get("pin");
		
		Number tag = Q.getValue(map, "_row_tag", Number.class);
		if (tag != null && tag.intValue() ==  R.layout.item_topictoday) {
			return;
		}
		
		// A missing id, status or reward reads as 0, so a record with no status is treated as
		// pending review.
		Number number = (Number) map.get("id");
		int id = number == null ? 0 : number.intValue();
		number = (Number) map.get("status");
		int status = number == null ? 0 : number.intValue();
		number = (Number) map.get("reward");
		int reward = number == null ? 0 : number.intValue();

		// The quick-bar mask depends only on whether the record is approved.
		if (status == 1) { // 通过审核
			map.put("_trail_quickbar_mask", 0x7L);
		} else {
			map.put("_trail_quickbar_mask", 0x70L);
		}

		map.put("_text", map.get("text"));

		// Assumes comment_amount is present. Example: 3 gives "评论(3)".
		map.put("_comment_amount",
				StringUtils.concatShared("评论(", ((Number) map.get("comment_amount"))
						.intValue(), ")"));
		// The time value is in seconds; Date needs milliseconds. Example: 1500 becomes new
		// Date(1500000). A missing time stores false.
		Number timeV = (Number) map.get("time");
		if (timeV != null) {
			long time = timeV.longValue();
			map.put("_time", new Date(time * 1000));
		} else {
			map.put("_time", false);
		}

		map.put("_loading10", opt5);
		map.put("_loading11", opt5);

		map.put("_loading12", opt4);

		// "_loading0" is set only when there is an avatar URL; the no-avatar branch puts a local
		// drawable in "_avatar".
		if (!TextUtils.isEmpty((String) map.get("avatar"))) {
			map.put("_loading0", opt3);
			map.put("_avatar",
					cn.dordator.news.common.URLs.getThumbUrl((String) map.get("avatar"), avatarSize, 90, 2));
		} else {
			map.put("_avatar", R.drawable.noimg3_tiny);
		}
		map.put("_address_ico", pin);
		if (!TextUtils.isEmpty((String) map.get("address"))) {
			map.put("_address", map.get("address"));
		} else {
			map.put("_address", "位置信息未公开");
		}

		// 显示状态
		map.put("_status_ico", nogold);
		if (status == 1) {
			if (reward > 0) {
				map.put("_status_ico", gold);
				map.put("_status", "奖励" + reward);
			} else {
				map.put("_status", "");
			}
		} else if (status == 0) {
			map.put("_status", "待审核");
		} else if (status == 2) {
			map.put("_status", "未通过");
		} else if (status == 3) {
			map.put("_status", "已删除");
		} else {
			map.put("_status", "");
		}

		map.put("_label", false);

		bindPictures(map, opt2, disabledImage);
	}

	private void bindTrailRow(Map<String, Object> map,
			Map<String, Object> fixed) {

		bindCommonFields(map, fixed);

		map.put("_clazz", R.drawable.ico_clazz_trail);
		map.put("_good_amount",
				StringUtils.concatShared("好料(", ((Number) map.get("good_amount"))
						.intValue(), ")"));

	}

	/**
	 * Fills a question row by itself, without bindCommonFields. It uses the plain icon array where
	 * posts use pin, shows "cata" in the address spot, and shows a label instead of a status.
	 */
	private void bindAskRow(Map<String, Object> map, Map<String, Object> fixed) {
		boolean disabledImage = (Boolean) fixed.get("disableImage");
		Object[] opt2 = (Object[]) fixed.get("opt2");
		Object[] opt3 = (Object[]) fixed.get("opt3");
		Object[] opt4 = (Object[]) fixed.get("opt4");
		Object[] opt5 = (Object[]) fixed.get("opt5");

		int[] nogold = (int[]) fixed.get("nogold");
		int[] gold = (int[]) fixed.get("gold");
		int[] pin = (int[]) fixed.get("nopin");
		int[] reward = (int[]) fixed.get("gold");

		
		Number tag = Q.getValue(map, "_row_tag", Number.class);
		if (tag != null && tag.intValue() ==  R.layout.item_topictoday) {
			return;
		}
		
		Number number = (Number) map.get("id");
		int id = number == null ? 0 : number.intValue();
		number = (Number) map.get("status");
		int status = number == null ? 0 : number.intValue();

		// Question rows use their own quick-bar mask, whatever their status.
		map.put("_trail_quickbar_mask", 0x700L);
		map.put("_clazz", false);
		// With a title, the text becomes "问:" + title + a newline + text. Example: title "A" and
		// text "B" give "问:A\nB".
		if (TextUtils.isEmpty(Q.getValue(map, "title", String.class))) {
			map.put("_text", map.get("text"));
		} else {
			map.put("_text", "问:" + map.get("title") + "\n" + map.get("text"));
		}
		// Assumes comment_amount is present, as in bindCommonFields.
		map.put("_ask_comment_amount",
				StringUtils.concatShared("已回答(", ((Number) map.get("comment_amount"))
						.intValue(), ")"));

		Number timeV = (Number) map.get("time");
		if (timeV != null) {
			long time = timeV.longValue();
			map.put("_time", new Date(time * 1000));
		} else {
			map.put("_time", false);
		}
		if (!TextUtils.isEmpty((String) map.get("avatar"))) {
			map.put("_loading0", opt3);
			map.put("_avatar",
					cn.dordator.news.common.URLs.getThumbUrl((String) map.get("avatar"), avatarSize, 90, 2));
		} else {
			map.put("_avatar", R.drawable.noimg3_tiny);
		}
		map.put("_address_ico", pin);
		// A missing or empty category stores false rather than a fallback text.
		if (!TextUtils.isEmpty((String) map.get("cata"))) {
			map.put("_address", map.get("cata"));
		} else {
			map.put("_address", false);
		}

		// 问答状态标签, 状态 2 不显示
		if (status == 3) {
			map.put("_label", "已解决");
			map.put("_label_bg", R.drawable.bg_blue_round);
		} else if (status != 2) {
			map.put("_label", "未回复");
			map.put("_label_bg", R.drawable.bg_red_round);
		} else {
			map.put("_label", false);
			map.put("_label_bg", false);
		}
		map.put("_status", false);

		// The earlier false for "_clazz" is overwritten here, so question rows always end with the
		// ask icon.
		map.put("_clazz", R.drawable.ico_clazz_ask);
		bindPictures(map, opt2, disabledImage);
	}

	/**
	 * Shared fields plus the topic icon; the good count is labeled "围观(N)".
	 */
	private void bindSubjectRow(Map<String, Object> map,
			Map<String, Object> fixed) {
		bindCommonFields(map, fixed);

		map.put("_clazz", R.drawable.ico_clazz_subject);
		map.put("_good_amount",
				StringUtils.concatShared("围观(", ((Number) map.get("good_amount"))
						.intValue(), ")"));
	}

	/**
	 * Shared fields with no kind icon; the good count uses the same "围观(N)" label as topics.
	 */
	private void bindOtherRow(Map<String, Object> map, Map<String, Object> fixed) {
		bindCommonFields(map, fixed);

		map.put("_clazz", false);
		map.put("_good_amount",
				StringUtils.concatShared("围观(", ((Number) map.get("good_amount"))
						.intValue(), ")"));
	}

	/**
	 * After the base binding, rows that contain the picture area get their position stored in the
	 * row_id tag, which every click handler reads back. The "more" hint text5 shows when the
	 * one-line width of the text is more than six times the view width. Example: width 300 and
	 * text width 2000 give 2000 > 1800, so the hint shows.
	 */
	@Override
	protected void bindView(int pos, View convertView) {
		super.bindView(pos, convertView);
		if (convertView.findViewById(R.id.icon11) != null) { // 带图片区域的行
			convertView.findViewById(R.id.row_id).setTag(
					Integer.valueOf(pos));
			// 正文超过 6 行时显示 text5
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);

			// A row not yet laid out has width 0, so the check waits in a posted Runnable until
			// after layout; otherwise any non-empty text would count as too long.
			if (textView.getMeasuredWidth() == 0) {
				textView.post(new Runnable() {

					@Override
					public void run() {
						if (textView.getPaint().measureText(
								(String) textView.getText()) > textView
								.getMeasuredWidth() * 6) {
							((View) textView.getParent()).findViewById(
									R.id.text5).setVisibility(View.VISIBLE);
						} else {
							((View) textView.getParent()).findViewById(
									R.id.text5).setVisibility(View.GONE);
						}
					}
				});
			} else {
				if (textView.getPaint().measureText(
						(String) textView.getText()) > textView
						.getMeasuredWidth() * 6) {
					((View) textView.getParent()).findViewById(R.id.text5)
							.setVisibility(View.VISIBLE);
				} else {
					((View) textView.getParent()).findViewById(R.id.text5)
							.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * When no listener is set, the click handlers do nothing.
	 */
	public void setOnItemEventListener(OnItemEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Click handlers are wired only when the row is newly created; a recycled row keeps the ones
	 * wired before, since they find their position from its tag. The compact-layout changes run on
	 * every call, because a recycled row may have been drawn in the other mode.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View rowView = super.getView(pos, convertView, parent);
		if (convertView == null) {
			AQuery aq = Q.createQuery(rowView);
			// Each button is bound by method name to a public one-argument handler on this
			// adapter, so renaming those methods breaks the binding.
			UIHelper.applyClickEffect(aq.id(R.id.btn_good).enabled(true).clicked(this, "onHandleGoodClicked")
					.getView());
			UIHelper.applyClickEffect(aq.id(R.id.btn_comment).enabled(true)
					.clicked(this, "onHandleCommentClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.btn_modify).enabled(true)
					.clicked(this, "onHandleModifyClicked").getView());
			UIHelper.applyClickEffect((aq.id(R.id.btn_delete).enabled(true))
					.clicked(this, "onHandleDeleteClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.btn_ask_comment).enabled(true)
					.clicked(this, "onHandleAskCommentClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.btn_post_ask_comment).enabled(true)
					.clicked(this, "onHandlePostAskCommentClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.btn_delete).enabled(true)
					.clicked(this, "onHandleDeleteClicked").getView());
			// Every picture view goes to one handler, which works out the picture index from the
			// view id.
			UIHelper.applyClickEffect(aq.id(android.R.id.icon1).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(android.R.id.icon2).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon0).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon10).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon11).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon3).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon4).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon5).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon6).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon7).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon8).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.icon9).enabled(true)
					.clicked(this, "onHandleIconClicked").getView());
		}
		View convertViewAvatar = Q.createQuery(rowView)
				.id(android.R.id.icon).getView();

		if (compactLayout) {
			// 隐藏类型图标
			((AQuery) Q.createQuery(rowView).id(R.id.trail_clazz)).gone();
			// 调整头像间距
			if (convertViewAvatar instanceof View) {
				// Assumes the avatar sits inside a LinearLayout, since its layout params are cast
				// to LinearLayout's type.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) Q
						.cast(convertViewAvatar.getLayoutParams());
				params.leftMargin = 0;
				convertViewAvatar.setLayoutParams(params);
			}
		} else {
			// 调整头像间距
			if (convertViewAvatar instanceof View) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) Q
						.cast(convertViewAvatar.getLayoutParams());
				// In full layout, the left margin comes back from the dimension resource, undoing
				// a zero margin from an earlier compact pass.
				params.leftMargin = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.item_trail_avatar_margin_left);
				convertViewAvatar.setLayoutParams(params);
			}
		}
		return rowView;
	}

	/**
	 * Hides every picture view in a recycled row, so images from the row it last showed do not
	 * stay visible. The new binding then shows the views it needs.
	 */
	@Override
	protected void resetView(View convertView) {
		super.resetView(convertView);
		if (convertView.findViewById(R.id.icon11) != null) { // 带图片区域的行
			convertView.findViewById(android.R.id.icon1)
					.setVisibility(View.GONE);
			convertView.findViewById(android.R.id.icon2)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon0)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon10)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon11)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon3)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon4)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon5)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon6)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon7)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon8)
					.setVisibility(View.GONE);
			convertView.findViewById(R.id.icon9)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Each row handler walks up from the clicked view to the row container and reads the position
	 * tag set in bindView. Rows without the picture area get no tag, so their clicks go nowhere.
	 */
	public void onHandleGoodClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandleGoodClicked(v, pos.intValue());
		}
	}

	public void onHandleModifyClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandleModifyClicked(v, pos.intValue());
		}
	}

	public void onHandleDeleteClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandleDeleteClicked(v, pos.intValue());
		}
	}

	public void onHandleCommentClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandleCommentClicked(v, pos.intValue());
		}
	}

	public void onHandleAskCommentClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandleAskCommentClicked(v, pos.intValue());
		}
	}

	public void onHandlePostAskCommentClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null && listener != null) {
			listener.onHandlePostAskCommentClicked(v, pos.intValue());
		}
	}

	/**
	 * Maps the clicked view to a picture index. icon1, icon0 and icon10 stay at 0; icon2 and
	 * icon11 give 1; icon3 to icon9 give 2 to 8, the same slots bindPictures fills.
	 */
	public void onHandleIconClicked(View v) {
		Number pos = (Number) Q.createQuery(v).parent(R.id.row)
				.id(R.id.row_id).getView().getTag();
		if (pos != null) {
			int imgPos = 0;
			switch (v.getId()) {
			case android.R.id.icon2:
			case R.id.icon11:
				imgPos = 1;
				break;
			case R.id.icon3:
				imgPos = 2;
				break;
			case R.id.icon4:
				imgPos = 3;
				break;
			case R.id.icon5:
				imgPos = 4;
				break;
			case R.id.icon6:
				imgPos = 5;
				break;
			case R.id.icon7:
				imgPos = 6;
				break;
			case R.id.icon8:
				imgPos = 7;
				break;
			case R.id.icon9:
				imgPos = 8;
				break;
			}
			if (listener != null) {
				listener.onHandleIconClicked(v, pos.intValue(), imgPos);
			}
		}
	}

	/** 将列表转化为新闻格式的数据 */
	public List<Map<String, Object>> getNewsList() {
		// Copies under the read lock so a delete cannot change the list during the loop. Each
		// record becomes a new map, so the source items are not changed.
		lockRead();
		List<Map<String, Object>> list = getItems();
		List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

		if (list != null && list.size() > 0) {
			for (Map<String, Object> temp : list) {
				Map<String, Object> ltmp = new HashMap<String, Object>();
				ltmp.put("id", temp.get("id"));

				ltmp.put("can_comment", true);
				ltmp.put("comment_count", temp.get("comment_amount"));
				ltmp.put("status", temp.get("status"));
				// The title is "by " followed by the nickname.
				ltmp.put("title", "by " + temp.get("nickname"));
				String text = Q.getValue(temp, "text", String.class);
				if (TextUtils.isEmpty(text)) {
					text = "";
				}
				// Text is cut to 140 characters, with "..." added only when it was longer.
				// Example: 200 characters become 140 + "..." = 143; exactly 140 stays as it is.
				int len = text.length();
				text = text.substring(0, Math.min(text.length(), 140));
				if (len > 140) {
					text += "...";
				}
				ltmp.put("text", text);
				List<String> pics = (List<String>) temp.get("pics");
				// "images" is added only when there are pictures; onHandleIconClicked uses this to
				// skip records that have none.
				if (pics != null && pics.size() > 0) {
					LinkedList<Map<String, String>> images = new LinkedList<Map<String, String>>();
					for (String url : pics) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", url);
						images.add(map);
					}
					ltmp.put("images", images);
				}
				news.add(ltmp);
			}
		}
		unlockRead();
		return news;
	}

	/**
	 * Takes effect on the next getView. This setter does not redraw by itself.
	 */
	public void setCompactLayout(boolean compactLayout) {
		this.compactLayout = compactLayout;
	}
}
