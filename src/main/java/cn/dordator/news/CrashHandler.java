/*
 * Installs itself as the process-wide default uncaught-exception handler. When a thread dies it
 * logs the throwable, gathers the app version and the Build fields into a shared map, reports the
 * error through MobclickAgent, writes a crash log file, and then passes control to the handler
 * that was in place before. init must run with a Context before any crash, because
 * uncaughtException needs both the stored context and the saved previous handler.
 * collectDeviceInfo fills the map that saveCrashInfo reads, so collection must come first for the
 * log to carry device details.
 */
package cn.dordator.news;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.utils.logger.Logger;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";

	// CrashHandler实例
	private static CrashHandler instance = new CrashHandler();

	// 程序的Context对象
	private Context context;

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;

	// 用来存储设备信息和异常信息
	private Map<String, String> infos = new HashMap<String, String>();

	// 用于格式化日期,作为日志文件名的一部分
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		// The instance is built when the class loads, so this never returns null and every caller
		// shares one map and date format.
		return instance;
	}

	/**
	 * 初始化
	 * 
	 */
	public void init(Context context) {
		// Call once per process. The previous default is read before this object replaces it; in
		// the other order, or on a second call, this handler would be saved as its own
		// predecessor.
		this.context = context;
		// 获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Logger.t("ERROR").e(throwable,"message");
		// Collection must come before saveCrashInfo, which only writes what is already in the map.
		collectDeviceInfo(context);
		MobclickAgent.reportError(context, throwable);
		saveCrashInfo(throwable);
		// Runs last, so the report and the file are done before the previous handler ends the
		// process.
		defaultHandler.uncaughtException(thread, throwable);// 把程序结束交给框架
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Looper.loop();
			}
		}.start();

		// 收集设备参数信息
		collectDeviceInfo(context);
		MobclickAgent.reportError(context, ex);
		// 保存日志文件到文件
		saveCrashInfo(ex);
		return true;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			// 下面这个方法是获取当前包下的Activity信息
			PackageManager pm = ctx.getPackageManager();
			// Only versionName and versionCode are used from the returned info.
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing version name is stored as the text "null" so the log line still
				// appears.
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";// 当前版本号
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			android.util.Log.e(TAG, "an error occured when collect package info", e);
		}

		// 获取设备的相关信息
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				// Fields are read as statics with get(null). A failing field, such as one whose
				// value is null and throws on toString, is logged and skipped, so the remaining
				// fields are still collected.
				field.setAccessible(true);
				// 把参数放到哈希表中
				infos.put(field.getName(), field.get(null).toString());
				android.util.Log.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				android.util.Log.e(TAG, "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称,便于将文件传送到服务器
	 */
	private String saveCrashInfo(Throwable ex) {
		Logger.t("ERROR").e(ex,"message");
		StringBuffer sb = new StringBuffer();
		String model = "";
		// Each entry becomes a "key=value" line in HashMap order. The MODEL entry, if collected,
		// also goes into the file name; otherwise that part stays empty.
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.equalsIgnoreCase("MODEL"))
				model = value;
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// 循环着把所有的异常信息写入writer中
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb = sb.append(writer.toString());

		String fileName = null;
		try {
			long timestamp = System.currentTimeMillis();
			// The name takes the form crash-<model>-<yyyy-MM-dd-HH-mm-ss>-<millis>.log. The
			// millisecond suffix keeps two crashes in the same second from sharing a name.
			fileName = "crash" + "-" + model + "-"
					+ dateFormat.format(new Date()) + "-" + timestamp + ".log";

			// 保存文件
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				// 获取外部存储卡位置
				String path = Environment.getExternalStorageDirectory()
						.getPath() + "/shequ/crash/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
			}
			return fileName;
		} catch (Exception e) {
			android.util.Log.e(TAG, "an error occured while writing file...", e);
		}
		// Reached only when building the name or writing the file threw.
		return null;
	}

}
