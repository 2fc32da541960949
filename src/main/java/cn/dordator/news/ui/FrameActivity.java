/*
 * Builds its layout in code: a weighted frame holder filling the space above a GJTabBar.
 * createTabs returns a flat array that is read three entries per tab, and each page class is built
 * by reflection with this activity and added hidden. Segment changes toggle visibility. Lifecycle
 * calls and activity results go to every page, and action bar clicks go to the current page first.
 */
package cn.dordator.news.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dordator.news.ui.base.BaseActivity;
import cn.dordator.news.widget.GJTabBar;

import greendroid.widget.ActionBarItem;

/**
 * 底部分段标签的主页：createTabs() 给出 {标题资源, 图标资源, 页面类} 三元组，每个页面类是有
 * (Context) 构造器的 View 并实现 GJTabBar.ViewFrame。页面放在标签栏上方，同一时刻只显示当前的一个；
 * 生命周期、返回结果和标题栏点击转给页面。
 */
public abstract class FrameActivity extends BaseActivity implements GJTabBar.OnSegmentChangeListener {

	protected GJTabBar tabBar;
	protected GJTabBar.ViewFrame[] frames;

	protected abstract Object[] createTabs();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout frameHolder = new FrameLayout(this);
		// Height 0 with weight 1 lets the page area take all the space the tab bar leaves.
		root.addView(frameHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		tabBar = new GJTabBar(this);
		root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		getContentView().addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Object[] tabs = createTabs();
		// Integer division drops a trailing incomplete triple; e.g. 7 entries give 2 tabs.
		frames = new GJTabBar.ViewFrame[tabs.length / 3];
		for (int i = 0; i < frames.length; i++) {
			tabBar.addSegment((Integer) tabs[i * 3], (Integer) tabs[i * 3 + 1]);
			try {
				frames[i] = (GJTabBar.ViewFrame) ((Class<?>) tabs[i * 3 + 2]).getConstructor(Context.class)
						.newInstance(this);
			} catch (Exception e) {
				// A page class without a public (Context) constructor, or one that fails to build,
				// stops onCreate with this exception naming the class.
				throw new IllegalStateException("frame " + tabs[i * 3 + 2], e);
			}
			View frame = (View) frames[i];
			frame.setVisibility(View.GONE);
			frameHolder.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The listener is set before setCurrentSegment(0), so that initial selection can reach
		// onHandleSegmentChanged.
		tabBar.setOnSegmentChangeListener(this);
		tabBar.setCurrentSegment(0);
	}

	/**
	 * 显示 index 的页面并隐藏 prev 的；由代码切换（clicked 为 false）时也告诉新页面它被选中了。
	 */
	@Override
	public void onHandleSegmentChanged(int index, int prev, boolean clicked) {
		// Range checks skip values outside the frames array, such as a negative prev.
		if (prev >= 0 && prev < frames.length) {
			((View) frames[prev]).setVisibility(View.GONE);
			frames[prev].onFrameHidden();
		}
		if (index >= 0 && index < frames.length) {
			((View) frames[index]).setVisibility(View.VISIBLE);
			if (!clicked)
				frames[index].onFrameSelected();
		}
	}

	@Override
	public void onHandleSegmentDoubleClick(int index, int prev, boolean clicked) {
		frames[index].onFrameReselected();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (GJTabBar.ViewFrame frame : frames)
			frame.onFrameResume();
	}

	@Override
	protected void onPause() {
		// Pages pause and are destroyed before the activity, the reverse of resume, where the
		// activity goes first.
		for (GJTabBar.ViewFrame frame : frames)
			frame.onFramePause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (GJTabBar.ViewFrame frame : frames)
			frame.onFrameDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (GJTabBar.ViewFrame frame : frames)
			frame.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 先交给当前页面处理。
	 */
	@Override
	public boolean onHandleActionBarHomeClick() {
		int index = tabBar.getCurrentSegment();
		// && binds tighter than ||, so the base handler runs only when no segment is current or
		// the page returns false.
		return index >= 0 && frames[index].onHandleActionBarHomeClick() || super.onHandleActionBarHomeClick();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		int index = tabBar.getCurrentSegment();
		return index >= 0 && frames[index].onHandleActionBarItemClick(item, position)
				|| super.onHandleActionBarItemClick(item, position);
	}
}
