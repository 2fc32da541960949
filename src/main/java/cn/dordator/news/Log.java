package cn.dordator.news;

/**
 * Log output wrapper. Most calls do nothing and return 0; the low-level println calls discard
 * the message as well.
 */
public class Log {
	/**
	 * Priority constant for the println method; use Log.d.
	 */
	public static final int DEBUG = 3;

	/**
	 * Priority constant for the println method; use Log.i.
	 */
	public static final int INFO = 4;

	/**
	 * Priority constant for the println method; use Log.v.
	 */
	public static final int VERBOSE = 2;

	/**
	 * Priority constant for the println method; use Log.e.
	 */
	public static final int ERROR = 6;

	/**
	 * Priority constant for the println method; use Log.wtf.
	 */
	public static final int ASSERT = 7;

	/**
	 * Priority constant for the println method; use Log.w.
	 */
	public static final int WARN = 5;

	/**
	 * Priority constant for the println method.
	 */
	public static final int ERROR_LEVEL = 0;

	/**
	 * Priority constant for the println method.
	 */
	public static final int WARN_LEVEL = 1;
	public static final int INFO_LEVEL = 2;
	public static final int DEBUG_LEVEL = 3;
	public static final int VERBOSE_LEVEL = 4;

	private Log() {
	}

	public static int verbose(String tag, String msg) {
		return 0;
	}

	public static int verbose(String tag, String msg, Throwable tr) {
		return 0;
	}

	public static int debug(String tag, String msg) {
		return 0;
	}

	public static int debug(String tag, String msg, Throwable tr) {
		return println(ERROR_LEVEL, DEBUG, tag, msg + '\n'
				+ Log.getStackTraceString(tr));
	}

	public static int info(String tag, String msg) {
		return println(ERROR_LEVEL, INFO, tag, msg);
	}

	public static int info(String tag, String msg, Throwable tr) {
		return 0;
	}

	public static int warn(String tag, String msg) {
		return 0;
	}

	public static int warn(String tag, String msg, Throwable tr) {
		return 0;
	}

	public static int verbose(String tag, Throwable tr) {
		return 0;
	}

	public static int error(String tag, String msg) {
		return 0;
	}

	public static int error(String tag, String msg, Throwable tr) {
		return 0;
	}

	public static String getStackTraceString(Throwable tr) {
		return "";
	}

	public static int println(int priority, String tag, String msg) {
		return 0;
	}

	public static int println(int bufID, int level, String tag, String msg) {
		return 0;
	}

	public static boolean isLoggable(String tag, int level) {
		return false;
	}
}
