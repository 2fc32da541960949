/*
 * Base fragment for the app's pages: it reads start data in onCreate, builds and caches one root
 * view, wires a title bar, and passes dialogs and toasts to the host activity when the host
 * supports them. Network calls go through requestGet, requestPost and requestUpload, which share
 * doRequest to build the API URL and hand the KJHttp instance, created in initData if unset, to
 * DataManage. Lifecycle hooks come in pairs: registerBroadcast with unRegisterBroadcast,
 * onPageStart with onPageStop, and the analytics page start with page end.
 */
package cn.dordator.news.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import cn.dordator.news.AppContext;
import cn.dordator.news.MainActivity;
import cn.dordator.news.R;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;
import cn.dordator.news.datamanage.DataManage;
import cn.dordator.news.ui.base.support.IntentDataUtil;
import cn.dordator.news.ui.dialog.DialogControl;
import cn.dordator.news.ui.dialog.WaitDialog;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.LsCommonTitleBuilder;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.Request;
import org.kymjs.kjframe.ui.I_BroadcastReg;
import org.kymjs.kjframe.ui.SupportFragment;
import org.kymjs.kjframe.utils.StringUtils;

public abstract class LsBaseFragment extends SupportFragment implements
		View.OnTouchListener, I_BroadcastReg {
	private LsCommonTitleBuilder titleBuilder;
	protected Activity activity;
	protected LayoutInflater inflater;
	protected KJHttp http;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured first because getActivityIntent and the host type checks below read this field.
		activity = getActivity();
		// Intent data is parsed into this fragment before initArguments, so initArguments can use
		// the fields it filled in.
		IntentDataUtil.parserIntentData(this, getActivityIntent());
		initArguments();
	}

	/**
	 * Reads the page's start data (the host activity's intent extras or the fragment arguments)
	 * into fields. Runs once, in onCreate, before the view and initData.
	 */
	protected void initArguments() {
	}

	public Request<byte[]> requestGet(String urlPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack httpCallBack, String... urlParams) {
		// The three request methods differ only in the method code passed on (0, 1 or 3);
		// withToken picks WITHTOKEN over SIMPLE params.
		return doRequest(urlPath,
				withToken ? HttpParamsFactory.HttpParamType.WITHTOKEN : HttpParamsFactory.HttpParamType.SIMPLE,
				params, 0, httpCallBack, urlParams);
	}

	public Request<byte[]> requestPost(String urlPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack httpCallBack, String... urlParams) {
		return doRequest(urlPath,
				withToken ? HttpParamsFactory.HttpParamType.WITHTOKEN : HttpParamsFactory.HttpParamType.SIMPLE,
				params, 1, httpCallBack, urlParams);
	}

	public Request<byte[]> requestUpload(String urlPath,
			Map<String, Object> params, boolean withToken,
			HttpCallBack httpCallBack, String... urlParams) {
		return doRequest(urlPath,
				withToken ? HttpParamsFactory.HttpParamType.WITHTOKEN : HttpParamsFactory.HttpParamType.SIMPLE,
				params, 3, httpCallBack, urlParams);
	}

	private Request<byte[]> doRequest(String urlPath,
			HttpParamsFactory.HttpParamType httpParamType, Map<String, Object> params,
			int httpMethod, HttpCallBack httpCallBack, String... urlParams) {
		// urlParams go to URLs.buildApiUrl together with urlPath; http is passed as it stands, so
		// it is null if a request runs before initData.
		return DataManage.request(
				URLs.buildApiUrl(urlPath, urlParams),
				httpParamType,
				http, 
				params,
				httpMethod, httpCallBack);
	}

	@Override
	protected void initData() {
		// A subclass may assign http earlier; otherwise a SIMPLE instance is created before
		// super.initData runs.
		if (http == null) {
			http = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
		}
		super.initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh view is built only while no root is cached; later calls return the cached root.
		if (fragmentRootView == null) {
			registerBroadcast();
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// A view can have only one parent, so the cached root is detached from its old
			// container before it is returned again.
			ViewGroup viewGroup = (ViewGroup) fragmentRootView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(fragmentRootView);
			}
		}
		return fragmentRootView;
	}

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// attachToRoot is false; the container only supplies layout params and the fragment
		// machinery attaches the view.
		fragmentRootView = this.inflater.inflate(getLayoutId(), container, false);
		initTitle(fragmentRootView);
		registerBroadcast();
		return fragmentRootView;
	}

	protected abstract int getLayoutId();

	@Override
	protected void initWidget(View view) {
		// The root gets this fragment as touch listener; onTouch returns false, so touches are
		// never consumed here.
		view.setOnTouchListener(this);
		super.initWidget(view);
	}

	protected void initTitle(View view) {
		// Reads fragmentRootView rather than the view argument; inflaterView sets it just before
		// calling here.
		titleBuilder = createTitleBuilder(fragmentRootView);
		// The right-click listener is attached only for a top-level fragment and only when a
		// builder exists.
		if (getParentFragment() == null && titleBuilder != null) {
			titleBuilder.setRightClickListener(this);
		}
	}

	protected void onViewReady(View view) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (!Utils.isDoubleClick()) {
			super.onClick(view);
		}
	}

	/**
	 * 处理事件返回
	 */
	public boolean handleBackPress() {
		// Returns false so the back press is not consumed and the host goes on handling it.
		hideSoftInput();
		return false;
	}

	protected void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) AppContext.getInstance()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Requires fragmentRootView to be set. Calling this before the view exists fails.
		imm.hideSoftInputFromWindow(fragmentRootView.getWindowToken(), 0);
	}

	protected LsCommonTitleBuilder createTitleBuilder(View view) {
		// Pages inside LsSimpleBackActivity or MainActivity share the host's title bar; any other
		// host gets a builder over this page's own view.
		if (activity instanceof LsSimpleBackActivity
				|| activity instanceof MainActivity) {
			return getTitleBuilder();
		} else {
			return new LsCommonTitleBuilder(view);
		}
	}

	public LsCommonTitleBuilder getTitleBuilder() {
		if (activity instanceof LsSimpleBackActivity) {
			return ((LsSimpleBackActivity) activity).getTitleBuilder();
		} else if (activity instanceof MainActivity) {
			return ((MainActivity) activity).getTitleBuilder();
		} else {
			// Null until initTitle has run.
			return titleBuilder;
		}

	}

	@Override
	public void registerBroadcast() {
	}

	@Override
	public void unRegisterBroadcast() {
	}

	protected boolean isTitleVisible() {
		return false;
	}

	@Override
	public void onDestroy() {
		// Broadcasts are unregistered before super.onDestroy.
		unRegisterBroadcast();
		super.onDestroy();
	}

	protected void dismissWaitDialog() {
		// With a host that is not a DialogControl, dialog calls do nothing and the show methods
		// return null.
		if (activity instanceof DialogControl) {
			((DialogControl) activity).dismissWaitDialog();
		}
	}

	protected WaitDialog showLoadingDialog() {
		return showWaitDialog(R.string.loading);
	}

	protected WaitDialog showWaitDialog(int tipsId) {
		if (activity instanceof DialogControl) {
			return ((DialogControl) activity).showWaitDialog(tipsId);
		}
		return null;
	}

	protected WaitDialog showWaitDialog(String tips) {
		if (activity instanceof DialogControl) {
			return ((DialogControl) activity).showWaitDialog(tips);
		}
		return null;
	}

	public void showToast(String message) {
		// Toasts are shown only when the host is an LsBaseActivity; otherwise the message is
		// dropped.
		if (activity instanceof LsBaseActivity) {
			((LsBaseActivity) activity).showToast(message);
		}
	}

	protected void goBack() {
		activity.onBackPressed();
	}

	protected Intent getActivityIntent() {
		return activity.getIntent();
	}

	public void openLink(String link) {
		if (!StringUtils.isEmpty(link)) {
			LinkUtils.openLink(activity, link);
		}
	}

	public void openUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri contentUrl = Uri.parse(url);
		intent.setData(contentUrl);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onPageStart runs after the fragment has started and onPageStop before it stops, so the
		// two calls bracket the started span.
		onPageStart();
	}

	@Override
	public void onStop() {
		onPageStop();
		super.onStop();
	}

	/**
	 * Runs each time the page starts (onStart); pages register their EventBus subscribers here.
	 */
	public void onPageStart() {
	}

	/**
	 * Runs each time the page stops (onStop); undoes what onPageStart did.
	 */
	public void onPageStop() {
	}

	@Override
	public void onResume() {
		// The page is recorded under the fragment's class name; onPause ends the same name.
		MobclickAgent.onPageStart(getClass().getName());
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(getClass().getName());
		super.onPause();
	}

	protected HashMap<String, Object> createParams() {
		// A new mutable map per call, so callers never share parameters.
		return new HashMap<String, Object>();
	}
}
