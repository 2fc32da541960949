/*
 * A form screen that asks for contact details for a trail and posts them to the
 * trail/submit_contact API. onCreate wires the submit button by name to onHandleSubmitClicked.
 * That handler rejects an empty contact, adds the optional id from the launching intent's data URI
 * and sends the request. The success callback shows a toast and closes the screen, and both
 * handlers report AspectJ join points to TrackUIEvent.
 */
package cn.dordator.news.features.trail;

import android.os.Bundle;
import android.text.TextUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.aspect.TrackUIEvent;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJSubtitleEditor;

import java.util.HashMap;
import java.util.Map;

public class TrailContactActivity extends BaseActivity{

	/** * 织入签名 */
	 private static JoinPoint.StaticPart submitJoinPoint ;
	private static JoinPoint.StaticPart apiCallbackJoinPoint;
	static{
		// Runs once at class load, so the join point parts exist before any handler can fire.
		initJoinPoints();
	}
    @Override
		protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGDActionBar().setCustomLayout(R.layout.v_actionbar_normal);
        setActionBarContentView(R.layout.activity_trailcontact);
        setTitle("补充联系方式");
        // The method is bound by name with no View argument, matching onHandleSubmitClicked() and
        // its empty-parameter signature in initJoinPoints.
        aq.id(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
    }
    /** * 初始化连接点信息 
     *//* 初始化连接点 */
		private static void initJoinPoints() {
			Factory factory = new Factory("TrailContactActivity.java",
					TrailContactActivity.class);
			submitJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleSubmitClicked", "cn.dordator.news.features.trail.TrailContactActivity", "", "", "", "void"), 32);
			apiCallbackJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleAPICallback", "cn.dordator.news.features.trail.TrailContactActivity", "java.lang.String:cn.dordator.news.bean.Result", "url:ret", "", "void"), 56);
			
		}
    public void onHandleSubmitClicked() {
    	JoinPoint joinPoint =Factory.makeJP(submitJoinPoint, this, this);
    	TrackUIEvent.aspectOf().onHandle(submitJoinPoint, joinPoint);
        String contact = ((GJSubtitleEditor) aq.id(R.id.contact).getView()).getText();
        // The launching intent must carry a data URI; the id query parameter itself may be absent.
        String id=getIntent().getData().getQueryParameter("id");
        // An empty contact only shows a toast and sends no request.
        if (TextUtils.isEmpty(contact)) {
            UIHelper.showToast(this, "请输入联系方式");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("contact", contact);
            // When id is missing or empty it is left out of the request rather than sent blank.
            if(!TextUtils.isEmpty(id))
            	params.put("id", id);
            
            // A progress dialog is tied to the request, and its result is routed by method name to
            // the callbacks given here.
            Q.ajax(aq.progress(UIHelper.createProgressDialog(this, "正在提交, 请稍候...")), URLs.getApiUrl("trail/submit_contact"), params, this, "onHandleAPICallback", "onHandleAPIFailure");
        }
    }
    public void onHandleAPICallback(String url, Result ret){
    	JoinPoint joinPoint =Factory.makeJP(apiCallbackJoinPoint, this, this, url,ret);
    	TrackUIEvent.aspectOf().onHandle(apiCallbackJoinPoint, joinPoint);
       // The ret value is not inspected; any call to this callback counts as success.
       UIHelper.showToast(AppContext.instance, "信息已提交");
    	finish();
    }
}
