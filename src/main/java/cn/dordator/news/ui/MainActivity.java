/*
 * Hosts the four-tab home screen and connects it to a right-side menu drawer, a weather button, a
 * profile button with a pulsing badge, and broadcast receivers that refresh those views when
 * profile, money, city or version events arrive. The second tab's count badge is recomputed at
 * startup, every five minutes while resumed, on profile broadcasts and when that tab is tapped.
 * Changing the avatar runs as a chain: a picked media id leads to cropImage, the cropper writes
 * into a private file prepared in onCreate, and the crop result is decoded and uploaded. Receivers
 * registered in onCreate are unregistered in onDestroy, while the city-changed receiver and the
 * refresh task live only between onResume and onPause.
 */
package cn.dordator.news.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.news.AppContext;
import cn.dordator.news.AppManager;
import cn.dordator.news.AppUpdateListener;
import cn.dordator.news.R;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.dordator.news.features.focus.FocusHomepage;
import cn.dordator.news.features.life.WeatherButton;
import cn.dordator.news.features.news.NewsHomepage;
import cn.dordator.news.features.profile.MainSideMenu;
import cn.dordator.news.features.profile.ProfileButton;
import cn.dordator.news.features.tongcheng.TongchengHomepage;
import cn.dordator.news.features.trail.TrailHomepage;
import cn.dordator.news.widget.GJTabBar;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.PullToRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Tab frames, tabBar and the segment callbacks are inherited from FrameActivity; this subclass
 * supplies the tabs and the badge and drawer behaviour around them.
 */
public class MainActivity extends FrameActivity {

	/**
	 * FileProvider uri of the private temp file that the cropper writes the cropped avatar into
	 * and that case 1296 reads back; set at the end of onCreate.
	 */
	private Uri avatarUri;

	MainSideMenu sideMenu;
	MenuDrawer menuDrawer;
	WeatherButton weatherButton;

	ProfileButton profileButton;
	/**
	 * Count badge on the second tab, created lazily by initJoinPoints; its text is also read back
	 * in onHandleSegmentChanged to decide how to refresh that tab.
	 */
	TextView actionBadge;

	/**
	 * Red dot over the action bar content, created inside a runnable posted by
	 * refreshTongchengBadge; until that runnable runs it stays null.
	 */
	View avatarBadge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGDActionBar().setCustomLayout(R.layout.v_actionbar_home);

		// setup menudrawer
		sideMenu = new MainSideMenu(this);
		// The drawer sits behind the content and opens from the right, with the side menu as its
		// view.
		menuDrawer = MenuDrawer
				.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, 1);
		menuDrawer.setTouchMode(0);
		menuDrawer.setMenuView(sideMenu);

		// register profile sync notifier
		Q.registerReceiver(this, 770, "profile_updated",
				profileReceiver);
		// The profile-updated and favorite-synced actions share profileReceiver, so both refresh
		// the side menu and both badges; onDestroy unregisters each receiver used here.
		Q.registerReceiver(this, 771,
				"user_favorite_synced", profileReceiver);
		Q.registerReceiver(this, 772,
				"user_money_changed", moneyChangedReceiver);
		Q.registerReceiver(this, 4,
				"location_city_different", cityChangeReceiver);
		Q.registerReceiver(this, 1025,
				"app_version_check", versionCheckReceiver);

		// request a quick location update
		Q.runCommand(AppContext.context, "daemon", "location",
					"cmd=update-quick");

		// setup buttons
		weatherButton = (WeatherButton) aq.id(R.id.btn_weather).getView();
		// The string names onHandleProfileClicked, so renaming that method means changing this
		// string too.
		profileButton = (ProfileButton) aq.id(R.id.btn_profile)
				.clicked(this, "onHandleProfileClicked").getView();
		// Sets the initial badge state; onResume repeats it so the badge follows changes made
		// while paused.
		refreshProfileBadge();

		// setup umeng
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		// Update checks are allowed on any network and do not pop up by themselves;
		// AppUpdateListener receives the outcome.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new AppUpdateListener(this));
		UmengUpdateAgent.update(this);
		
		// open the sidebar if requested, then schedule location and badge refresh
		applySidebarFromUri(getIntent().getData());
		// Posting defers these calls to the UI thread's queue, after onCreate returns and the tab
		// bar is in place.
		weatherButton.post(new Runnable() {
			public void run() {
				AppContext.updateLocation();
			}
		});
		tabBar.post(new Runnable() {
			public void run() {
				initJoinPoints();
			}
		});
		// Runs 4.5 seconds after startup; the cleanup and storage check go through Q.execute, and
		// the toast is posted through tabBar so it is shown on the UI thread.
		tabBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				Q.execute(new Runnable() {
					@Override
					public void run() {
						AppContext.cleanCache();
						try{
							StatFs fs=new StatFs(AppContext.storageDir.getPath());
							// Available blocks times block size is computed in double so the int
							// product cannot overflow; for example 1000 blocks of 4096 bytes give
							// 4,096,000, above 2097152, so no toast.
							double left_data=fs.getAvailableBlocks()*1.0*fs.getBlockSize();
							// warn when 2M or less of storage is left
							boolean isSmallData=left_data<=2097152? true : false;
							if(isSmallData) {
								tabBar.post(new Runnable() {
									@Override
									public void run() {
										UIHelper.showToast(MainActivity.this,"存储空间不足2M,部分功能可能无法正常使用,请及时清理手机存储空间",Toast.LENGTH_LONG); 
									}
								});
							
							}
							
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}
				});
				
			}
		}, 4500);

		// prepare temporary avatar file
		String avatarImageFilename = this.getClass().getName() + "avatar.tmp.jpg";
		// Deleting and reopening the file leaves an empty private file each start, so the
		// FileProvider uri built below points at an existing file.
		File oriFile = new File(getFilesDir(), avatarImageFilename);
		oriFile.delete();
		try {
					openFileOutput(avatarImageFilename, MODE_PRIVATE).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The external cropper cannot open this app's files, so it gets a FileProvider uri that
		// cropImage grants it write access to.
		avatarUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
				new File(getFilesDir(), avatarImageFilename));
	}

	/**
	 * Sums addon counts for the three list keys and shows them on the second tab: 0 gives empty
	 * text, 1 to 99 the number, 100 or more "N+". The first call creates the badge with an x
	 * offset from the screen width in dip; at 360dp a quarter is 90, minus 26 gives 64, so the
	 * offset is 20 + 32 = 52. Later calls only change the text and hide the badge when it is
	 * empty.
	 */
	private void initJoinPoints() {
		int count = AppContext.assetsManager.sumAddon(
				AppContext.getLoginUid(), new String[] { "list_trail",
						"list_subject", "list_ask" });
		String countText = "";
		if (count > 0) {
			if (count >= 100) {
				countText = "N+";
			} else {
				countText = "" + count;
			}
		}
		if (actionBadge == null) {
			float screenWidth = AQUtility.pixel2dip(AppContext.context,
					AppContext.displayMetrics.widthPixels);
			float tabWidth = screenWidth / 4.0f - 26.0f;
			float offsetX = 20.0f + tabWidth / 2.0f;
			actionBadge = UIHelper
					.addBadge(tabBar.getChildSegmentAt(1), new float[] {
							offsetX, 5.0f }, countText,
							(FrameLayout) findViewById(R.id.gd_action_bar_content_view));
		} else {
			actionBadge.setText(countText);
			if (TextUtils.isEmpty(countText)) {
				actionBadge.setVisibility(View.GONE);
			} else {
				actionBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only VIEW intents are checked, so a relaunch carrying with_sidebar=1 opens the drawer the
	 * same way onCreate does for the first intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			applySidebarFromUri(intent.getData());
		}
	}

	/**
	 * Opens the drawer only when with_sidebar is exactly "1"; a null uri, a missing parameter or
	 * any other value leaves it as is.
	 */
	private void applySidebarFromUri(Uri uri) {
		if (uri != null
				&& "1".equals(uri.getQueryParameter("with_sidebar"))) {
			if (!menuDrawer.isMenuVisible()) {
				menuDrawer.openMenu(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Expects a media_id extra; MediaStore is queried for that id's file path only to
			// check the file still exists before cropping.
			case 1289:
				if (data.getExtras() != null
						&& data.getExtras().get("media_id") != null) {
					Cursor cursor = MediaStore.Images.Media
							.query(getContentResolver(),
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new String[] { MediaStore.Images.ImageColumns.DATA },
									"_id=?",
									new String[] { data.getExtras()
											.get("media_id").toString() }, null);
					// An id with no matching row skips cropping without a message; the cursor is
					// closed either way.
					if (cursor.moveToFirst()) {
						File imgFile = new File(cursor.getString(0));
						if (imgFile.isFile()) {
							// Handed to the cropper as the media item's content uri: a file uri leaving
							// the app throws from Android 7 on.
							cropImage(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									data.getExtras().get("media_id").toString()));
						} else {
							UIHelper.showToast(getContext(), "图片已损坏, 请重新选择");
						}
					}
					cursor.close();
				}
				break;
			// Result of cropImage: the cropper wrote into avatarUri, and return-data is false, so
			// the bitmap is read from that file rather than from the returned intent.
			case 1296:
				Bitmap photo = null;
				InputStream in = null;
				try {
					in = getContentResolver().openInputStream(avatarUri);
					photo = BitmapFactory.decodeStream(in);
				} catch (FileNotFoundException e) {
					Log.e(this.getClass().getName(), e.getMessage());
					UIHelper.showToast(getContext(), "图片处理失败, 请重试");
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Decoding yields null for an unreadable or empty file, in which case nothing is
				// uploaded.
				if (photo != null) {
					uploadAvatar(photo);
				}
				break;
			}
		}
	}

	/**
	 * Asks for a 200×200 square JPEG written to avatarUri. Because that uri belongs to a private
	 * FileProvider file, every package resolving the crop intent is granted write access before
	 * the activity starts; the result returns as request code 1296.
	 */
	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		for (ResolveInfo cropper : getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY)) {
			grantUriPermission(cropper.activityInfo.packageName, avatarUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		startActivityForResult(intent, 1296);
	}

	/**
	 * Success callback named by string in uploadAvatar. Appending a random query part makes the
	 * stored avatar URL string differ from the old one before the navbar image is reloaded; each
	 * success appends another part.
	 */
	public void onHandleAvatarUpdated(String url, Result ret) {
		if (ret.OK()) {
			UIHelper.showToast(getContext(), "头像保存成功");
			// update profile cache
			AppContext
					.setProperty("app.data.user_avatar",
							AppContext.getProperty("app.data.user_avatar")
									+ "&random=" + Math.random());
			// refresh navbar avatar
			aq.id(R.id.btn_login).image(
					AppContext.getProperty("app.data.user_avatar"));
		} else {
			UIHelper.showToast(getContext(), ret.getErrorMessage());
		}
	}

	/**
	 * Failure callback named in uploadAvatar; it shows a fixed message and ignores the status.
	 */
	public void onHandleAvatarUpdatedFailure(String url, AjaxStatus status) {
		UIHelper.showToast(getContext(), "头像保存失败");
	}

	/**
	 * Compresses the cropped bitmap to JPEG at quality 95 and sends the bytes with avatar_only and
	 * the login uid to inner/userProfile behind a progress dialog; the outcome arrives in one of
	 * the two handlers above.
	 */
	private void uploadAvatar(Bitmap photo) {
		Map<String, Object> params = new HashMap<String, Object>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 95, baos);

		params.put("avatar", baos.toByteArray());
		params.put("avatar_only", true);
		params.put("id", AppContext.getLoginUid());
		Q
				.ajax(Q.createQuery(getContext()).progress(UIHelper.createProgressDialog(getContext(), "正在提交, 请稍后...")), URLs.getApiUrl("inner/userProfile"),
						params, this, "onHandleAvatarUpdated",
						"onHandleAvatarUpdatedFailure");
	}

	/**
	 * Counts medal, favorite, message and event addons in a Runnable given to Q.execute, then
	 * posts the result to profileButton so the view change runs on the UI thread. A positive sum
	 * shows the badge and pulses it five times unless the drawer is open; zero hides it.
	 */
	private void refreshProfileBadge() {
		Q.execute(new Runnable() {
			@Override
			public void run() {
				final int sum = AppContext.assetsManager.sumAddon(
						AppContext.getLoginUid(), new String[] { "medals",
								"favorites", "message", "event" });
				profileButton.post(new Runnable() {
					@Override
					public void run() {
						if (sum > 0) {
							profileButton.setBadgeVisible(true);
							if (!menuDrawer.isMenuVisible()) {
								profileButton.startPulse(5);
							}
						} else {
							profileButton.setBadgeVisible(false);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, profileReceiver);
		Q.unregisterReceiver(this, moneyChangedReceiver);
		Q.unregisterReceiver(this, cityChangeReceiver);
		Q.unregisterReceiver(this, cityChangedReceiver);
		Q.unregisterReceiver(this, versionCheckReceiver);
		Q.cancel(refreshTask);
		refreshTask = null;

		super.onDestroy();
	}

	/**
	 * Set by the first back press and cleared 2.5 seconds later; a second back press while it is
	 * true exits the app.
	 */
	boolean exitPending = false;

	@Override
	protected void onResume() {
		super.onResume();
		refreshProfileBadge();
		weatherButton.refreshFromCache();
		sideMenu.refreshUserPanel();
		refreshTongchengBadge();
		// Registered here and unregistered in onPause, so city changes reach the weather and news
		// views only while this activity is in front.
		Q.registerReceiver(this, 3, "location_city_changed", cityChangedReceiver);
		// String.valueOf turns a missing property into "null", which never equals "1"; only an
		// explicit "1" marks a new version.
		if(String.valueOf(AppContext.getProperty("app.conf.version.new")).equals("1")){
			updateSidebarState(true);
		}
		// 300000 ms is five minutes; the returned future is kept so onPause and onDestroy can
		// cancel it, and the badge work is posted to tabBar.
		refreshTask=Q.schedule(new Runnable(){
			@Override
			public void run() {
				tabBar.post(new Runnable() {
					public void run() {
						initJoinPoints();
					}
				});
			}}, 300000,300000);
	}

	
	/**
	 * Future of the repeating badge refresh; set in onResume and cleared in onPause and onDestroy.
	 */
	ScheduledFuture refreshTask;

	@Override
	protected void onPause() {
		super.onPause();
		Q.unregisterReceiver(this, cityChangedReceiver);
		Q.cancel(refreshTask);
		refreshTask = null;

	}

	/**
	 * Menu toggles the drawer. Back closes an open drawer first; otherwise the first press shows a
	 * hint and arms exitPending for 2500 ms, and a second press in that window exits through
	 * AppManager. Other keys go to the superclass and its result is returned.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuDrawer.toggleMenu(true);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuDrawer.isMenuVisible()) {
				menuDrawer.closeMenu(true);
			} else if (exitPending) {
				AppManager.getInstance()
						.exitApp();
			} else {
				exitPending = true;
				Q.postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2500);
				UIHelper.showToast(this, "再按一次退出安徽资讯");
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sideMenu.refreshUserPanel();
			refreshTongchengBadge();
			initJoinPoints();
		}
	};

	BroadcastReceiver moneyChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppContext.refresh(Q.createQuery(getContext()), null);
		}
	};

	/**
	 * The loop always runs ten passes, sleeping 100 ms on each pass that finds no top activity,
	 * and keeps the last pass's result. The prompt appears only when MainActivity is on top and a
	 * city name is known. The receiver unregisters itself once a top activity is found, except
	 * when MainActivity is on top with no city name, where the early return keeps it registered.
	 */
	BroadcastReceiver cityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppManager manager = AppManager.getInstance();
			Activity activity = null;
			// poll the top activity 10 times, waiting 100ms whenever there is none
			int count = 10;
			while (count-- > 0) {
				activity = manager.getTopActivity();
				if (activity == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (activity != null) {
				if (activity.getClass().equals(MainActivity.class)) {
					final String name = AppContext.getCity(true);
					if (TextUtils.isEmpty(name)) {
						return;
					}
					AlertDialog.Builder builder = UIHelper
							.createDialogBuilder((Context) MainActivity.this);
					builder.setTitle("提示");
					builder.setMessage("应用检测到您的所在城市发生了变化, 是否切换到当前城市("
							+ name + ")?");
					builder.setPositiveButton("切换",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing to switch stores the city and broadcasts
									// location_city_changed, which cityChangedReceiver handles if
									// this activity is resumed.
									AppContext.setCurrentCity(name);
									Q.sendBroadcast(MainActivity.this,
											"location_city_changed");
								}
							});
					builder.setNegativeButton("取消", null);
					builder.show();
				}

				// UnRegister the receiver
				Q.unregisterReceiver(MainActivity.this,
						cityChangeReceiver);
			}
		}
	};

	/**
	 * Refreshes weather and news after the current city has changed.
	 */
	BroadcastReceiver cityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops the cached weather data before refreshing the weather button, and resumes the
			// news frame only when segment 0 (the news tab) is current.
			if (!TextUtils.isEmpty(AppContext.getCity(true))) {
				AppContext.removeCache("life_weather_data");
				weatherButton.refreshFromCache();
				if (tabBar.getCurrentSegment() == 0) {
					View[] actions = Q.findViews(getWindow().getDecorView(),
							NewsHomepage.class);
					if (actions.length > 0) {
							((NewsHomepage) actions[0]).onFrameResume();
					}
				}
			}
		}
	};

	BroadcastReceiver versionCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the broadcast uri has a "new" parameter; its value goes through
			// toBooleanSafe and is applied via profileButton.post on the UI thread.
			if (intent.getData() != null
					&& intent.getData().getQueryParameter("new") != null) {
				
				profileButton.post(new Runnable() {
					@Override
					public void run() {
						updateSidebarState(Utils
								.toBooleanSafe(intent.getData().getQueryParameter(
										"new")));
					}
				});
			}
		}
	};

	/**
	 * Stopping the pulse first means opening the menu also ends the endless pulse started by
	 * updateSidebarState.
	 */
	public void onHandleProfileClicked() {
		profileButton.stopPulse();
		menuDrawer.toggleMenu(true);
	}

	@Override
	protected View getScrollableView() {
		// Returns the first scrollable view in the current tab's frame, preferring a
		// pull-to-refresh list, then any ListView, then a ScrollView; an out-of-range segment, a
		// null frame or no match gives null.
		int currentIndex = tabBar.getCurrentSegment();
		if (currentIndex >= 0 && currentIndex <= frames.length - 1) {
			GJTabBar.ViewFrame selectedFrame = frames[tabBar
					.getCurrentSegment()];
			if (selectedFrame == null) {
				return null;
			}
			View[] lists = Q.findViews((View)selectedFrame, PullToRefreshListView.class);
			if (lists.length == 0) {
				lists = Q.findViews((View)selectedFrame, ListView.class);
			}
			if (lists.length == 0) {
				lists = Q.findViews((View)selectedFrame, ScrollView.class);
			}
			return lists.length == 0 ? null : lists[0];
		} else {
			return null;
		}
	}

	@Override
	public void onHandleSegmentDoubleClick(final int index,
			final int prev, boolean clicked) {
		frames[index].onFrameReselected();
	}

	@Override
	public void onHandleSegmentChanged(final int index, final int prev,
			boolean clicked) {
		// Only taps reach the frames; changes with clicked false stop after the superclass call.
		// On the trail tab (index 1) the badge text is captured before initJoinPoints recomputes
		// it, so a badge that showed a count makes the frame use refreshIfNeeded, otherwise
		// onFrameSelected. Both paths wait 500 ms.
		super.onHandleSegmentChanged(index, prev, clicked);
		if (index >= 0 && index < frames.length) {
			if (!clicked) {
				return;
			}
			final GJTabBar.ViewFrame frame = frames[index];
			if (index == 1) {
				final String countText = actionBadge == null ? "" : actionBadge.getText().toString();
				initJoinPoints();
				
				((View)frame).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(countText)
								&& frame instanceof TrailHomepage) {
							((TrailHomepage) frame).refreshIfNeeded();
						} else {
							frame.onFrameSelected();
						}
					}
				}, 500);
			} else {
				((View)frame).postDelayed(new Runnable() {
					@Override
					public void run() {
						frame.onFrameSelected();
					}
				}, 500);
			}
		}
	}

	@Override
	protected Object[] createTabs() {
		// Entries come in groups of three (title, icon, frame class), giving four tabs whose order
		// sets the segment indexes used above: 0 news, 1 trail.
		return new Object[] { 
				R.string.activity_main_tab_news, R.drawable.ico_tab_news, cn.dordator.news.features.news.NewsHomepage.class, 
				R.string.activity_main_tab_trail, R.drawable.ico_tab_trail, cn.dordator.news.features.trail.TrailHomepage.class, 
				R.string.activity_main_tab_focus, R.drawable.ico_tab_focus, cn.dordator.news.features.focus.FocusHomepage.class, 
				R.string.activity_main_tab_tongcheng, R.drawable.ico_tab_tongcheng, cn.dordator.news.features.tongcheng.TongchengHomepage.class };
	}

	/**
	 * Shows the dot when a stored coupon or action id differs from its _last counterpart. Since &&
	 * binds tighter than ||, the login check applies only to the coupon pair; the action pair is
	 * compared regardless of login. When both pairs match, an existing dot is hidden.
	 */
	private void refreshTongchengBadge() {
		if (AppContext.isLogin()
				&& Utils.toLongSafe(AppContext
						.getProperty("app.data.tongcheng_coupon_lastid")) != Utils
				.toLongSafe(AppContext
						.getProperty("app.data.tongcheng_coupon_lastid_last"))
				|| Utils.toLongSafe(AppContext
						.getProperty("app.data.tongcheng_action_lastid")) != Utils
						.toLongSafe(AppContext
								.getProperty("app.data.tongcheng_action_lastid_last"))) {
			if (avatarBadge == null) {
				tabBar.post(new Runnable() {
					@Override
					public void run() {
						// A 10dp square bitmap holding a filled anti-aliased circle; at density 2
						// that is 20 px with radius 10 centred at (10, 10).
						int tipSize = AQUtility.dip2pixel(
								getContext(), 10.0f);
						Bitmap bitmap = Bitmap.createBitmap(tipSize, tipSize,
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(Color.parseColor("#872526"));
						canvas.drawCircle(tipSize / 2, tipSize / 2,
								tipSize / 2, paint);
						avatarBadge = new ImageView(getContext());
						((ImageView) avatarBadge)
								.setBackgroundDrawable(new BitmapDrawable(
										getResources(), bitmap));
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								tipSize, tipSize);
						params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
						// Margins count from the bottom-right corner: a 1080 px wide screen gives
						// a right margin of 67 px, and a 96 px tab bar gives 96 / 3 * 2 = 64 px
						// from the bottom.
						params.rightMargin = AppContext.displayMetrics.widthPixels / 16;
						params.bottomMargin = tabBar.getHeight() / 3 * 2;
						avatarBadge.setLayoutParams(params);
						((FrameLayout) findViewById(R.id.gd_action_bar_content_view))
								.addView(avatarBadge);
						avatarBadge.setVisibility(View.VISIBLE);
					}
				});
			} else {
				avatarBadge.setVisibility(View.VISIBLE);
			}
		} else if (avatarBadge != null) {
			avatarBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * True shows the badge and pulses it Integer.MAX_VALUE times unless the drawer is open; false
	 * leaves the badge untouched and only hides the side menu's new-version mark.
	 */
	private void updateSidebarState(boolean isNew) {
		if (isNew) {
			profileButton.setBadgeVisible(true);

			if (!menuDrawer.isMenuVisible()) {
				profileButton
						.startPulse(Integer.MAX_VALUE);
			}
		}

		sideMenu.setVersionNewVisible(isNew);
	}
}
