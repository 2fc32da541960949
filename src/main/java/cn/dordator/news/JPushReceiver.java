/*
 * Handles JPush broadcasts by parsing the JSON in EXTRA_EXTRA into a string map and branching on
 * the intent action. Custom messages either post a notification that opens the screen chosen by
 * buildIntent or, for update types, post a notification whose PendingIntent starts as a service
 * the intent Q.buildIntent builds with url, version and name. A received notification with an
 * app-scheme url is saved through AppContext.messageManager under an id taken from its spm
 * parameter, and a receipt is reported. When that notification is opened, the same id is looked up
 * so the launched activity gets the saved message's id.
 */
package cn.dordator.news;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import cn.dordator.news.aspect.TrackBroadCast;
import cn.dordator.news.bean.Message;
import cn.dordator.news.bean.Version;
import cn.dordator.news.common.Q;
import cn.dordator.news.utils.DateUtils;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;
import cn.dordator.news.common.Utils;
import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {

	private static JoinPoint.StaticPart onReceivePart = null;

	static {
		initJoinPoint();
	}

	// join point of onReceive for the tracking aspect
	private static void initJoinPoint() {
		Factory factory = new Factory("JPushReceiver.java", JPushReceiver.class);
		onReceivePart = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onReceive",
				"cn.dordator.news.JPushReceiver", "android.content.Context:android.content.Intent",
				"context:intent", "", "void"), 28);
	}


	@Override
	public void onReceive(final Context context, final Intent intent) {
		final JoinPoint joinPoint = Factory.makeJP(onReceivePart, this, this, context, intent);
		TrackBroadCast.aspectOf().onReceive(onReceivePart, joinPoint);
		String msgNotify = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		// Starts as an empty map so the lookups below return null instead of failing when the push
		// carries no extras.
		Map<String, String> notify = new HashMap<String, String>();
		if (!TextUtils.isEmpty(msgNotify)) {
			notify = StringUtils.parseJson(msgNotify, Map.class);
		}
		// Registration broadcasts need no handling and return before the message branches.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			return;
		}
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 业务消息推送
			String type = notify.get("type");
			if ("uchannel_msg".equals(type)) {
				String url = notify.get("url");
				String title = notify.get("title");
				String userChannel = notify.get("user_channel");
				// The message is shown when the channel is empty, or unless its setting is
				// "disabled" for medal, news_reply and trail_comment, while trail_notice needs
				// test mode and an "enabled" setting; other channel names are always shown.
				// Example: user_channel "news_reply" with pop_message_replys "disabled" is
				// dropped.
				String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
				// 如果设置不接收该渠道消息，丢弃
				if (TextUtils.isEmpty(userChannel)
						|| (!"medal".equals(userChannel)
								|| !"disabled".equals(AppContext.getProperty("app.conf.pop_message_medals")))
						&& (!"news_reply".equals(userChannel)
								|| !"disabled".equals(AppContext.getProperty("app.conf.pop_message_replys")))
						&& (!"trail_comment".equals(userChannel)
								|| !"disabled".equals(AppContext.getProperty("app.conf.pop_message_trail_comment")))
						&& (!"trail_notice".equals(userChannel) || AppContext.isTestMode()
								&& "enabled".equals(AppContext.getProperty("app.conf.pop_message_testing_trail_notice")))) {
					Intent nfyIntent = buildIntent(context, title, TextUtils.isEmpty(url) ? null : Uri.parse(url));
					if (nfyIntent != null) {
						// Request code and notification id both come from the current time in
						// seconds, so messages arriving in different seconds get distinct values.
						PendingIntent pendIntent = PendingIntent
								.getActivity(AppContext.instance, (int) (System.currentTimeMillis() / 1000), nfyIntent, 0);
						int serial = (int) (DateUtils.currentMillis() / 1000);
						UIHelper.showNotification(serial, pendIntent, title,
								content);
					}
				}
			} else if ("dev_update".equals(type)) {
				// Developer updates are announced only in dev mode; tapping starts, as a service,
				// the intent Q.buildIntent builds for "daemon" and "app_update" with the url,
				// version and a display name.
				if (AppContext.isDevMode()) {
					String title = notify.get("title");
					String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
					String url = notify.get("url");
					String version = notify.get("version");
					Bundle args = new Bundle();
					args.putString("url", url);
					args.putString("version", version);
					args.putString("name", "安徽资讯内测版V" + version);
					Intent nfyIntent = Q.buildIntent("daemon", "app_update", null,
							args);
					PendingIntent pendIntent = PendingIntent
							.getService(AppContext.instance, (int) (DateUtils.currentMillis() / 1000), nfyIntent, 0);
					int serial = (int) (DateUtils.currentMillis() / 1000);
					UIHelper.showNotification(serial, pendIntent, title,
							content);
				}
			} else if ("update".equals(type)) {
				String title = notify.get("title");
				String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
				String url = notify.get("url");
				String version = notify.get("version");
				if (!TextUtils.isEmpty(version)) {
					// 比较版本信息
					Version latest = new Version(version);
					// The installed versionName is cut down to digits and dots before comparing,
					// so "2.1.0-beta" becomes "2.1.0"; a notification is posted only when the
					// pushed version compares greater.
					Version current = new Version(AppContext.instance.getPackageInfo().versionName.replaceAll("[^.0-9]", ""));
					if (latest.compareTo(current) > 0) {
						Bundle args = new Bundle();
						args.putString("url", url);
						args.putString("version", version);
						args.putString("name", "安徽资讯V" + version);
						Intent nfyIntent = Q.buildIntent("daemon", "app_update", null,
								args);
						PendingIntent pendIntent = PendingIntent
								.getService(AppContext.instance, (int) (DateUtils.currentMillis() / 1000), nfyIntent, 0);
						int serial = (int) (DateUtils.currentMillis() / 1000);
						UIHelper.showNotification(serial, pendIntent, title,
								content);
					}
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// 通知栏消息推送已接收
			String url = notify.get("url");
			String title = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String content = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (uri.isHierarchical()) {
					String spmKey = uri.getQueryParameter("spm");
					// 上报送达统计
					if (!TextUtils.isEmpty(spmKey) && spmKey.contains("notify:logopen_")) {
						// The receipt reuses the spm with its prefix swapped, so
						// "notify:logopen_42" is reported as "notify:logreceive_42".
						Q.runCommand(context, "daemon", "spm", "spm="
								+ spmKey.replace("notify:logopen_", "notify:logreceive_"));
					}
					// Only urls whose scheme matches the app_schema string and whose host matches
					// the app_package string are saved as messages.
					String appSchema = context.getString(R.string.app_schema);
					if (appSchema.equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
						// 是本地协议
						try {
							// The message id is the text after the first underscore, so
							// "notify:logopen_42" gives 42; a missing spm makes split throw, and
							// the catch swallows it so nothing is saved.
							String[] parts = uri.getQueryParameter("spm").split("_");
							if (parts.length > 1) {
								// Saved with the notification's title and alert text, the url and
								// the receive time in seconds.
								Message msg = new Message(Utils.toLongSafe(parts[1]), 1, title, content, url,
										DateUtils.currentMillis() / 1000);
								AppContext.messageManager.saveMessage(msg);
							}
						} catch (Throwable e) {

						}
					}
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// 用户点击了通知
			String url = notify.get("url");
			String title = notify.get("title");

			Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
			// buildIntent returns null for an unsupported scheme, and then nothing is started.
			Intent nfyIntent = buildIntent(context, title, uri);
			if (nfyIntent != null) {
				// 注入ID
				if (uri != null) {
					String appSchema = context.getString(R.string.app_schema);
					if (appSchema.equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
						// 是本地协议
						try {
							if (uri.isHierarchical()) {
								String[] parts = uri.getQueryParameter("spm").split("_");
								if (parts.length > 1) {
									// Looks up the message saved on receipt with the same
									// spm-derived id and type 1 and passes its id as the "id"
									// extra; any exception here is swallowed and the activity
									// starts without the extra.
									Message msg = AppContext.messageManager.findMessageByMessageId(Utils.toLongSafe(parts[1]), 1);
									nfyIntent.putExtra("id", Utils.toLongSafe(msg.getId()));
								}
							}
						} catch (Throwable e) {

						}

					}
				}
				// Started from a receiver's context, which is why buildIntent sets
				// FLAG_ACTIVITY_NEW_TASK.
				context.startActivity(nfyIntent);
			}
		}
	}

	/**
	 * Returns null when the uri is neither the app's own scheme on the app_package host nor http,
	 * https or ftp; a null uri opens the default .AppStartB screen.
	 */
	private Intent buildIntent(Context ctx, String title, Uri uri) {
		Intent nfyIntent = null;
		if (uri != null) {
			String appSchema = ctx.getString(R.string.app_schema);
			if (appSchema.equals(uri.getScheme()) && ctx.getString(R.string.app_package).equals(uri.getHost())) {
				// 是本地协议
				if (!TextUtils.isEmpty(title)) {
					// The title travels as a "_title" query parameter appended to the uri.
					uri = uri.buildUpon().appendQueryParameter("_title", title).build();
				}
				nfyIntent = new Intent();
				nfyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				nfyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nfyIntent.putExtra("uri", uri);
				nfyIntent.setComponent(Q.getComponent(".AppStartB"));
			} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
					|| "ftp".equals(uri.getScheme())) {
				nfyIntent = new Intent(Intent.ACTION_VIEW, uri);
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					// http and https links whose host and path pass this check open inside the app
					// through .AppStartB with the uri extra; other web links stay a plain
					// ACTION_VIEW for whatever handler takes them.
					if (uri.getHost().contains("newsportal.example") && uri.getPath().contains(".app")) {
						nfyIntent.putExtra("uri", uri);
						nfyIntent.setComponent(Q.getComponent(".AppStartB"));
					}
				}
				nfyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				nfyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else {
			nfyIntent = new Intent();
			nfyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			nfyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nfyIntent.setComponent(Q.getComponent(".AppStartB"));
		}
		return nfyIntent;
	}

}
