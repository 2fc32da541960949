package cn.dordator.news.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.dordator.news.AppContext;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 安全通讯：账号、验证码、评论等接口的请求都经由 {@link #securityPass}。
 *
 * <ul>
 * <li>每次请求在本机用 SecureRandom 生成一个新的 16 字节 AES-128 密钥，随请求放在请求头
 * X-Wan-Security-Key 中（标准 Base64，无换行）。</li>
 * <li>请求地址可以是完整 URL，也可以是接口路径（"service/sendcode"、"/auth/token"），路径经
 * URLs.buildApiUrl 补全（见 {@link HttpUtils#openConnection2}）。请求头另带 User-Agent、
 * X-Wan-App-Key；auth 为 true 且已登录时带 X-Wan-Access-Token。</li>
 * <li>POST/PUT/DELETE 的请求体是调用方给出的 JSON 文本（Content-Type: application/json;
 * charset=utf-8）；GET 把 JSON 的各个字段作为查询参数附加到地址上。</li>
 * <li>服务器的回答是普通的 JSON 文本 {code, msg, data}，原样交给调用方（result.body）。需要保密的
 * 内容（如登录得到的 {access_token, refresh_token}）放在 token 字段里：
 * token = Base64(AES/ECB/PKCS5Padding(UTF-8 JSON, 本次请求的密钥))，调用方用
 * {@link #aesDecrypt}(Base64 解码后的 token, result.key) 解出。</li>
 * </ul>
 * 结果在主线程回调；无法连接或读取失败时以错误信息 reject。
 */
public class SecurityUtils {

	public static final String SECURITY_KEY_HEADER = "X-Wan-Security-Key";

	private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private static final int KEY_LENGTH = 16;

	private static final SecureRandom random = new SecureRandom();

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 一次安全通讯的结果：服务器回答的原文和本次请求使用的 AES 密钥
	 */
	public static class SecurityPassResult {
		public final String body;
		public final byte[] key;

		public SecurityPassResult(String body, byte[] key) {
			this.body = body;
			this.key = key;
		}
	}

	/**
	 * @param verb     请求方法：GET、POST、PUT、DELETE
	 * @param urlOrPath 完整 URL 或接口路径
	 * @param jsonBody JSON 文本
	 * @param auth     是否附带当前用户的 access token
	 * @throws JSONException jsonBody 不是 JSON 对象时
	 */
	public static Promise<SecurityPassResult, String, Integer> securityPass(
			final String verb, String urlOrPath, final String jsonBody,
			final boolean auth) throws JSONException {
		final Deferred<SecurityPassResult, String, Integer> deferred = new DeferredObject<SecurityPassResult, String, Integer>();
		JSONObject json = new JSONObject(jsonBody);
		final boolean isGet = "GET".equalsIgnoreCase(verb);
		if (isGet) {
			String query = toQueryString(json);
			if (query.length() > 0) {
				urlOrPath += (urlOrPath.contains("?") ? "&" : "?") + query;
			}
		}
		final String url = urlOrPath;
		final byte[] key = new byte[KEY_LENGTH];
		random.nextBytes(key);
		AppContext.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				String error = null;
				try {
					body = send(verb, url, isGet ? null : jsonBody, auth, key);
					if (body == null) {
						error = "网络请求失败";
					}
				} catch (IOException e) {
					e.printStackTrace();
					error = "网络请求失败";
				}
				final String answer = body;
				final String failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							deferred.resolve(new SecurityPassResult(answer, key));
						} else {
							deferred.reject(failure);
						}
					}
				});
			}
		});
		return deferred.promise();
	}

	private static String send(String verb, String urlOrPath, String jsonBody,
			boolean auth, byte[] key) throws IOException {
		HttpURLConnection conn = HttpUtils.openConnection2(verb.toUpperCase(), urlOrPath);
		if (conn == null) {
			return null;
		}
		try {
			conn.setReadTimeout(30 * 1000);
			HttpUtils.setAppKeyHeader(conn);
			if (auth) {
				HttpUtils.addUserToken(conn);
			}
			conn.setRequestProperty(SECURITY_KEY_HEADER, Base64.encodeToString(key, Base64.NO_WRAP));
			conn.setDoInput(true);
			if (jsonBody != null) {
				byte[] data = jsonBody.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? null : LsFileUtil.streamToString(in);
		} finally {
			conn.disconnect();
		}
	}

	private static String toQueryString(JSONObject json) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(name)).append('=').append(Uri.encode(json.optString(name)));
		}
		return sb.toString();
	}

	/**
	 * AES/ECB/PKCS5Padding 解密；密钥不对或数据损坏时返回空数组
	 */
	public static byte[] aesDecrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * 把 URL 安全的 Base64（'-'、'_'）换回标准 Base64（'+'、'/'），不补 '='
	 */
	public static String fromUrlSafe(String base64) {
		return base64.replace('-', '+').replace('_', '/');
	}

	/**
	 * 读取 JWT 的载荷（第二段，URL 安全的 Base64 编码的 JSON），不校验签名；clazz 为 JSONObject
	 * 时原样给出，其他类由 AppContext.jsonMapper 解析
	 */
	public static <T> T parseJwtAs(String jwt, Class<T> clazz) throws JSONException {
		String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
		if (parts.length < 2) {
			throw new JSONException("not a JWT");
		}
		String json;
		try {
			json = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new JSONException("JWT payload is not Base64");
		} catch (UnsupportedEncodingException e) {
			throw new JSONException(e.getMessage());
		}
		if (clazz == JSONObject.class) {
			return clazz.cast(new JSONObject(json));
		}
		try {
			return AppContext.jsonMapper.readValue(json, clazz);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
