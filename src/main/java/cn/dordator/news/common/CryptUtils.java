package cn.dordator.news.common;

/**
 * 编码工具
 */
public final class CryptUtils {

	private CryptUtils() {
	}

	/**
	 * 网页地址中的 16 位编号按十六进制读作新闻 id，例如 "00000000001e0352" 得到 1966930。
	 * 不是十六进制数或超出 int 范围时返回 0。
	 */
	public static int decodeId(String code) {
		try {
			long id = Long.parseLong(code, 16);
			return id > Integer.MAX_VALUE ? 0 : (int) id;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
