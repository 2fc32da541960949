/*
 * Activity that hosts one fragment chosen by a SimpleBackPage id, under a title bar with a back
 * button. The static start methods pack a map of arguments and the page id into the intent.
 * initWidget reads the id back, and showPage creates the page's fragment by reflection, sets the
 * title and swaps the fragment into the container. The shown fragment is held weakly in
 * currentFragment. It gets first say on back presses and title taps, and on activity results when
 * its title is visible.
 */
package cn.dordator.news.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.dordator.news.R;
import cn.dordator.news.bean.Entity;
import cn.dordator.news.widget.LsCommonTitleBuilder;
import cn.dordator.news.widget.SimpleBackPage;

import com.umeng.socialize.UMShareAPI;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * 单Fragment页面使用的Activity
 */
public class LsSimpleBackActivity extends LsBaseActivity implements
		View.OnClickListener {

	private MyReserver finishReceiver;
	private static final String FLAG_TAG = "FLAG_TAG";
	public static final String KEY_PAGE = "BUNDLE_KEY_PAGE";
	public static final String KEY_ARGS = "BUNDLE_KEY_ARGS";
	/**
	 * Set by showPage to the fragment it has just added.
	 */
	protected WeakReference<Fragment> currentFragment;
	private LsCommonTitleBuilder titleBuilder;

	/**
	 * -1 means no page has been chosen yet. initWidget then reads it from KEY_PAGE, defaulting to 0;
	 * a subclass may set it beforehand.
	 */
	protected int pageIndex = -1;

	public static void startActivity(Activity context, Map<String, ?> map,
			SimpleBackPage page) {
		Intent intent = new Intent(context, LsSimpleBackActivity.class);
		putArgsIntoIntent(map, page, intent);
		context.startActivity(intent);
	}

	/**
	 * The result returns to the given fragment's onActivityResult, which is how the base list
	 * fragments receive their 9009 result.
	 */
	public static void startFragmentForResult(Fragment fragment,
			Map<String, ?> map, SimpleBackPage page, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				LsSimpleBackActivity.class);
		putArgsIntoIntent(map, page, intent);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Activity activity,
			Map<String, ?> map, SimpleBackPage page, int requestCode) {
		Intent intent = new Intent(activity, LsSimpleBackActivity.class);
		putArgsIntoIntent(map, page, intent);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Each map value becomes an extra according to the first type it matches, checked in this
	 * order. Integer and Boolean go through StringUtils.toInt and StringUtils.toBool first. Entity is
	 * tested before the general Serializable case. Null values and values of any other type are
	 * dropped without notice.
	 */
	private static void putArgsIntoIntent(Map<String, ?> map,
                                          SimpleBackPage page, Intent intent) {

		if (map != null) {
			Bundle bundle = new Bundle();
			for (String key : map.keySet()) {
				if (map.get(key) instanceof Integer) {
					intent.putExtra(key,
							StringUtils.toInt(map.get(key)));
				} else if (map.get(key) instanceof Boolean) {
					intent.putExtra(key,StringUtils.toBool(map.get(key).toString()));
				} else if (map.get(key) instanceof String) {
					intent.putExtra(key, map.get(key).toString());
				} else if (map.get(key) instanceof Entity) {
					intent.putExtra(key, (Entity) map.get(key));
				} else if (map.get(key) instanceof Serializable) {
					bundle.putSerializable(key, (Serializable) map.get(key));
				} else if (map.get(key) instanceof ArrayList) {
					ArrayList<?> list = (ArrayList<?>) map.get(key);
					if (list.size() > 0) {
						if (list.get(0) instanceof String) {
							intent.putStringArrayListExtra(key,
									(ArrayList<String>) map.get(key));
						} else if (list.get(0) instanceof Integer) {
							intent.putIntegerArrayListExtra(key,
									(ArrayList<Integer>) map.get(key));
						}
					}
				}
			}
			// Serializable values are merged in as top-level extras alongside the others, not
			// under KEY_ARGS.
			intent.putExtras(bundle);
		}

		// page must not be null. Its id is what initWidget reads back under KEY_PAGE.
		intent.putExtra(KEY_PAGE, page.getId());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_simple_fragment;
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initWidget() {
		this.titleBuilder = createTitleBuilder();
		// The title bar's root view is made clickable so that taps on it reach widgetClick as
		// title clicks.
		if (this.titleBuilder != null) {
			titleBuilder.getRootView().setOnClickListener(this);
		}
		// Keeps the soft keyboard hidden when the page opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (pageIndex == -1)
			pageIndex = getIntent().getIntExtra(KEY_PAGE, 0);
		showPage(pageIndex, getIntent());
		super.initWidget();
	}

	@Override
	public void widgetClick(View v) {
		// The back icon and the back text both behave like the system back key.
		if (v.getId() == getTitleBuilder().getLeftIconId()) {
			this.onBackPressed();
		} else if (v.getId() == getTitleBuilder().getLeftTextId()) {
			this.onBackPressed();
		} else if (v.getId() == getTitleBuilder().getRootView().getId()) {
			// Title taps are passed to the page only if it implements OnTitleClickListener.
			if (currentFragment != null
					&& currentFragment.get() instanceof OnTitleClickListener) {
				((OnTitleClickListener) currentFragment.get()).onTitleClick();
			}
		}

		super.widgetClick(v);
	}

	/**
	 * 显示SimpleActivity支持的页面
	 *
	 * @param pageId
	 * @param intent
	 */
	protected void showPage(int pageId, Intent intent) {
		// Errors here are fatal: a missing intent, an unknown id, or any failure while creating or
		// showing the fragment throws.
		if (intent == null) {

			throw new RuntimeException("you must provide a page info to display");
		}

		SimpleBackPage page = SimpleBackPage.fromId(pageId);

		if (page == null) {

			throw new IllegalArgumentException("can not find page by value:"
					+ pageId);
		}

		try {
			LsBaseFragment newFragment = (LsBaseFragment) page
					.getFragmentClass().newInstance();
			// Only a bundle stored under KEY_ARGS becomes the fragment's arguments; plain extras
			// stay on the intent.
			Bundle bl = intent.getBundleExtra(KEY_ARGS);
			if (bl != null)
				newFragment.setArguments(bl);
			getTitleBuilder().setTitle(
					getResources().getString(page.getTitleResId()));
			getTitleBuilder().setLeftClickListener(this);
			changeFragment(R.id.container, newFragment);
			currentFragment = new WeakReference<Fragment>(newFragment);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the reflective instantiation, the title lookup or the fragment
			// change is rethrown as IllegalArgumentException naming the id.
			throw new IllegalArgumentException(
					"generate fragment error. by value:" + pageId);
		}
	}

	protected LsCommonTitleBuilder createTitleBuilder() {
		LsCommonTitleBuilder builder = new LsCommonTitleBuilder(this)
				.setLeftIcon(R.mipmap.icon_back).setLeftText("返回");
		builder.getTitleView().setTextColor(
				getResources().getColor(R.color.color_5));
		return builder;
	}

	public LsCommonTitleBuilder getTitleBuilder() {
		return titleBuilder;
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null && currentFragment.get() != null
				&& currentFragment.get() instanceof LsBaseFragment) {
			// A page returning true from handleBackPress keeps the activity open; otherwise the
			// activity finishes.
			if (((LsBaseFragment) currentFragment.get()).handleBackPress()) {

			} else
				finishActivity();
		} else {
			finishActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 0 is sent to the page's back handling, and the event still goes on to super
		// either way.
		if (keyCode == 0
				&& currentFragment.get() instanceof LsBaseFragment) {
			((LsBaseFragment) currentFragment.get()).handleBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

		// When the page is a LsBaseFragment with its title visible, the result goes straight to
		// the page and skips super; in both branches the share SDK also receives it.
		if (currentFragment != null && currentFragment.get() != null
				&& currentFragment.get() instanceof LsBaseFragment
				&& ((LsBaseFragment) currentFragment.get()).isTitleVisible()) {
			currentFragment.get().onActivityResult(requestCode, resultCode,
					data);
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		}
	}

	private class MyReserver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast this receiver gets closes the activity.
			LsSimpleBackActivity.this.finish();
		}

	}

	/**
	 * Pages implement this to react to taps on the title bar, or on the tab that is already
	 * selected in LsBaseViewPageFragment.
	 */
	public interface OnTitleClickListener {
		public void onTitleClick();

	}


}
