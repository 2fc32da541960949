/*
 * Fetches signed video tokens from the API. Each request goes through SecurityUtils.securityPass;
 * on success, the response's data.token is Base64-decoded, AES-decrypted with the key from that
 * call and parsed as JSON, and its sign is passed to fromSign, which keeps the raw sign and its
 * JWT payload. requestToken also caches the result as the shared instance, while requestSign
 * returns a token for a given path without caching it. The accessors read claims from the payload.
 */
package cn.dordator.news.bean;

import android.util.Base64;

import cn.dordator.news.common.URLs;
import cn.dordator.news.utils.SecurityUtils;

import java.io.UnsupportedEncodingException;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoToken {
	private String token;

	private JSONObject payload;

	/**
	 * Null until a requestToken call succeeds; each later success replaces it.
	 */
	private static VideoToken instance;

	public static VideoToken getInstance() {
		return instance;
	}

	public static Promise<VideoToken, String, Integer> requestToken() {
		final Deferred<VideoToken, String, Integer> deferred = new DeferredObject<>();

		final JSONObject requestBody = new JSONObject();
		try {
			SecurityUtils.securityPass("GET", URLs.buildApiUrl("service/getqcludesign/times", new String[0]), requestBody.toString(), false)
					.done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
						@Override
						public void onDone(SecurityUtils.SecurityPassResult result) {
							try {
								JSONObject resultJson = new JSONObject(result.body);
								// A nonzero code rejects with the whole raw response body rather
								// than a message.
								if (resultJson.getInt("code") != 0) {
									deferred.reject(result.body);
								} else {
									JSONObject decryptData = new JSONObject(new String(SecurityUtils.aesDecrypt(
											Base64.decode(resultJson.getJSONObject("data").getString("token"), Base64.DEFAULT),
											result.key), "utf-8"));

									// The token is cached before resolving, so getInstance already
									// returns it when the done callbacks run.
									instance = fromSign(decryptData.getString("sign"));

									deferred.resolve(instance);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Malformed JSON or a missing code, data, token or sign key
								// rejects with a generic parse-failure message.
								deferred.reject("网络请求解析失败");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								deferred.reject("网络请求解析失败");
							}
						}
					}).fail(new FailCallback<String>() {
				@Override
				public void onFail(String result) {
					// Failures from securityPass pass through with their own message.
					deferred.reject(result);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// Reached if building or sending the request throws JSONException; the returned
			// promise is then already rejected.
			deferred.reject("参数错误");
		}
		return deferred.promise();
	}

	public static Promise<VideoToken, String, Integer> requestSign(String bucket) {
		final Deferred<VideoToken, String, Integer> deferred = new DeferredObject<>();
		final JSONObject requestData = new JSONObject();
		try {
			// The bucket is sent as the path field of the POST body.
			requestData.put("path", bucket);

			SecurityUtils.securityPass("POST", URLs.buildApiUrl("service/getqcludesign/single", new String[0]), requestData.toString(), false)
					.done(new DoneCallback<SecurityUtils.SecurityPassResult>() {
						@Override
						public void onDone(SecurityUtils.SecurityPassResult result) {

							try {
								JSONObject resultJson = new JSONObject(result.body);
								if (resultJson.getInt("code") != 0) {
									deferred.reject(result.body);
								} else {
									JSONObject decryptData = new JSONObject(new String(SecurityUtils.aesDecrypt(
											Base64.decode(resultJson.getJSONObject("data").getString("token"), Base64.DEFAULT),
											result.key), "utf-8"));

									deferred.resolve(fromSign(decryptData.getString("sign")));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								deferred.reject("网络请求解析失败");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								deferred.reject("网络请求解析失败");
							}
						}
					}).fail(new FailCallback<String>() {
				@Override
				public void onFail(String result) {
					deferred.reject(result);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			deferred.reject("参数错误");
		}

		return deferred.promise();
	}

	public static VideoToken fromSign(String sign) throws JSONException {
		VideoToken token = new VideoToken();
		token.token = sign;
		// The payload holds the claims decoded from the sign JWT, and the accessors below read
		// from it.
		token.payload = SecurityUtils.parseJwtAs(sign, JSONObject.class);
		return token;
	}

	public String getUniqId() {
		// Returns "" when the payload is null or lacks uniqid; getSign and getUid likewise fall
		// back to "" and 0.
		String uniqId = "";
		try {
			uniqId = payload.getString("uniqid");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return uniqId;
	}

	public String getSign() {
		String sign = "";
		try {
			// This is the sign claim inside the payload, not the full JWT kept in token.
			sign = payload.getString("sign");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return sign;
	}

	public int getUid() {
		int uid = 0;
		try {
			uid = payload.getInt("uid");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return uid;
	}
}
