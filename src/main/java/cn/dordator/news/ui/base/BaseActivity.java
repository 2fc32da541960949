/*
 * Base activity for screens: it themes them, wires up the action bar and reads their intent
 * extras. Before inflation it installs a LayoutInflater factory that records each view whose XML
 * attributes reference AppTheme attributes; onApplyThemeResource then re-applies those attributes
 * from the new theme, so a switch such as night mode restyles views that already exist. onCreate
 * resolves the title, sets up a double-tap on the action bar that scrolls to the top, and
 * registers a login broadcast receiver that runAfterLogin depends on. The extra getters return
 * safe defaults, and some also finish the activity on a missing or mistyped extra.
 */
package cn.dordator.news.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.R;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.widget.GJTabBar;

import com.handmark.pulltorefresh.PullToRefreshListView;

import greendroid.app.GDActivity;
import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class BaseActivity extends GDActivity {

	/**
	 * Built in onCreate around HandlerCallback, so messages reach onHandleMessage only while the
	 * activity is alive and not finishing.
	 */
	protected Handler handler;
	protected String title;
	public com.androidquery.AQuery aq;
	private ActionBar.OnActionBarListener actionBarListener;
	/**
	 * Created before super.onCreate so that it sees every view this activity inflates; cleared in
	 * onDestroy.
	 */
	protected LayoutInflaterFactory skinFactory;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// When this setTheme call runs, skinFactory is still null, so onApplyThemeResource skips
		// the skin re-apply for it.
		if (AppContext.isNightMode()) {// 设置应用程序的主题
			setTheme(R.style.AppTheme_Night);
		}
		skinFactory = new LayoutInflaterFactory();
		// The factory must be in place before any layout is inflated; views inflated earlier are
		// never recorded and so ignore theme switches.
		LayoutInflater.from(BaseActivity.this).setFactory(skinFactory);// 该语句最好在super
																		// onCreate方法之前
		super.onCreate(savedInstanceState);
		handler = new Handler(new HandlerCallback(this));
		// Title priority: the "title" string extra, then the "_title" query parameter of the
		// intent data URI, then getDefaultTitle(), which is "" unless a subclass overrides it.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
			title = getIntent().getStringExtra("title");
		} else if (getIntent().getData() != null
				&& !TextUtils.isEmpty(getIntent().getData().getQueryParameter(
						"_title"))) {
			title = getIntent().getData().getQueryParameter("_title");
		} else {
			title = getDefaultTitle();
		}
		this.setTitle(title);
		aq = Q.createQuery(this);
		// Only Normal action bars get their home button icon replaced here.
		if (getActionBarType() == ActionBar.Type.Normal) {
			if (AppManager.getInstance().getActivityCount() > Integer.MAX_VALUE) {
				setHomeDrawable(R.drawable.gd_action_bar_home);
			} else {
				setHomeDrawable(R.drawable.action_bar_back);
			}
		}
		// Applies the current mode once at creation; later theme changes reach applyNightMode
		// through onApplyThemeResource.
		applyNightMode(AppContext.isNightMode());
		// 双击标题栏时滚动到顶部
		getGDActionBar().setOnClickListener(new View.OnClickListener() {
			// Per-listener state: 0 or the time of the last unpaired click.
			private long lastClickTime;

			@Override
			public void onClick(View v) {
				// A first click stores the current time; a second click within 300 ms resets it to
				// 0 and scrolls getScrollableView() to the top. Example: clicks at t and t+200
				// scroll, but clicks at t and t+400 only restart the timer.
				if (DateUtils.millisSince(lastClickTime) <= 300) {
					lastClickTime = 0;
					final View sv = getScrollableView();
					if (sv != null) {
						// PullToRefreshListView is checked before ListView, and the selection is
						// set on its inner refreshable list. Each scroll is posted so it runs on
						// the view's queue.
						if (sv instanceof PullToRefreshListView) {
								((PullToRefreshListView) sv)
										.post(new Runnable() {
											public void run() {
												((ListView) (((PullToRefreshListView) sv)
														.getRefreshableView()))
														.setSelection(0);
											}
										});
							} else if (sv instanceof ListView) {
								((ListView) sv).post(new Runnable() {
									public void run() {
										((ListView) sv).setSelection(0);
									}
								});
							} else if (sv instanceof WebView) {
								((WebView) sv).post(new Runnable() {
									public void run() {
										((WebView) sv).scrollTo(0, 0);
									}
								});
							} else if (sv instanceof ScrollView) {
								((ScrollView) sv).post(new Runnable() {
									public void run() {
										((ScrollView) sv).scrollTo(0, 0);
									}
								});
							}
						}
					} else {
						lastClickTime = DateUtils.currentMillis();
					}
				}
		});
		// The receiver is removed in onDestroy; it reacts only to event code 257.
		Q.registerReceiver(this, 257, "login_success", loginReceiver);
	}

	public void postDelayed(Runnable runnable, long delay) {
		// Runs even after the activity finishes: a posted Runnable is dispatched directly and
		// never passes through HandlerCallback's finishing check.
		handler.postDelayed(runnable, delay);
	}

	/**
	 * delay 毫秒后在主线程调用 target 上无参数的方法 method（按名字在 target 的类上查找）。
	 */
	public void postDelayed(final Object target, final String method, long delay) {
		handler.postDelayed(new Runnable() {
			public void run() {
				// The method is looked up by name on target's runtime class with an empty
				// parameter list, so only no-argument methods can be called.
				Q.invokeMethod(target.getClass(), target, method, new Class[0], new Object[0]);
			}
		}, delay);
	}

	public Future submitTask(Runnable task) {
		// Runs on the shared executor of AppContext, off the main thread; the Future allows the
		// caller to cancel the task.
		return AppContext.getInstance().getExecutorService().submit(task);
	}

	/**
	 * Only one pending callback is held: a second runAfterLogin before login finishes replaces the
	 * first. It is cleared after each login broadcast.
	 */
	private Utils.VoidCallback loginCallback;

	public void runAfterLogin(final Utils.VoidCallback callback) {
		runAfterLogin(callback, false);
	}

	public void runAfterLogin(final Utils.VoidCallback callback, boolean hideAlert) {
		// When logged out, the callback waits for the login broadcast instead of running now;
		// "quietly" passes hideAlert on to LoginActivity.
		if (!AppContext.isLogin()) {
			loginCallback = callback;
			Intent intent = new Intent();
			intent.putExtra("quietly", hideAlert);
			Q.startActivity(getContext(), intent, ".features.profile.LoginActivity");
		} else {
			callback.invoke();
		}
	}

	private static class HandlerCallback implements Handler.Callback {
		/**
		 * Weak so that queued messages do not keep a destroyed activity in memory.
		 */
		WeakReference<BaseActivity> activityRef;

		HandlerCallback(BaseActivity baseActivity) {
			activityRef = new WeakReference<BaseActivity>(baseActivity);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Handler销毁时可能没有销毁内部的Runnable,此时Activity已经finish了，但是此时Handler仍然会执行，所以需要判断下
			BaseActivity baseActivity = activityRef.get();
			if (baseActivity == null || baseActivity.isFinishing()){
				// Returning false lets the Handler fall back to its own handleMessage for the
				// message.
				return false;
			}
			baseActivity.onHandleMessage(msg);
			return true;
		}
	}

	protected HashMap<String, Object> getMapExtra() {
		HashMap<String, Object> map;
		String name = Map.class.getName();
		// A missing extra or one that is not a Map finishes the activity and returns an empty map,
		// so callers never get null.
		if (!hasExtra(name)) {
			this.finish();
			map = new HashMap<String, Object>();
		} else {
			Object extra = getIntent().getExtras().get(name);
			// 当extra不对时，则立即finish
			if (extra instanceof Map) {
				map = (HashMap) extra;
			} else {
				this.finish();
				map = new HashMap<String, Object>();
			}
		}

		return map;
	}

	protected String getStringExtraOrFinish(String name) {
		String stringExtra;

		if (!hasExtra(name)) {
			this.finish();
			stringExtra = "";
		} else {
			Object extra = getIntent().getExtras().get(name);
			// 当extra不对时，则立即finish
			if (extra instanceof String) {
				// Reached only when the extra is a String; otherwise the activity finishes and ""
				// is returned.
				stringExtra = String.valueOf(extra);
			} else {
				this.finish();
				stringExtra = "";
			}
		}

		return stringExtra;
	}
	
	protected String getStringExtraOrFinishDefault() {
		// Reads the extra keyed by the fully qualified name of String.
		return getStringExtraOrFinish(String.class.getName());
	}
	
	protected String getStringExtraOrEmptyDefault(){
		return getStringExtraOrEmpty(String.class.getName());
	}

	protected String getStringExtraOrEmpty(String name) {
		String stringExtra;
		// Same lookup as getStringExtraOrFinish but never finishes: missing or non-String values
		// give "".
		if (!hasExtra(name)) {
			stringExtra = "";
		} 
		else {
			Object extra = getIntent().getExtras().get(name);
			if (extra instanceof String) {
				stringExtra = String.valueOf(extra);
			} else {
				stringExtra = "";
			}
		}
		return stringExtra;
	}

	protected ArrayList<String> getStringArrayListExtra(String name) {
		ArrayList<String> list = new ArrayList<String>();
		if (hasExtra(name)) {
			List<String> remoteList = getIntent().getExtras().getStringArrayList(
					name);
			// A missing key or a null list yields a new empty list, never null.
			if(remoteList != null) {
				list = (ArrayList<String>) remoteList;
			}
		}
		return list;
	}

	protected boolean getBooleanExtra(String name) {
		if (!hasExtra(name))
			return false;
		else {
			Object extra = getIntent().getExtras().get(name);
			// A missing key gives false; any other value is converted by Utils.toBooleanSafe.
			return Utils.toBooleanSafe(extra);
		}
	}

	private boolean hasExtra(String name) {
		// Guards against a null intent and a null extras bundle before the key check.
		return (getIntent() != null && getIntent().getExtras() != null && getIntent()
				.getExtras().containsKey(name));
	}

	/**
	 * 处理通过handler发送的消息，子类按需覆盖
	 */
	public void onHandleMessage(Message msg) {
	}

	@Override
	protected void onDestroy() {
		// Drops the recorded skin items so that no theme pass runs over this activity's views.
		skinFactory.clearSkins();
		Q.unregisterReceiver(this, loginReceiver);
		super.onDestroy();
	}
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Subclasses return the view that the action bar double-tap should scroll; null turns the
	 * gesture off.
	 */
	protected View getScrollableView() {
		return null;
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without a data URI are ignored; the event code is read from the URI.
			if (intent != null && intent.getData() != null) {
				if (Q.getEventCode(intent.getData()) == 257) {
					if (loginCallback != null) {
						loginCallback.invoke();
					}
					loginCallback = null;
				}
			}
		}
	};
	private ActionBar.OnActionBarListener homeClickListener = new ActionBar.OnActionBarListener() {
		@Override
		public void onActionBarItemClicked(int v) {
			// Item ids other than -1 go to the listener the action bar had before onContentChanged
			// replaced it. For -1, the activity finishes unless onHandleActionBarHomeClick returns
			// true.
			if (AppManager.getInstance().getActivityCount() > Integer.MAX_VALUE
					|| v != -1) {
				if (actionBarListener != null) {
					actionBarListener.onActionBarItemClicked(v);
				}
			} else {
				if (!BaseActivity.this.onHandleActionBarHomeClick()) {
					BaseActivity.this.finish();
				}
			}
		}
	};

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// The existing private listener is read by reflection before being replaced, so clicks on
		// other items still reach it. This runs on each content change.
		actionBarListener = (ActionBar.OnActionBarListener) Q.getFieldValue(ActionBar.class,
				getGDActionBar(), "mOnActionBarListener");
		getGDActionBar().setOnActionBarListener(homeClickListener);
	}

	public void setHomeDrawable(int resId) {
		// The home button image is swapped, and the drawable is also stored in the private
		// mHomeDrawable field so the action bar keeps using the new one.
		ImageButton backimg = (ImageButton) Q.getFieldValue(ActionBar.class, 
				getGDActionBar(), "mHomeButton");

		ActionBarDrawable resourceDrawable = new ActionBarDrawable(getContext(), resId);
		backimg.setImageDrawable(resourceDrawable);

		Q.setFieldValue(ActionBar.class, getGDActionBar(), "mHomeDrawable",
				resourceDrawable);
	}

	public ActionBarItem addActionBarItem(
			int resourceID) {
		// The string resource is resolved to a drawable name, not to display text.
		return addActionBarItem(getContext().getResources().getString(resourceID));
	}

	public ActionBarItem addActionBarItem(
			String resourceID) {
		return addActionBarItem(resourceID, 0);
	}

	/**
	 * 
	 * @param resourceID 图标资源名
	 * @param itemId 加入titlebar时item的id
	 * @return
	 */
	public ActionBarItem addActionBarItem(
			String resourceID, int itemId) {
		// resourceID is a drawable name resolved through UIHelper.getDrawableId; the same string
		// becomes the item's content description.
		ActionBarItem item = getGDActionBar().newActionBarItem(NormalActionBarItem.class)
				.setDrawable(createResourceDrawable(resourceID)).setContentDescription(
				resourceID);
		addActionBarItem(item, itemId);
		return item;
	}
	public void setItemTitle(ActionBarItem item,String title){
		item.setDrawable(createResourceDrawable(title)).setContentDescription(title);
	}
	public void setItemTitle(ActionBarItem item,int textResourceId){
		setItemTitle(item, getResources().getString(textResourceId));
	}
	private ActionBarDrawable createResourceDrawable(String resId) {
		return new ActionBarDrawable(getContext(),UIHelper.getDrawableId(getContext(),resId));
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * 处理titlebar返回事件
	 */
	public boolean onHandleActionBarHomeClick() {
		return false;
	}

	/**
	 * 如果activity中获取不到title，则使用此默认值
	 * 
	 */
	public String getDefaultTitle() {
		return "";
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Null during the first setTheme in onCreate, before the factory exists.
		if (skinFactory != null) {
			skinFactory.applyTheme(theme);
		}
		// The first application comes from creation; later ones are theme switches, and night mode
		// is detected by comparing resid with AppTheme_Night.
		if (!first) {// 只有不是第一次设置资源文件时才初始化
			applyNightMode(resid == R.style.AppTheme_Night);
		}
	}

	/**
	 * 如果需要自己处理夜间模式，则进行覆盖此方法
	 * 
	 * 参数为夜间模式的开关状态
	 */
	public void applyNightMode(boolean isNight) {

	}
	
	public static class SkinItem {
		String attributeName;
		WeakReference<View> viewRef;
		/**
		 * Holds the index of the attribute within R.styleable.AppTheme, not a resource id; it
		 * indexes the TypedArray in applyTheme.
		 */
		int attributeResId;

	}

    static class LayoutInflaterFactory implements LayoutInflater.Factory {  
        /**
         * Shared between onCreateView, which appends, and applyTheme, which reads and prunes.
         */
        List<SkinItem> skinItems = new LinkedList<SkinItem>();
        public void clearSkins() {
        	skinItems.clear();
        }
        /**
         * 应用新主题，改变所有已经加入的view的资源值
         * @param newTheme
         */
        public void applyTheme(Resources.Theme newTheme) {
        	// Resolves all AppTheme attributes against the new theme at once; each item reads its
        	// entry by stored index.
        	TypedArray ta = newTheme.obtainStyledAttributes(R.styleable.AppTheme);
        	List<SkinItem> reuseList = new LinkedList<SkinItem>();
        	for(SkinItem item : skinItems){
        		View temp = item.viewRef.get();
        		// Views that were garbage-collected are gathered and removed after the loop,
        		// because removing inside the for-each would break the iteration.
        		if(temp == null){
        			reuseList.add(item);
        			continue;
        		}else{
        			try {
        				// A textColor entry assumes a TextView; a wrong type is caught below and
        				// only that item is skipped.
        				if (item.attributeName.equals("textColor"))
        					((TextView) temp).setTextColor(ta
        							.getColorStateList(item.attributeResId));// temp是TextView或其子类，减少了if语句
        				else if (item.attributeName.equals("background")) {
        					temp.setBackgroundDrawable(ta
        							.getDrawable(item.attributeResId));
        				} else if (item.attributeName.equals("cacheColorHint")) {
        					if (temp instanceof ListView) {
		        					ListView listView = (ListView) temp;

        						try {
		        						listView.setCacheColorHint(ta.getColor(item.attributeResId, 0));
		        					} catch (Exception e) {
		        						// If setting the hint fails, the adapter is reset and the
		        						// hint tried again; if that also fails, the hint falls
		        						// back to 0.
		        						listView.setAdapter(listView.getAdapter());
		        						try {
		        							listView.setCacheColorHint(ta.getColor(
		        									item.attributeResId, 0));
		        						} catch (Exception e1) {
		        							listView.setCacheColorHint(0);
		        						}
		        					}
		        				}
	        				} else if (item.attributeName.equals("divider")) {
	        					if (temp instanceof GJTabBar) {
	        						GJTabBar tabBar = (GJTabBar) temp;
	        						tabBar.setDividerDrawable(ta.getResourceId(
	        								item.attributeResId, 0));
	        					}
	        				}

	        			} catch (Exception e) {
	        				// Each item has its own try, so one failure does not stop the others
	        				// from being restyled.
	        				e.printStackTrace();
	        			}
        			}
        		}
        	skinItems.removeAll(reuseList);
        	// The TypedArray is recycled only after every item has read from it.
        	ta.recycle();
        }  
  
        /**
         * Static, so lookups for a short tag name are shared by all factories in the process.
         */
        private static HashMap<String,String> viewPackageCache = new HashMap<String,String>();
        @Override  
        public View onCreateView(String name, Context context, AttributeSet attrs) {  
            View itemView = null;  
            String prefix = null;
            // Names with a dot are full class names and keep a null prefix. Short names are tried
            // in android.view., android.widget. and android.webkit. in that order. Example:
            // "TextView" fails in android.view., is found in android.widget., and that prefix is
            // cached.
            if(name.lastIndexOf('.') == -1){
            	prefix = viewPackageCache.get(name);
            	if(TextUtils.isEmpty(prefix)){
	                try {  
	                	 Class.forName("android.view." + name);
		                    prefix ="android.view.";
	                }catch(ClassNotFoundException e){
		                try {  
		                	 Class.forName("android.widget." + name);
		                    prefix ="android.widget.";
		                }catch(ClassNotFoundException e2){  
		                     try {  
		                         Class.forName("android.webkit." + name);
		                         prefix ="android.webkit.";
		                     }catch(ClassNotFoundException e3){
		                     }
		                }  
	                }
	                // Only successful lookups are cached; an unresolved name is tried again on
	                // every inflation.
	                if (!TextUtils.isEmpty(prefix)) {
	                	viewPackageCache.put(name, prefix);
	                }
                }
            }  
  
		  
            try {  
					// If creation throws, the exception is caught and null is returned, and
					// LayoutInflater then creates the view itself, so that view is not recorded.
					itemView = LayoutInflater.from(context).createView(name, prefix,  // 调用内置view去加载View 
                           attrs);   
					// List views always get a cacheColorHint item tied to lsMainBackground, and
					// the hint is set at once, even without a theme attribute in the XML.
					if(itemView instanceof PullToRefreshListView){
						SkinItem skinItem = new SkinItem();
						skinItem.attributeName = "cacheColorHint";
						// Binary search gives the position of lsMainBackground within the AppTheme
						// styleable array, and that position is the index the TypedArray uses.
						skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
						skinItem.viewRef =  new WeakReference<View>(((PullToRefreshListView) itemView).getRefreshableView());
						
						((ListView)((PullToRefreshListView) itemView).getRefreshableView()).setCacheColorHint(AppContext.getThemeColor(context, R.attr.lsMainBackground));
	            		skinItems.add(skinItem);
					}else if(itemView instanceof ListView){
						SkinItem skinItem = new SkinItem();
						skinItem.attributeName = "cacheColorHint";
						skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
						skinItem.viewRef =  new WeakReference<View>(itemView);
						
						((ListView)itemView).setCacheColorHint(AppContext.getThemeColor(context, R.attr.lsMainBackground));
	            		skinItems.add(skinItem);
					}
                    int count = attrs.getAttributeCount();                 
                    for (int i = 0; i < count; i++) {  
                        String attributeName = attrs.getAttributeName(i); 
                        String attributeValue = attrs.getAttributeValue(i);

                        // Theme references in compiled layouts come through as "?" followed by a
                        // decimal attribute id; literal values and resource references are
                        // skipped.
                        if (!TextUtils.isEmpty(attributeValue) && attributeValue.startsWith("?")) {
                        		int attrId;
								try {
									// A non-numeric reference parses to 0, which the next check
									// skips.
									attrId = Integer.parseInt(attributeValue.substring(1));
								} catch (Exception e) {
									attrId = 0;
								}
                        		if(attrId > 0){ //属性不是在资源中定义,资源包含在AppTheme的扩展属性中 
                            		// Only attributes declared in AppTheme are recorded, since
                            		// applyTheme can resolve only those; at most one item is added
                            		// per XML attribute.
                            		for(int id : R.styleable.AppTheme){
                            			if(id == attrId){
                                		 SkinItem skinItem = new SkinItem();
                                		 skinItem.attributeName = attributeName;
                                		 skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, attrId);
                                		 skinItem.viewRef =  new WeakReference<View>(itemView);
                                		 skinItems.add(skinItem);
                                		 break;
                            			}
                            		}
                        		}
                        }
                    }  
                   
            } catch (Exception e) {  
            	e.printStackTrace();  
            }  
            return itemView;  
        }  
    }  

}
