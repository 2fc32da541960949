/*
 * Adapts gift API pages to a two-column list. onPageDataReady rewrites each loaded page so that
 * every row map holds two products. fillItem flattens each product into keys with the suffix 1 or
 * 2, and the mapping set in the constructor binds those keys to views. getView tags both images
 * with their row position and column, and onHandleImageClicked reads those tags back to find the
 * product and open the gift detail screen with a copy of it. Image clicks are first reported to a
 * tracking aspect.
 */
package cn.dordator.news.features.gift.support;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.URLs;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.widget.LsAPIPagerAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftListAdapter extends LsAPIPagerAdapter {

	public GiftListAdapter(Context context) {
		super(context);
		this.setItemLayout(R.layout.item_gift);
		// Keys ending in 1 bind to the left column and keys ending in 2 to the right. Both
		// _loadingN and _imageN target the same image view, with the loading entry carrying the
		// image options for that view.
		this.setMapping(new String[] { "_loading1", "_image1", "_name1", "_value1", "_loading2", "_image2", "_name2", "_value2" }, new int[] { R.id.image1, R.id.image1, R.id.name1, R.id.value1, R.id.image2, R.id.image2, R.id.name2, R.id.value2 });
	}

	/**
	 * index is the column, 1 or 2. The "left" count is stored for the name coloring in getView.
	 * The placeholder drawable is used when images are disabled in settings or the product has no
	 * image; otherwise a 120 by 120 thumbnail URL is built. The value is shown after "需要" in red
	 * through Html.fromHtml.
	 */
	private void fillItem(Map<String, Object> product, Map<String, Object> target, int index) {
		boolean showImg = !"disabled".equals(AppContext.getProperty("app.conf.show_image"));
		target.put("left" + index, Utils.toIntSafe(product.get("left")));
		target.put("_loading" + index, new Object[] { "image_options", UIHelper.getImageOptions() });
		if (!showImg || TextUtils.isEmpty((String) product.get("image"))) {
			target.put("_image" + index, R.drawable.noimg2);
		} else {
			target.put("_image" + index,
					URLs.getThumbUrl(String.valueOf(product.get("image")), new float[] { 120, 120 }, 90, 2));
		}
		target.put("_name" + index, product.get("name"));
		target.put("_value" + index, Html.fromHtml("需要 <font color='#AA3B3B'>" + product.get("value") + "</font>"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		AQuery aq = Q.createQuery(v);

		// The tags are set on every call, recycled views included, because a recycled view would
		// otherwise still carry the position of the row it last showed.
		aq.id(R.id.image1).tag(R.id.tag_1, Integer.valueOf(position));
		aq.id(R.id.image1).tag(R.id.tag_2, Integer.valueOf(1));
		aq.id(R.id.image2).tag(R.id.tag_1, Integer.valueOf(position));
		aq.id(R.id.image2).tag(R.id.tag_2, Integer.valueOf(2));
		// Click handlers are attached only to new views. A recycled view keeps them, and the
		// handler reads the position from the tags, so it never needs rebinding.
		if (convertView == null) {
			UIHelper.applyClickEffect(aq.id(R.id.image1).enabled(true).clicked(this, "onHandleImageClicked").getView());
			UIHelper.applyClickEffect(aq.id(R.id.image2).enabled(true).clicked(this, "onHandleImageClicked").getView());
		}
		Map<String, Object> item = items.get(position);
		// A row without "__2" holds the odd last product. The right container is made invisible
		// rather than gone, so it still keeps its space in the layout.
		if (!item.containsKey("__2")) {
			aq.id(R.id.container2).invisible();
		} else {
			aq.id(R.id.container2).visible();
		}
		// A name is colored with lsTextColor4 when its remaining count is above zero, and with
		// lsTextColor3 otherwise.
		aq.id(R.id.name1).textColor(
				AppContext.getThemeColor(context,
						Utils.toIntSafe(item.get("left1")) > 0 ? R.attr.lsTextColor4 : R.attr.lsTextColor3));
		aq.id(R.id.name2).textColor(
				AppContext.getThemeColor(context,
						Utils.toIntSafe(item.get("left2")) > 0 ? R.attr.lsTextColor4 : R.attr.lsTextColor3));

		return v;
	}
	// 初始化静态变量
	private static JoinPoint.StaticPart staticPart = null;
	static {
		initJoinPoints();
	}

	// 加载切面
	private static void initJoinPoints() {
		Factory factory = new Factory("GiftListAdapter.java", GiftListAdapter.class);
		staticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleImageClicked", "cn.dordator.news.features.gift.support.GiftListAdapter",
						"android.view.View", "v", "", "void"), 76);
	}

	/**
	 * Example: tapping the right image of row 3 reads tag_1 = 3 and tag_2 = 2, then looks up
	 * items.get(3).get("__2"). A HashMap copy of that product is passed as an extra keyed by the
	 * Map class name.
	 */
	public void onHandleImageClicked(View v) {
		JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
		TrackUIEvent.aspectOf().onHandle(staticPart, joinPoint);
		// 点击图片后进入相应的产品详情

		Intent intent = new Intent();
		intent.setComponent(Q.getComponent("cn.dordator.news.features.gift.GiftActivity"));
		int index = Utils.toIntSafe(v.getTag(R.id.tag_1));
		Map<String, Object> item = items.get(index);
		int tag2 = Utils.toIntSafe(v.getTag(R.id.tag_2));
		Map<String, Object> product = Q.cast(item.get("__" + tag2));
		intent.putExtra(Map.class.getName(), new HashMap<String, Object>(product));
		context.startActivity(intent);
	}

	/**
	 * Example: a page of 5 products gives ceil(2.5) = 3 rows, pairing (0,1), (2,3) and (4). The
	 * original product maps are kept under "__1" and "__2" for the click handler. The page is
	 * cleared and refilled in place, so the caller's list ends up holding rows instead of
	 * products.
	 */
	@Override
	public void onPageDataReady(List<Map<String, Object>> page) {
		// 每两个物品合并为一行
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < Math.ceil(page.size() / 2d); i++) {
			int currentIndex = i * 2;
			Map<String, Object> item = new HashMap<String, Object>();
			fillItem(page.get(currentIndex), item, 1);
			item.put("__1", page.get(currentIndex));
			if (currentIndex + 1 < page.size()) {
				fillItem(page.get(currentIndex + 1), item, 2);
				item.put("__2", page.get(currentIndex + 1));
			}
			items.add(item);
		}
		page.clear();
		page.addAll(items);
	}
}
