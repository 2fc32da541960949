/*
 * Hosts a web page in LsCompatibleWebView and lets its JavaScript drive the native screen.
 * Navigations pass through webViewListener into handleUri, which turns lsapp-action links into
 * ActivityBridge.bridgeCall. The same bridge is also exposed to JS as "ActivityBridge"; it maps an
 * action name to a public onHandleAction method and invokes that method reflectively on the UI
 * thread with the decoded query map. Handlers answer through callJsCallback, and evaluateJs can
 * read a value back through saveBridgeRet and takeResult. The paths share url, loadedUrl,
 * backEnabled, rightButtonParams and pendingCallback.
 */
package cn.dordator.news.ui.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;
import cn.dordator.news.bean.FavBean;
import cn.dordator.news.bean.share.ShareBean;
import cn.dordator.news.datamanage.FavoriteManager;
import cn.dordator.news.datamanage.UserManager;
import cn.dordator.news.feature.common.SubmitDataFactory;
import cn.dordator.news.feature.user.UserCenterFragment;
import cn.dordator.news.ui.dialog.NiftyDialogBuilder;
import cn.dordator.news.ui.empty.EmptyLayout;
import cn.dordator.news.utils.LinkUtils;
import cn.dordator.news.utils.Utils;
import cn.dordator.news.widget.ActionSheetShareDialog;
import cn.dordator.news.widget.LsCommonTitleBuilder;
import cn.dordator.news.widget.SimpleBackPage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;
import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.utils.SystemTool;

/**
 * 通用webview页面（JS桥接）
 */
public class CompatibleWebActivity extends LsBaseActivity
{
	@BindView(id = R.id.cwv_content)
	private LsCompatibleWebView			mCwvContent;
	/**
	 * Base address loaded by loadPageOrShowError. reloadUrl overwrites it, so a reload_type 1
	 * reload makes the last finished page the new base.
	 */
	private String						url;									// 当前页面的链接
	/**
	 * The last http page reported finished. onPageFinished skips every finish event for this same
	 * address, so reloading it does not rerun detail parsing.
	 */
	private String						loadedUrl;								// 需要用到的已加载链接
	private ActivityBridge				bridge;									// js通道
	private LsCommonTitleBuilder		titleBuilder;							// 标题构建者
	@BindView(id = R.id.error_layout, click = true)
	private EmptyLayout					mEmptyLayout;
	/**
	 * JS function name saved by onHandleActionOpenCommentPublish and called from onActivityResult
	 * when request 9010 returns a "result" extra.
	 */
	String								pendingCallback;
	private String						pageTitle;								//页面title
	/**
	 * Cleared by onHandleActionSetBackEnabled; while false, both the title-bar back button and the
	 * hardware back key do nothing.
	 */
	private boolean						backEnabled	= true;						// 返回键是否可用
	/**
	 * Non-null only after the page called setRightButton; it makes the right text button call the
	 * page's "callback" instead of opening the share sheet.
	 */
	private Map<String, String>			rightButtonParams;					//右上角按钮功能
	LsCompatibleWebView.EventListener	webViewListener;

	{
		webViewListener = new LsCompatibleWebView.EventListener() {
			// Last error code from onReceivedError; onPageFinished reads it to decide whether the
			// empty layout is hidden.
			int	errorCode	= 0;

			@Override
			public boolean shouldOverrideUrl(WebView view, String url)
			{
				boolean handled;
				// An empty URL is reported as handled, so the WebView loads nothing.
				if (TextUtils.isEmpty(url))
				{
					handled = true;
				} else
				{
					handled = handleUri(Uri.parse(url));
				}
				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Skipped when the same address finishes again, for example after the coupon
				// reload below.
				if (!url.equals(loadedUrl))
				{
					if (url.startsWith("http"))
					{
						// The address is stored before the coupon branch calls reload, so the
						// second finish of that page matches loadedUrl and does not reload again.
						loadedUrl = url;
						if (url.contains("action.app") && url.contains("detail"))
						{
							// The id is the text after the last slash, so ".../detail/42" gives
							// detailId 42.
							detailId = StringUtils.toInt((Object) url.substring(url.lastIndexOf("/") + 1));
							detailType = "action";
						} else if (url.contains("coupon.app") && url.contains("detail"))
						{
							view.reload();
							detailId = StringUtils.toInt((Object) url.substring(url.lastIndexOf("/") + 1));
							detailType = "coupon";
						} else
						{
							detailId = -1;
							detailType = "";
						}
					}

					// A load that reported an error keeps the current layout and resets the code
					// for the next page; an error-free load calls showErrorView, which sets
					// HIDE_LAYOUT.
					if (errorCode != 0)
						errorCode = 0;
					else
						showErrorView();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				this.errorCode = errorCode;
			}

		};
	}

	@Override
	protected int getLayoutId()
	{

		return R.layout.activity_compatible_web;
	}

	public final static int	REQUEST_CODE_BASE			= 1284;
	/**
	 * Login request codes: 1285 reloads the base url and 1286 reloads loadedUrl, as handled in
	 * onActivityResult.
	 */
	public final static int	REQUEST_CODE_RELOAD_PAGE	= REQUEST_CODE_BASE + 1;
	public final static int	REQUEST_CODE_RELOAD_CURRENT_URL	= REQUEST_CODE_BASE + 2;
	private int				detailId;
	private String			detailType;

	@Override
	public void initData()
	{
		// Reads the target address passed by the launcher under EXTRA_URL; loadPageOrShowError
		// loads this value.
		url = getIntent().getStringExtra(EXTRA_URL);
		super.initData();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initWidget()
	{
		super.initWidget();
		// 标题导航栏
		titleBuilder = createTitleBuilder();
		titleBuilder.getRootView().setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.color_1));
		titleBuilder.getLeftTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		titleBuilder.getTitleView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		titleBuilder.getRightTextView().setTextColor(AppContext.getInstance().getResources().getColor(R.color.white));
		titleBuilder.setLeftIcon(R.mipmap.action_bar_back);
		titleBuilder.setRightIcon(R.mipmap.icon_more2);
		titleBuilder.setLeftClickListener(this);
		titleBuilder.setRightClickListener(this);
		mCwvContent.setEventListener(webViewListener);
		mCwvContent.getSettings().setUseWideViewPort(true);
		mCwvContent.getSettings().setLoadWithOverviewMode(true);
		mCwvContent.getSettings().setAppCacheEnabled(true);
		mCwvContent.getSettings().setAppCacheEnabled(true);
		mCwvContent.getSettings().setUseWideViewPort(true);
		// 增加webview和js的桥接通道
		mCwvContent.addJavascriptInterface(bridge = new ActivityBridge(), "ActivityBridge");
		WebChromeClient mWebChromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				// The document title also fills the title bar, unless the page later sets its own
				// through setTitleText.
				pageTitle = title;
				titleBuilder.setTitle(title);
			}
		};
		mCwvContent.setWebChromeClient(mWebChromeClient);
		titleBuilder.setRightClickListener(this);
		titleBuilder.setLeftClickListener(this);
		loadPageOrShowError();
	}

	// 点击重新加载时可能突然断网了
	private void loadPageOrShowError()
	{

		// Offline, the network-error layout is shown and clicking it reruns this check, so retries
		// continue until a connection exists.
		if (!SystemTool.checkNet(this))
		{
			mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
			mEmptyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{

					loadPageOrShowError();
				}
			});
		}
		else
			mCwvContent.loadUrl(url);
	}

	/**
	 * 创建标题生成器实例
	 * 
	 * @return 标题生成器实例
	 */
	protected LsCommonTitleBuilder createTitleBuilder()
	{
		return new LsCommonTitleBuilder(this).setLeftIcon(R.mipmap.icon_back).setLeftText("返回").setLeftClickListener(this);
	}

	@Override
	public void widgetClick(View v)
	{
		// The right text button, the back controls and the right share icon are told apart by view
		// id; super.widgetClick still runs for every click.
		if (v.getId() == titleBuilder.getRightTextId())
			onRightButtonClick();
		else if (v.getId() == titleBuilder.getLeftIconId() || v.getId() == titleBuilder.getLeftTextId())
		{
			if (backEnabled)
				onBackPressed();
		} else if (v.getId() == titleBuilder.getRightIconId())
		{
			// Sharing needs both an address and a page title, because the share data is built from
			// them.
			if (StringUtils.isEmpty(url) || StringUtils.isEmpty(mCwvContent.getTitle()))
				return;
			showShareDialog();
		}
		super.widgetClick(v);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key is always consumed: it steps back in WebView history, else closes the
			// screen, and does nothing while back is disabled.
			if (backEnabled && mCwvContent.canGoBack())
			{
				mCwvContent.goBack();
			} else if (backEnabled)
			{
				finish();
			}

			result = true;
		} else
		{
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	private void onRightButtonClick()
	{
		if (rightButtonParams != null)
		{
			// The page's callback receives {"text": current label}. A JSONException only skips the
			// field, and the callback still runs with the empty object.
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("text", titleBuilder.getRightTextView().getText().toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			callJsCallback(rightButtonParams.get("callback"), obj.toString());
			return;
		}
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(mCwvContent.getTitle()))
			return;
		showShareDialog();
	}

	// 显示分享dialog
	private void showShareDialog()
	{
		ShareBean mShareBean = new ShareBean();
		mShareBean.setTitle(mCwvContent.getTitle());
		mShareBean.setSummary(mCwvContent.getTitle());
		mShareBean.setLink(url);

		// The WeChat share type follows substrings of the base address: coupon, then huodong (sent
		// as action), else webview.
		if (url.contains("coupon"))
			mShareBean.setWechatParams("0", "coupon");
		else if (url.contains("huodong"))
			mShareBean.setWechatParams("0", "action");
		else
			mShareBean.setWechatParams("0", "webview");

		new ActionSheetShareDialog(this, this).setRefreshListener(new ActionSheetShareDialog.OnRefreshLinstener() {

			@Override
			public void onRefresh()
			{
				mCwvContent.reload();

			}
		}).setFavoriteListener(new ActionSheetShareDialog.OnFavoriteLinstener() {

			@Override
			public void onFavoriteClick()
			{
				// An already favorited page goes through saveFavorite and shows the removal
				// message; otherwise addFavorite shows the added message.
				if (FavoriteManager.isFavorited(getFavBean()))
				{
					FavoriteManager.saveFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {

						@Override
						public void onSucceed()
						{
							showToast("取消收藏成功");
						}
					});
				} else
				{
					FavoriteManager.addFavorite(getFavBean(), new FavoriteManager.OnSucceedHandler() {

						@Override
						public void onSucceed()
						{
							showToast("收藏成功");
						}
					});
				}
			}

			@Override
			public FavBean getFavBean()
			{
				// A fresh FavBean with id 0 is built from the current title and base address on
				// each call, so both lookups see the same values.
				return new FavBean(0, mCwvContent.getTitle().toString(), url, "webview");
			}
		}).setShareBean(mShareBean).createSheet().show();
	}

	private boolean handleUri(Uri uri)
	{
		if (uri != null)
		{
			// Every branch, and every unknown scheme, ends in return true, so the WebView itself
			// never loads a URL; loads happen only through the explicit loadUrl calls.
			if ("lsapp-action".equals(uri.getScheme()))
			{
				String[] result = LinkUtils.splitPathAndQuery(uri.toString());
				bridge.bridgeCall(result[0] + "?" + result[1]);
			} else if ("lsapp-event".equals(uri.getScheme()))
			{
				LinkUtils.splitPathAndQuery(uri.toString());
			} else if ("javascript".equals(uri.getScheme()))
			{
				mCwvContent.loadUrl(uri.toString());
			} else if ("intent".equals(uri.getScheme()))
			{
				try
				{
					// Clearing the component and the selector makes Android resolve the parsed
					// intent only through intent filters of browsable activities, not an
					// explicitly named component. Parse or launch failures are only printed.
					Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						intent.setSelector(null);
					startActivity(intent);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else if (getString(R.string.appSchema).equals(uri.getScheme()) && "cn.dordator.news".equals(uri.getHost()))
			{
				LinkUtils.openLink(this, uri.toString());
			} else if (getString(R.string.appSchema).equals(uri.getScheme()) && "cn.dordator.lbs".equals(uri.getHost()))
			{
				// links of this host are ignored
			} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || "ftp".equals(uri.getScheme()))
			{
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// http or https links on the fixed domain or its subdomains stay in this WebView;
				// other http, https and ftp links go to an external ACTION_VIEW handler.
				if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
						&& (uri.getHost().equals("365jia.cn") || uri.getHost().endsWith(".365jia.cn")))
				{
					mCwvContent.loadUrl(uri.toString());
					return true;
				} else
				{
					startActivity(it);
				}
			}
		}

		// Stop opening other URL schemes.
		return true;
	}

	/**
	 * 调用JS回调
	 * 
	 * @param cb
	 *            函数名
	 * @param result
	 *            参数字符串
	 */
	public void callJsCallback(String cb, String result)
	{
		if (TextUtils.isEmpty(result))
		{
			result = "";
		}

		if (TextUtils.isEmpty(cb))
		{
			return;
		}

		// The call runs only if the function is defined. For example, cb "f" with result "{}"
		// becomes ((typeof(f)!='undefined'||0)&&f({})). A null result leaves an empty argument
		// list.
		evaluateJs("((typeof(" + cb + ")!='undefined'||0)&&" + cb + "(" + result + "))", false);
	}

	public String evaluateJs(String js, boolean needRet)
	{
		String result = null;

		if (needRet)
		{
			// The expression's value is handed to saveBridgeRet. The thread then waits 200 ms and
			// takes whatever was saved, which is null if the JS has not answered yet.
			mCwvContent.loadUrl("javascript:ActivityBridge.saveBridgeRet(" + js + ")");
			try
			{
				Thread.sleep(200);
			} catch (InterruptedException e)
			{
			}
			result = bridge.takeResult();
		} else
		{
			mCwvContent.loadUrl("javascript:" + js);
		}

		return result;
	}

	// js通道对象
	class ActivityBridge
	{
		private String			result;
		private ReentrantLock	resultLock	= new ReentrantLock(true);

		@JavascriptInterface
		public void saveBridgeRet(String ret)
		{
			try
			{
				// Waits up to 500 ms for the lock before storing the value; an interrupt stores it
				// without the lock.
				if (resultLock.tryLock(500, TimeUnit.MILLISECONDS))
					result = ret;
			} catch (InterruptedException e)
			{
				result = ret;
			}
		}

		public String takeResult()
		{
			// Returns the saved value, clears it so the next call starts empty, and releases every
			// hold the calling thread has on the lock.
			String ret = result;
			result = null;
			while (resultLock.getHoldCount() > 0)
				resultLock.unlock();
			return ret;
		}

		@JavascriptInterface
		public void bridgeCall(String action)
		{
			if (TextUtils.isEmpty(action))
			{
				action = "";
			}
			String actName = action;
			String queryName = "";
			// Splits at the first '?'. For example, "share?title=a" gives the action "share" and
			// the query "title=a", while "share?" leaves the query empty.
			int s = action.indexOf('?');

			if (s >= 0)
			{
				actName = action.substring(0, s);
				if (s + 1 < action.length())
				{
					queryName = action.substring(s + 1);
				}
			}

			if (!TextUtils.isEmpty(actName))
			{
				// The handler name is "onHandleAction" followed by the camel-cased action, so a
				// new JS action needs a public method of that name that takes one Map.
				final String methodName = "onHandleAction" + Utils.toCamelCase(actName, true);
				final Map<String, String> bridgeParams = LinkUtils.parseQueryStringDecoded(queryName, true);
				// 在UI线程里面执行
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						Utils.invokeMethod(CompatibleWebActivity.this.getClass(), CompatibleWebActivity.this, methodName, new Class[] { Map.class },
								new Object[] { bridgeParams });
					}
				});
			}
		}

	}

	public void onHandleActionSetTitle(Map<String, String> parms)
	{
		// Despite the action name, this shows the wait dialog with the given text; closeWindow
		// dismisses it.
		showWaitDialog(parms.get("text"));
	}

	public void onHandleActionCloseWindow(Map<String, String> parms)
	{
		dismissWaitDialog();
	}

	/**
	 * 设置标题
	 */
	public void onHandleActionSetTitleText(Map<String, String> parms)
	{
		pageTitle = parms.get("text");
		titleBuilder.setTitle(parms.get("text"));
	}

	/**
	 * 空操作
	 */
	public void onHandleActionNoop(Map<String, String> parms)
	{
	}

	/**
	 * 登录
	 */
	public void onHandleActionLogin(Map<String, String> parms)
	{
		String status = parms.get("need_refresh");
		// A missing need_refresh counts as "2". Values 1 and 2 pick the reload request codes, 0
		// uses request code 0 (no reload), and any other value behaves like 2.
		if (TextUtils.isEmpty(status))
			status = "2";
		/**
		 * status = 0; 不刷新
		 * status = 1; 刷新当前页面(loadedUrl)
		 * status = 2; 重新加载页面 （url）
		 */
		if ("0".equals(status))
			LsSimpleBackActivity.startActivityForResult(this, null, SimpleBackPage.USER_LOGIN, 0);
		else if ("1".equals(status))
			LsSimpleBackActivity.startActivityForResult(this, null, SimpleBackPage.USER_LOGIN, REQUEST_CODE_RELOAD_CURRENT_URL);
		else if ("2".equals(status))
			LsSimpleBackActivity.startActivityForResult(this, null, SimpleBackPage.USER_LOGIN, REQUEST_CODE_RELOAD_PAGE);
		else
			LsSimpleBackActivity.startActivityForResult(this, null, SimpleBackPage.USER_LOGIN, REQUEST_CODE_RELOAD_PAGE);
	}

	/**
	 * 隐藏标题栏
	 */
	public void onHandleActionHideTitleBar(Map<String, String> parms)
	{
		titleBuilder.getRootView().setVisibility(View.GONE);
	}

	/**
	 * 显示标题栏
	 */
	public void onHandleActionShowTitleBar(Map<String, String> parms)
	{
		titleBuilder.getRootView().setVisibility(View.VISIBLE);
	}

	public void onHandleActionEmptyAction(Map<String, String> parms)
	{
	}

	/**
	 * 分享
	 */
	public void onHandleActionShare(Map<String, String> parms)
	{
		ShareBean mShareBean = new ShareBean();
		mShareBean.setPic(parms.get("image"));
		mShareBean.setTitle(parms.get("title"));
		mShareBean.setLink(parms.get("url"));
		mShareBean.setSummary(parms.get("text"));
		mShareBean.setWechatParams(parms.get("clazz_id"), parms.get("clazz"));
		new ActionSheetShareDialog(this, this).setShareBean(mShareBean).createSheet().show();
	}

	/**
	 * 设置返回键是否可用，默认为可用
	 */
	public void onHandleActionSetBackEnabled(Map<String, String> parms)
	{
		String enableString = parms.get("enable");
		// Only the exact string "1" enables back; a missing or other value disables it.
		backEnabled = "1".equals(enableString) ? true : false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A login result takes priority; otherwise request 9010 with a "result" extra passes that
		// text, quoted as a JS string literal, to pendingCallback.
		if (resultCode == UserCenterFragment.loginResultCode)
		{
			if (requestCode == REQUEST_CODE_RELOAD_PAGE)
			{
				loadPageOrShowError();
			} else if (requestCode == REQUEST_CODE_RELOAD_CURRENT_URL)
			{
				mCwvContent.loadUrl(loadedUrl);
			}
		} else if (requestCode == 9010 && !StringUtils.isEmpty(pendingCallback) && data != null)
		{
			if (data.hasExtra("result"))
			{
				callJsCallback(pendingCallback, JSONObject.quote(data.getStringExtra("result")));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void onHandleActionShowErrorView(Map<String, String> parms)
	{
		// The showErrorView action puts the layout into its loading state, and hideErrorView hides
		// it through showErrorView.
		showLoadingView();
	}

	public void onHandleActionHideErrorView(Map<String, String> parms)
	{
		showErrorView();
	}

	private void showLoadingView()
	{
		mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);

	}

	private void showErrorView()
	{
		mEmptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);

	}

	/*
	 * 重新刷新页面
	 */

	public void onHandleActionReloadPage(Map<String, String> parms)
	{
		String reType = parms.get("reload_type");
		// A missing reload_type counts as "0", which does nothing. For 1 and 2 the reload runs
		// after a 500 ms delay on the WebView's queue.
		if (TextUtils.isEmpty(reType))
			reType = "0";
		/**
		 * reType = 0; 不刷新 reType = 1; 刷新当前页面(loadedUrl) reType = 2; 重新加载页面 （url）
		 */
		if ("1".equals(reType))
		{
			mCwvContent.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					reloadUrl(loadedUrl);
				}
			}, 500);

		} else if ("2".equals(reType))
		{
			mCwvContent.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					reloadUrl(url);
				}
			}, 500);
		}
	}

	private void reloadUrl(String reUrl)
	{
		if (!TextUtils.isEmpty(reUrl))
		{
			showLoadingView();
			url = reUrl;
			// When the target equals the finished page it is reloaded in place; any other address
			// is loaded fresh.
			if (reUrl.equals(loadedUrl))
			{
				mCwvContent.reload();
			} else
				mCwvContent.loadUrl(reUrl);
		}
	}

	public void onHandleActionShowDialog(Map<String, String> parms)
	{
		final String cancelAction;
		final String okAction;
		final String midAction;
		String cancelText;
		String okText;
		String midText;

		// Clears any custom view left on the builder returned by getInstance before it is
		// configured again.
		NiftyDialogBuilder.getInstance(this).clearCustomView();
		if (!TextUtils.isEmpty(parms.get("params")))
		{
			// The "params" value is itself a query string holding the button labels and the action
			// URLs, decoded a second time here.
			Map<String, String> srcmap = LinkUtils.parseQueryStringDecoded(parms.get("params"), true);
			okText = srcmap.get("ok_text");
			okAction = srcmap.get("ok_url");
			cancelText = srcmap.get("cancel_text");
			cancelAction = srcmap.get("cancel_url");
			midText = srcmap.get("mid_text");
			midAction = srcmap.get("mid_url");
		} else
		{
			// Without params all labels are empty, so the checks below hide every button and only
			// the title and text show.
			okText = cancelText = midText = midAction = cancelAction = okAction = "";
		}

		NiftyDialogBuilder.showTwoButtonDialog(this, parms.get("text"), cancelText, new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!StringUtils.isEmpty(cancelAction))
					handleUri(Uri.parse(cancelAction));
			}
		}, okText, new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!StringUtils.isEmpty(okAction))
					handleUri(Uri.parse(okAction));
			}
		}).setTitleText(parms.get("title"));

		if (StringUtils.isEmpty(cancelText))
			NiftyDialogBuilder.getInstance(this).hideButton1();
		if (StringUtils.isEmpty(okText))
			NiftyDialogBuilder.getInstance(this).hideButton2();
		if (!StringUtils.isEmpty(midText))
		{
			NiftyDialogBuilder.getInstance(this).setButton3BackgroundResource(R.drawable.border_solid_grey).setButton3Click(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// The middle button runs its action URL through handleUri and dismisses the
					// dialog only when an action is set; otherwise the click does nothing.
					if (!StringUtils.isEmpty(midAction))
					{
						handleUri(Uri.parse(midAction));
						NiftyDialogBuilder.getInstance(CompatibleWebActivity.this).dismiss();
					}
				}
			}).setButton3BackgroundResource(R.drawable.border_hollow_red).setButton1TextColor("#be5301").setButton3Text(midText);
		} else
		{
			NiftyDialogBuilder.getInstance(this).hideButton3();
		}
	}

	public void onHandleActionShowToast(Map<String, String> parms)
	{
		showToast(parms.get("text"));
	}

	public void onHandleActionGetUserInfo(Map<String, String> parms)
	{
		String callback = parms.get("callback");

		JSONObject jsonObject = new JSONObject();
		try
		{
			// The payload has a nickname key that repeats the username value;
			// onHandleActionGetUserProfile sends the same object.
			jsonObject.put("is_login", UserManager.isLoggedIn());
			jsonObject.put("uid", UserManager.getUserId());
			jsonObject.put("realname", UserManager.getRealName());
			jsonObject.put("mobile", UserManager.getMobile());
			jsonObject.put("username", UserManager.getUserName());
			jsonObject.put("nickname", UserManager.getUserName());
			jsonObject.put("avatar", UserManager.getAvatarUrl());
			jsonObject.put("address", UserManager.getAddress());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(callback))
			callJsCallback(callback, jsonObject.toString());
	}

	public void onHandleActionGetUserProfile(Map<String, String> parms)
	{
		String callback = parms.get("callback");

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("is_login", UserManager.isLoggedIn());
			jsonObject.put("uid", UserManager.getUserId());
			jsonObject.put("realname", UserManager.getRealName());
			jsonObject.put("mobile", UserManager.getMobile());
			jsonObject.put("username", UserManager.getUserName());
			jsonObject.put("nickname", UserManager.getUserName());
			jsonObject.put("avatar", UserManager.getAvatarUrl());
			jsonObject.put("address", UserManager.getAddress());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(callback))
			callJsCallback(callback, jsonObject.toString());
	}

	public void onHandleActionGetLocationCity(Map<String, String> parms)
	{
		String callback = parms.get("callback");
		if (!TextUtils.isEmpty(callback))
			callJsCallback(callback, JSONObject.quote(PreferenceHelper.readString(AppContext.getInstance(), "location", "news_city")));

	}

	public void onHandleActionOpenCommentPublish(Map<String, String> parms)
	{
		// The callback is kept until onActivityResult sees request 9010 come back.
		pendingCallback = parms.get("callback");

		Map<String, Object> publishdata = new HashMap<String, Object>();
		publishdata.put("bundle_key_type", SubmitDataFactory.SubmitDataType.TYPE_COMPATIBLE);
		LsSimpleBackActivity.startActivityForResult(CompatibleWebActivity.this, publishdata, SimpleBackPage.COMMON_COMMENT_PUB_NO_IMAGE,
				9010);
	}

	public final static String	EXTRA_URL	= "bundle_key_url";

	public void onHandleActionSetRightButton(Map<String, String> parms)
	{
		String rightText = parms.get("text");
		titleBuilder.setRightText(rightText);
		titleBuilder.setRightClickListener(this);
		titleBuilder.getRightIconView().setVisibility(View.GONE);
		// Storing the params makes right-text clicks call this page's callback instead of opening
		// the share sheet.
		rightButtonParams = parms;
	}

	public void onHandleActionClearRightButton(Map<String, String> parms)
	{
		titleBuilder.getRightIconView().setVisibility(View.GONE);
		titleBuilder.getRightTextView().setVisibility(View.GONE);
		titleBuilder.setRightClickListener(null);
		rightButtonParams = null;
		String refresh = parms.get("refresh");
		// With refresh set to "1", the right icon and its click listener are restored, so the
		// share sheet is reachable again.
		if ("1".equals(refresh))
		{
			try
			{
				titleBuilder.getRightIconView().setVisibility(View.VISIBLE);
				titleBuilder.setRightClickListener(this);
			} catch (Exception e)
			{
			}
		}
	}

	public void onHandleActionCloseActivity(Map<String, String> parms)
	{
		finish();
	}

}
