package cn.dordator.news.ui.base.design;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.kymjs.kjframe.ui.AnnotateUtil;
import org.kymjs.kjframe.ui.I_BroadcastReg;
import org.kymjs.kjframe.ui.I_KJActivity;
import org.kymjs.kjframe.ui.I_SkipActivity;
import org.kymjs.kjframe.ui.KJFragment;
import org.kymjs.kjframe.ui.SupportFragment;

/**
 * Base activity that runs a fixed startup order in onCreate and sends clicks from views registered
 * with this listener to widgetClick.
 */
public abstract class BaseAppCompatFrameActivity extends
		AppCompatActivity implements View.OnClickListener, I_BroadcastReg,
		I_KJActivity, I_SkipActivity {

	public static final int MSG_THREAD_DONE = 225808;

	private interface ThreadDataCallBack {
		public void onThreadDataReady();
	}

	private ThreadDataCallBack threadCallBack;

	/**
	 * Bound to the looper of the thread that first loads this class. It reacts only to
	 * MSG_THREAD_DONE and ignores every other message.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THREAD_DONE:
				// The base initDataFromThread() sets threadCallBack before the background thread sends
				// the message. A subclass overriding it must call super.initDataFromThread(), or this
				// call gets null.
				((ThreadDataCallBack) msg.obj).onThreadDataReady();
				break;
			}
		}
	};

	/**
	 * 在后台线程中执行，设置后台执行完成后的回调
	 */
	@Override
	public void initDataFromThread() {
		threadCallBack = new ThreadDataCallBack() {
			@Override
			public void onThreadDataReady() {
				onBackgroundDone();
			}
		};
	}

	/**
	 * 后台执行完成后调用的方法，上层覆写调用
	 */
	protected void onBackgroundDone() {
	}

	@Override
	public void initData() {
		// 等待子类重写
	}

	@Override
	public void initWidget() {
		// 等待子类重写
	}

	/**
	 * 启动后台线程，并在当前线程继续初始化
	 */
	private void loadInBackground() {
		// initDataFromThread() runs off the calling thread, while initData() and initWidget() run
		// on it right after start(). The two sides can finish in either order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				initDataFromThread();
				// 通知主UI线程
				handler.obtainMessage(MSG_THREAD_DONE, threadCallBack).sendToTarget();
			}
		}).start();
		initData();
		initWidget();
	}

	@Override
	public void widgetClick(View v) {
		// 等待子类重写
	}

	/**
	 * 设置默认的点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	/**
	 * 查找一个view
	 * 
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(int id) {
		return (T) findViewById(id);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findClickableView(int id, boolean addClick) {
		// If addClick is true and the id is not in the current layout, this throws
		// NullPointerException.
		View view = findViewById(id);
		if (addClick) {
			view.setOnClickListener(this);
		}
		return (T) view;
	}

	@Override
	public void registerBroadcast() {
		// 等待子类重写
	}

	@Override
	public void unRegisterBroadcast() {
		// 等待子类重写
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setRootView() runs before the annotation pass and the background load. In
		// LsBaseAppCompatActivity it sets the content view.
		setRootView();
		// 注解初始化view
		AnnotateUtil.initBindView(this);
		loadInBackground();
		registerBroadcast();
	}

	@Override
	protected void onDestroy() {
		// unRegisterBroadcast() runs before super.onDestroy(), while the activity is still intact.
		unRegisterBroadcast();
		super.onDestroy();
	}

	protected KJFragment fragment;

	public void switchFragment(int id, KJFragment targetFragment) {
		// Selecting the current fragment again does nothing. A null targetFragment throws here.
		if (targetFragment.equals(fragment))
			return;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (!targetFragment.isAdded()) {// 第一次使用时没有加载,先加载到Activity中
			ft.add(id, targetFragment,
					targetFragment.getClass().getName());
		}
		if (targetFragment.isHidden()) {// 显示下一个
			ft.show(targetFragment);
		}
		// The previous fragment is only hidden and stays added, so its state survives the switch.
		if (fragment != null && fragment.isVisible()) {
			ft.hide(fragment);
		}
		// commit() throws IllegalStateException after state is saved. switchSupportFragment allows
		// the state loss instead.
		fragment = targetFragment;
		// 提交事务
		ft.commit();
	}

	protected SupportFragment supportFragment;

	/**
	 * 针对与V4包的fragment，切换fragment显示
	 * 
	 * @param id
	 * @param targetFragment
	 */
	public void switchSupportFragment(int id, SupportFragment targetFragment) {
		if (targetFragment.equals(supportFragment))
			return;
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		if (!targetFragment.isAdded()) {// 第一次使用时没有加载,先加载到Activity中
			ft.add(id, targetFragment,
					targetFragment.getClass().getName());
		}
		if (targetFragment.isHidden()) {// 显示下一个
			ft.show(targetFragment);
		}
		if (supportFragment != null && supportFragment.isVisible()) {
			ft.hide(supportFragment);
		}
		supportFragment = targetFragment;
		// 锁定状态丢失问题，并提交事务
		ft.commitAllowingStateLoss();
	}
}
