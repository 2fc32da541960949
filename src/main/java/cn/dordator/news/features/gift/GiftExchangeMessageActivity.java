/*
 * Collects name, phone and address for a gift exchange and submits them after a confirmation
 * dialog. onCreate prefills the fields from stored user properties and builds the dialog once,
 * with its message priced from the passed detail map. The submit button validates the input and
 * stores the three values in fields, then shows the dialog. The dialog's confirm listener posts
 * those values with the gift id and handles the reply itself, refreshing app state, broadcasting a
 * money change and finishing on success.
 */
package cn.dordator.news.features.gift;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftExchangeMessageActivity extends BaseActivity {
	private HashMap<String, Object> detail;
	/**
	 * Built once in onCreate and shown each time the submit button passes validation.
	 */
	private AlertDialog dialog;
	
	/**
	 * These three are set only by onHandleButtonClicked and read by the confirm listener. They
	 * therefore hold the input from the last successful submit click.
	 */
	private String realname;
	private String mobile;
	private String address;
	
    private static JoinPoint.StaticPart buttonClickPoint;
	// Join points of the confirm button's listener, GiftExchangeMessageActivity$1
	private static JoinPoint.StaticPart sendBroadcastPoint;
	/**
	 * These two describe methods of the anonymous confirm listener, not of this class, as the $1
	 * type in their signatures shows.
	 */
	private static JoinPoint.StaticPart apiSuccessPoint;
	private static JoinPoint.StaticPart apiFailurePoint;

    static {
        initJoinPoints();
    }

    /*
     * Method that setup the join point information, one for each tracked method.
     */
    private static void initJoinPoints() {
    	Factory factory = new Factory("GiftExchangeMessageActivity.java", GiftExchangeMessageActivity.class);
        buttonClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleButtonClicked", "cn.dordator.news.features.gift.GiftExchangeMessageActivity", "android.view.View", "v", "", "void"), 122);
    	// This static part describes a call to Q.sendBroadcast(Context, String) rather than the
    	// execution of a method.
    	sendBroadcastPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.news.common.Q", "android.content.Context:java.lang.String", "context:action", "", "void"), 84);
        apiSuccessPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleAPISuccess", "cn.dordator.news.features.gift.GiftExchangeMessageActivity$1", "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 78);
        apiFailurePoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleAPIFailure", "cn.dordator.news.features.gift.GiftExchangeMessageActivity$1", "java.lang.String:com.androidquery.callback.AjaxStatus", "url:status", "", "void"), 91);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set custom actionbar layout.
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_gift_exchange_message);
        setTitle("用户信息");
        
		// The detail map is required here, because the dialog message below reads it during
		// onCreate.
		detail = this.getMapExtra();
		
		// Each field is prefilled only when its stored property is non-empty; otherwise it keeps
		// its layout default.
		if (!TextUtils.isEmpty(AppContext.getProperty("app.data.user_realname"))) {
			setFieldText(R.id.realname, AppContext.getProperty("app.data.user_realname"));
		}
		
		if (!TextUtils.isEmpty(AppContext.getProperty("app.data.user_mobile"))) {
			setFieldText(R.id.mobile, AppContext.getProperty("app.data.user_mobile"));
		}
		
		if (!TextUtils.isEmpty(AppContext.getProperty("app.data.user_address"))) {
			setFieldText(R.id.address, AppContext.getProperty("app.data.user_address"));
		}
		
		
    	aq.id(R.id.btn_submit).clicked(this, "onHandleButtonClicked");
    	
    	// The message is built once here, so the price text reflects detail at creation time.
    	dialog = UIHelper.createDialogBuilder(this)
    			.setTitle(R.string.app_name)
    			.setMessage(String.format("您兑换的 %s, 需要消耗 %s. 确定要兑换吗?", String.valueOf(detail.get("name")), buildPriceText()))
    			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The listener reads the outer fields captured at the last submit click,
						// plus the gift id taken from detail.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("realname", realname);
						params.put("address", address);
						params.put("mobile", mobile);
						params.put("gift_id", Utils.toLongSafe(detail.get("id")));
						
						// The listener itself is passed as the handler object along with the names
						// of its two methods below, so those names must stay in step. A progress
						// dialog is attached to the query.
						Q.ajax(aq.progress(UIHelper.createProgressDialog(getContext(), "正在提交信息, 请稍后...")),
								URLs.getApiUrl("gift/exchange"), params, this, "onHandleAPISuccess", "onHandleAPIFailure");
					}
					
				    public void onHandleAPISuccess(String url, Result ret) {
						JoinPoint jp = Factory.makeJP(apiSuccessPoint, this, this, url, ret);
						TrackUIEvent.aspectOf().onHandle(apiSuccessPoint, jp);
						
				    	// On a server-reported error the error message is shown and the screen
				    	// stays open, so the user can confirm again.
				    	if (!ret.OK()) {
				    		UIHelper.showToast(getContext(), ret.getErrorMessage(), Toast.LENGTH_LONG);
				    	} else {
				    		AppContext.refresh(Q.createQuery(getContext()), null);
				    		Context ctx = getContext();
				    		// No target is given because Q.sendBroadcast is called statically. The
				    		// call is reported to TrackBroadCast before the broadcast is actually
				    		// sent.
				    		jp = Factory.makeJP(sendBroadcastPoint,
									this, null, ctx,
									"user_money_changed");
							TrackBroadCast.aspectOf().onSend(sendBroadcastPoint, jp);
				    		Q.sendBroadcast(ctx, "user_money_changed");
				    		UIHelper.showToast(getContext(), "兑换成功, 请等待我们工作人员和您联系", Toast.LENGTH_LONG);
				    		// Closing returns to the previous screen. GiftActivity refetches the
				    		// gift detail in its onResume.
				    		finish();
				    	}
				    }
					
				    public void onHandleAPIFailure(String url, AjaxStatus status) {
						JoinPoint jp = Factory.makeJP(apiFailurePoint, this, this, url, status);
						TrackUIEvent.aspectOf().onHandle(apiFailurePoint, jp);
						// On a request failure only a toast is shown; the input and the dialog
						// stay ready for another try.
						UIHelper.showToast(getContext(), "操作失败, 请稍后再试", Toast.LENGTH_LONG);
				    }
					
					
				}).create();
	}
	
	@SuppressWarnings("unchecked")
	private String buildPriceText() {
    	StringBuilder sb = new StringBuilder();
    	// This is a plain-text version of the price with no font tags, for the dialog.
    	// String.valueOf turns a missing key into "null", so a missing value shows "null示例币".
    	sb.append(String.valueOf(detail.get("value")));
    	sb.append("示例币");
    	
    	if (detail.containsKey("honors")) {
    		List<Map<String, Object>> honors = (List<Map<String, Object>>) detail.get("honors");
    		if (honors != null && !honors.isEmpty()) {
    			sb.append(" + ");
    			for (Map<String, Object> honor : honors) {
    				sb.append("“");
    				sb.append(String.valueOf(honor.get("name")));
    				sb.append("”");
    				sb.append("勋章 ");
    				sb.append(String.valueOf(honor.get("need_count")));
    				sb.append(" 枚");
    				sb.append("，");
    			}
    			// Removes the trailing "，" left by the loop, which ran at least once because the
    			// list is non-empty.
    			sb.deleteCharAt(sb.length()-1);
    		}
    	}
    	
    	return sb.toString();
    }
	
    public void onHandleButtonClicked(View target) {
		JoinPoint jp = Factory.makeJP(buttonClickPoint, this, this, target);
		TrackUIEvent.aspectOf().onHandle(buttonClickPoint, jp);
		
		// All three values are read before any check, so each click overwrites the fields the
		// confirm listener will send.
		realname = getFieldText(R.id.realname);
		mobile = getFieldText(R.id.mobile);
		address = getFieldText(R.id.address);
		
		// Checks run in the order name, mobile, address. The first empty one shows a toast and
		// stops before the dialog appears.
		if (TextUtils.isEmpty(realname)) {
    		UIHelper.showToast(getContext(), "请填写您的真实姓名");
    		return;
		}
		
		if (TextUtils.isEmpty(mobile)) {
    		UIHelper.showToast(getContext(), "请填写您的联系电话");
    		return;
		}
		
		if (TextUtils.isEmpty(address)) {
    		UIHelper.showToast(getContext(), "请填写您的联系地址");
    		return;
		}
		
		Q.createQuery(this).show(dialog);
    }
	
	private String getFieldText(int resId) {
		// Assumes each of these views is a GJSubtitleEditor; any other view type fails the cast.
		return ((GJSubtitleEditor) Q.cast((Object) aq.id(resId)
				.getView())).getText();
	}
	
	/**
	 * Null or empty text is written as an empty string.
	 */
	private void setFieldText(int resId, String text) {
		((GJSubtitleEditor) Q.cast((Object) aq.id(resId)
				.getView())).setText(TextUtils.isEmpty(text) ? "" : text);
	}
}
