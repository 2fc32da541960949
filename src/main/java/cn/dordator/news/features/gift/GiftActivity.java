/*
 * Shows one gift's details and starts its exchange. onCreate takes the detail map from the intent
 * or, failing that, just an id from the intent's data URI, and draws what it has. Each onResume
 * fetches the full detail by id, and onHandleAPISuccess replaces the map and redraws. The submit
 * button checks stock, the date window and login before opening the exchange screen. A successful
 * login result also opens it.
 */
package cn.dordator.news.features.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftActivity extends BaseActivity {
	/**
	 * Holds at least "id" after onCreate, because onResume needs it for the fetch. Each API
	 * response replaces the whole map.
	 */
	private HashMap<String, Object> detail;
	
    private static JoinPoint.StaticPart apiSuccessClickPoint;
	private static JoinPoint.StaticPart buttonClickPoint;

    static {
        initJoinPoints();
    }

    /*
     * Method that setup the join point information, one for each tracked method.
     */
    private static void initJoinPoints() {
    	Factory factory = new Factory("GiftActivity.java", GiftActivity.class);
    	apiSuccessClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleAPISuccess", "cn.dordator.news.features.gift.GiftActivity", "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 49);
        buttonClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleButtonClicked", "cn.dordator.news.features.gift.GiftActivity", "android.view.View", "v", "", "void"), 115);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActionBarContentView(R.layout.activity_gift);
        try {
        	// If reading the map extra throws, a map holding only the id from the URI query is
        	// used instead. The first draw then shows mostly empty fields until the fetch returns.
        	detail = this.getMapExtra();
        } catch (Exception e) {
        	detail = new HashMap<String, Object>();
        	detail.put("id", Utils.toLongSafe(this.getIntent().getData().getQueryParameter("id")));
        	
        }
    	
    	aq.id(R.id.submit).clicked(this, "onHandleButtonClicked");
        // Draws whatever is known now; the request made in onResume fills in the rest.
        refreshView();
    }
    
    public void onHandleAPISuccess(String url, Result ret) {
		JoinPoint jp = Factory.makeJP(apiSuccessClickPoint, this, this, url, ret);
		TrackUIEvent.aspectOf().onHandle(apiSuccessClickPoint, jp);
    	
    	detail = new HashMap<String, Object>(ret.getData_oMap());
    	refreshView();
    }

    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, including the return from the exchange screen, so stock and other
    	// fields are refreshed each time.
    	Q.ajax(aq,
				URLs.getApiUrl("gift/detail"), "id=" + Utils.toLongSafe(detail.get("id")), this, "onHandleAPISuccess", null);
    }
    
    @SuppressWarnings("unchecked")
	private String buildPriceText() {
    	// Worked example: value 100 and one honor named A needing 2 gives red "100示例币" followed by
    	// " + " and red "“A”勋章 2 枚". The loop's trailing "，" is removed.
    	StringBuilder sb = new StringBuilder();
    	sb.append("<font color='#AA3B3B'>");
    	sb.append(Utils.toStringSafe(detail.get("value")));
    	sb.append("示例币");
    	sb.append("</font>");
    	
    	if (detail.containsKey("honors")) {
    		List<Map<String, Object>> honors = (List<Map<String, Object>>) detail.get("honors");
    		if (honors != null && !honors.isEmpty()) {
    			sb.append(" + ");
    			sb.append("<font color='#AA3B3B'>");
    			for (Map<String, Object> honor : honors) {
    				sb.append("“");
    				sb.append(Utils.toStringSafe(honor.get("name")));
    				sb.append("”");
    				sb.append("勋章 ");
    				sb.append(Utils.toStringSafe(honor.get("need_count")));
    				sb.append(" 枚");
    				sb.append("，");
    			}
    			// Drops the last "，" added by the loop. The non-empty check guarantees the loop
    			// ran at least once.
    			sb.deleteCharAt(sb.length()-1);
    			sb.append("</font>");
    		}
    	}
    	
    	return sb.toString();
    }
    
    private void refreshView() {
    	setTitle(Utils.toStringSafe(detail.get("name")));
    	
    	// Screen width in dp, minus the side margins.
    	float width = AQUtility.pixel2dip(AppContext.context, AppContext.displayMetrics.widthPixels) - 20.0F;
    	
    	// The thumbnail is requested at width by width*4/7 dp. For example, a 360 dp screen gives
    	// 340 by about 194.3.
    	ImageOptions options = new ImageOptions();
    	options.animation = AQuery.FADE_IN_NETWORK;
    	aq.id(R.id.image)
    			.image(cn.dordator.news.common.URLs.getThumbUrl(Utils.toStringSafe(detail.get("image")), new float[]{width, width * 4.0F / 7.0F}, 1.0F, 90.0F, 1),
    					options);
    	aq.id(R.id.name).text(Utils.toStringSafe(detail.get("name")));
    	aq.id(R.id.left).text(Html.fromHtml("<font color='#808080'>库存数量 :</font> " + Utils.toStringSafe(detail.get("left"))));
    	// The date range row is shown only when both ends are present; otherwise it is removed
    	// from the layout.
    	if (detail.get("started_at") != null && detail.get("ended_at") != null) {
			aq.id(R.id.date_range).visible().text(Html.fromHtml("<font color='#808080'>兑换时间 :</font> " + Utils.toStringSafe(detail.get("started_at")) + "-" + Utils.toStringSafe(detail.get("ended_at"))));
    	} else {
    		aq.id(R.id.date_range).gone();
    	}
    	aq.id(R.id.value).text(Html.fromHtml("<font color='#808080'>兑换条件 :</font> " + buildPriceText()));
    	aq.id(R.id.description).text(Utils.toStringSafe(detail.get("desc")));
	}
    
    @SuppressLint("SimpleDateFormat")
    public void onHandleButtonClicked(View target) {
    	JoinPoint jp = Factory.makeJP(buttonClickPoint, this, this, target);
		TrackUIEvent.aspectOf().onHandle(buttonClickPoint, jp);
    			
    	// Stock is judged by "count", and any value of zero or less stops here with a toast.
    	if (Utils.toIntSafe(detail.get("count")) <= 0) {
    		UIHelper.showToast(this, "礼品已经兑换完啦");
    		return;
    	} else {
    		try {
    	    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	    	// Formatting today and parsing it back drops the time of day, so the checks
    	    	// compare whole days. A gift that starts today or ends today passes both checks.
    	    	Date today = dateFormat.parse(dateFormat.format(new Date()));
    			
    			Date startedAt = dateFormat.parse(Utils.toStringSafe(detail.get("started_at")));
    			if (startedAt != null && startedAt.after(today)) {
    				UIHelper.showToast(this, "兑换尚未开始");
    				return;
    	    	}
    			
    			Date endAt = dateFormat.parse(Utils.toStringSafe(detail.get("ended_at")));
    			if (endAt != null && today.after(endAt)) {
    				UIHelper.showToast(this, "兑换已经结束");
    				return;
    	    	}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		if (AppContext.isLogin()) {
    			openExchangeMessage();
    		} else {
    			UIHelper.showToast(this, "您需要登录后才可以进行兑换");
    			// Request code 1281 is matched in onActivityResult, which opens the exchange
    			// screen once login returns RESULT_OK.
    			UIHelper.showLoginForResult(this, 1281);
    		}
    	}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login result is handled; the result of request 1282 from the exchange screen is
		// ignored.
		if (Activity.RESULT_OK == resultCode && 1281 == requestCode) {
			openExchangeMessage();
		}
	}

	private void openExchangeMessage() {
		Intent i = new Intent();
		i.setComponent(Q
                .getComponent("cn.dordator.news.features.gift.GiftExchangeMessageActivity"));
		// The whole detail map is passed under the key Map's class name, so the next screen gets
		// the same fields that were used here.
		i.putExtra(Map.class.getName(), detail);
		startActivityForResult(i, 1282);
	}
}
