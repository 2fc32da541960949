/*
 * Holds the signed-in user's access token and runs the account calls that create, refresh or drop
 * it. Each static request method builds a JSON body, sends it through SecurityUtils.securityPass
 * and wraps the reply in a jdeferred promise. On success, the login-style methods AES-decrypt the
 * returned token pair with the exchange key, parse the access token, report the uid to
 * MobclickAgent, save both tokens to preferences and cache the token in currentToken.
 * getCurrentToken serves that cache or rebuilds it from preferences, and logout sends a DELETE
 * before clearing both.
 */
package cn.dordator.news.bean;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.URLs;
import cn.dordator.news.task.UpdateUserProfileTask;
import cn.dordator.news.utils.HttpUtils;
import cn.dordator.news.utils.LsFileUtil;
import cn.dordator.news.utils.SecurityUtils;
import cn.dordator.news.utils.SecurityUtils.SecurityPassResult;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;

/**
 * In this file instances are only created by parseToken, which fills both fields; the static side
 * keeps one shared cached token.
 */
public class UserToken {
	/**
	 * Preference file name and the two keys that saveTokens writes under. getCurrentToken,
	 * refreshToken and onInvalidated read or remove the same entries, so changing a value orphans
	 * tokens already stored under the old one.
	 */
	public static String localTokenPrefName = "localToken";
	public static String accessTokenKey = "accessToken";
	public static String refreshTokenKey = "refreshToken";
	/**
	 * Process-wide cache of the signed-in token. Each successful sign-in path, refreshToken and
	 * getCurrentToken set it, and onInvalidated sets it to null.
	 */
	private static UserToken currentToken;
	/**
	 * Claims decoded from the access token by parseToken; every claim getter reads from here.
	 */
	private JSONObject payload;
	/**
	 * The access token exactly as received, returned unchanged by toString.
	 */
	private String rawToken;

	/**
	 * Resets the password with mobile and SMS code, then signs in with the token pair the server
	 * returns. Resolves with the new currentToken. Rejects with the server msg on a non-zero code,
	 * with 网络请求解析失败 when the reply, token or claims fail to parse, or with the failure text from
	 * securityPass.
	 */
	public static Promise<UserToken, String, Integer> resetPassword(
			String mobile, String code, String password) {

		// The promise is returned at once. It settles later from the securityPass callbacks, or
		// immediately if building the body throws.
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", mobile);
			jsonObject.put("code", code);
			jsonObject.put("password", password);

			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("service/resetpwd"),
					jsonObject.toString(), false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								// result.body is the reply text. Its integer code field picks the
								// branch; a missing or non-numeric code throws into the catch
								// below.
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {

									// The token arrives under data.token, Base64-encoded and
									// AES-encrypted with result.key from this same exchange. Its
									// clear text is a JSON object holding access_token and
									// refresh_token.
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);

									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									// Parsing comes before saveTokens. If the claims fail to
									// parse, the JSONException skips the analytics call and the
									// save, nothing is stored, currentToken keeps its old value
									// and the promise rejects with the parse-failure text.
									currentToken = parseToken(accessToken);
									// Reports sign-in with the uid claim as text; for example uid
									// 1024 becomes "1024", and a token without uid reports "0".
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									// Resolution follows the save, so done callbacks already find
									// currentToken set to this token.
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(jsonObject
											.getString("msg"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
								e.printStackTrace();
								// Reached for a non-JSON body, for missing data, token,
								// access_token or refresh_token fields, for a missing msg on the
								// error branch, and for claims that parseToken rejects.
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
			// Building the request body failed: rejects at once and no request is sent.
			deferred.reject("参数错误");
		}
		return deferred.promise();
	}

	/**
	 * Registers with username, password, mobile and SMS code. It uses the same decrypt, parse and
	 * save path as resetPassword, against service/register, and rejects with the server msg on a
	 * non-zero code.
	 */
	public static Promise<UserToken, String, Integer> register(String username,
			String password, String mobile, String code) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("mobile", mobile);
			jsonObject.put("code", code);

			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("service/register"),
					jsonObject.toString(), false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {

									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);

									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									// Registration ends signed in: the new token replaces any
									// cached one before it is saved.
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(jsonObject
											.getString("msg"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Signs in with phone and SMS code. The phone is sent under the key mobile, and the reply is
	 * handled exactly as in resetPassword.
	 */
	public static Promise<UserToken, String, Integer> loginByPhone(
			String phone, String code) {

		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", phone);
			jsonObject.put("code", code);
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("/auth/phonelogin"),
					jsonObject.toString(), false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {

									// Like register and resetPassword, this endpoint nests the
									// encrypted token under data.
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(jsonObject
											.getString("msg"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Sends only the profile fields that are non-empty, since TextUtils.isEmpty treats null and ""
	 * alike; with all four empty the body is {}. Resolves with null on code 0. No token is
	 * decrypted or stored here.
	 */
	public static Promise<UserToken, String, Integer> updateProfile(
			String realname, String address, String mobile, String code) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			if (!TextUtils.isEmpty(realname)) {
				jsonObject.put("realname", realname);
			}
			if (!TextUtils.isEmpty(address)) {
				jsonObject.put("address", address);
			}
			if (!TextUtils.isEmpty(mobile)) {
				jsonObject.put("mobile", mobile);
			}
			if (!TextUtils.isEmpty(code)) {
				jsonObject.put("code", code);
			}
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("my/updateprofile"),
					jsonObject.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {
						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									// The promise settles before UpdateUserProfileTask is started.
									deferred.resolve(null);
									UpdateUserProfileTask.getInstance().start();
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(""
											+ jsonObject.getString("msg"));
								}
							} catch (JSONException e) {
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

	/**
	 * Binds a phone and signs in. Each of username, password, phone (as mobile), json and code is
	 * sent only when non-empty. Success takes the usual decrypt, parse and save path. A non-zero
	 * code rejects with the whole reply body, so the caller gets code and msg together.
	 */
	public static Promise<UserToken, String, Integer> bindPhoneLogin(
			String username, String password, String json, String phone,
			String code) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		final JSONObject jsonObject = new JSONObject();
		try {
			if (!TextUtils.isEmpty(username))
				jsonObject.put("username", username);
			if (!TextUtils.isEmpty(password))
				jsonObject.put("password", password);
			if (!TextUtils.isEmpty(phone))
				jsonObject.put("mobile", phone);
			if (!TextUtils.isEmpty(json))
				jsonObject.put("json", json);
			if (!TextUtils.isEmpty(code))
				jsonObject.put("code", code);

			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("auth/bindphonelogin"),
					jsonObject.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {
						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;

							try {
								jsonObject = new JSONObject(result.body);

								if (jsonObject.getInt("code") == 0) {
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									deferred.reject(result.body);
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Signs in with username and password at /auth/token. Unlike the data.token endpoints, this
	 * reply holds the encrypted token at its root. A non-zero code rejects with the full reply
	 * body.
	 */
	public static Promise<UserToken, String, Integer> loginByUsername(
			String username, String password) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("/auth/token"), jsonObject.toString(),
					false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									// Reads token from the reply root, not from data. A reply
									// shaped like the other endpoints would land in the catch and
									// reject with the parse-failure text.
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject.getString("token"),0),
													result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(result.body);
								}

							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Same as loginByUsername except for the /auth/tokenv3 endpoint. Both read the encrypted token
	 * at the root and reject non-zero codes with the raw body.
	 */
	public static Promise<UserToken, String, Integer> loginByUsernameV3(
			String username, String password) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("/auth/tokenv3"), jsonObject.toString(),
					false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject.getString("token"),0),
													result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误码
									deferred.reject(result.body);
								}

							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * 注销当前账号：手机号和短信验证码（service/sendcode 的 type 为 logout）经安全通讯提交到
	 * service/logout。成功时以服务器回答的原文 resolve，失败时以回答原文 reject。
	 */
	public static Promise<String, String, Integer> cancelAccount(String mobile,
			String code) {
		final Deferred<String, String, Integer> deferred = new DeferredObject<String, String, Integer>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", mobile);
			jsonObject.put("code", code);
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("service/logout"),
					jsonObject.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							try {
								// The reply is parsed only to read code. Either way the caller
								// gets the raw text, and neither currentToken nor the stored
								// tokens are touched here.
								if (new JSONObject(result.body).getInt("code") == 0) {
									deferred.resolve(result.body);
								} else {
									deferred.reject(result.body);
								}
							} catch (JSONException e) {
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

	/**
	 * Posts the caller's third-party info object as-is to thirdpartybd. The object is serialized
	 * once when the call is made, so later changes to it don't reach the request. Resolves with
	 * the fixed text 绑定成功 and rejects with the server msg; no token is stored.
	 */
	public static Promise<String, String, Integer> bindThirdParty(
			final JSONObject thridInfo) {
		final Deferred<String, String, Integer> deferred = new DeferredObject<String, String, Integer>();
		try {
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("thirdpartybd"),
					thridInfo.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									deferred.resolve("绑定成功");
								} else {
									// 返回服务器自定义错误信息
									deferred.reject(""+jsonObject.getString("msg"));
								}
							} catch (JSONException e) {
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

	/**
	 * Same request as bindThirdParty; only the rejection differs. The parsed reply is
	 * re-serialized in full, so callers receive code, msg and any other fields instead of msg
	 * alone.
	 */
	public static Promise<String, String, Integer> bindThirdPartyDetailed(
			final JSONObject thridInfo) {
		final Deferred<String, String, Integer> deferred = new DeferredObject<String, String, Integer>();
		try {
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("thirdpartybd"),
					thridInfo.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									deferred.resolve("绑定成功");
								} else {
									// 返回服务器自定义错误代码
									deferred.reject(jsonObject.toString());
								}
							} catch (JSONException e) {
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

	/**
	 * Posts the third-party info to thirdparty/check. Code 0 returns a token pair that is handled
	 * exactly like a login. Any other code rejects with just the number as text, e.g. code 1002
	 * rejects with "1002".
	 */
	public static Promise<UserToken, String, Integer> checkThirdParty(
			final JSONObject thridInfo) {

		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		try {
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("thirdparty/check"),
					thridInfo.toString(), false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误代码
									deferred.reject(""
											+ jsonObject.getInt("code"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Same handling as checkThirdParty against thirdpartylogin. Code 0 signs in and saves the
	 * tokens; other codes reject with the bare code number as a string.
	 */
	public static Promise<UserToken, String, Integer> loginThirdParty(
			final JSONObject thridInfo) {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		try {
			// 安全通讯
			SecurityUtils.securityPass("POST",
					URLs.buildApiUrl("thirdpartylogin"),
					thridInfo.toString(), false)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject
															.getJSONObject(
																	"data")
															.getString("token"),
													0), result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);

									String accessToken = tokenJsonObject
											.getString("access_token");
									String refreshToken = tokenJsonObject
											.getString("refresh_token");
									currentToken = parseToken(accessToken);
									MobclickAgent.onProfileSignIn(""
											+ currentToken.getUid());
									saveTokens(accessToken, refreshToken);
									deferred.resolve(currentToken);
								} else {
									// 返回服务器自定义错误代码
									deferred.reject(""
											+ jsonObject.getInt("code"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * Builds a UserToken without touching the cache or preferences; each caller decides whether to
	 * assign it to currentToken. A JSONException from the JWT parse propagates: the request
	 * callbacks turn it into the parse-failure rejection, and getCurrentToken swallows it.
	 */
	public static UserToken parseToken(String accessToken)
			throws JSONException {
		UserToken token = new UserToken();
		token.rawToken = accessToken;
		token.payload = SecurityUtils.parseJwtAs(accessToken, JSONObject.class);
		return token;
	}

	/**
	 * Stores both tokens under localTokenPrefName, after the push alias update has run. Every
	 * sign-in path and refreshToken call this only after parseToken has succeeded.
	 */
	public static void saveTokens(String accessToken, String refreshToken) {
		// 更新推送别名
		AppContext.getInstance().updatePushAlias();
		PreferenceHelper.write(AppContext.getInstance(), localTokenPrefName,
				accessTokenKey, accessToken);
		PreferenceHelper.write(AppContext.getInstance(), localTokenPrefName,
				refreshTokenKey, refreshToken);
	}

	/**
	 * Restores the cached token lazily. After a process restart currentToken is null, so the
	 * stored access token is read and parsed. If none is stored the result is null; if parsing
	 * throws, currentToken stays null and null is returned as well. Once set, the cache is
	 * returned without rereading preferences.
	 */
	public static UserToken getCurrentToken() {
		if (currentToken != null) {
			return currentToken;
		} else {
			String tokenString = PreferenceHelper.readString(
					AppContext.getInstance(), localTokenPrefName,
					accessTokenKey);
			if (TextUtils.isEmpty(tokenString))
				return null;
			else {
				try {
					currentToken = UserToken.parseToken(tokenString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return currentToken;
			}
		}
	}

	/**
	 * Exchanges the stored refresh token for a new pair. As in loginByUsername, the encrypted
	 * token sits at the reply root. Success replaces currentToken and both stored tokens, with no
	 * analytics call. A non-zero code rejects with 错误代码 followed by the number, e.g. 错误代码401.
	 */
	public static Promise<UserToken, String, Integer> refreshToken() {
		final Deferred<UserToken, String, Integer> deferred = new DeferredObject<UserToken, String, Integer>();
		String refreshToken = PreferenceHelper.readString(AppContext.getInstance(),
				localTokenPrefName, refreshTokenKey);
		JSONObject jsonObject = new JSONObject();
		try {
			// The request body holds only refresh_token.
			jsonObject.put("refresh_token", refreshToken);

			// 安全通讯
			SecurityUtils.securityPass("POST", "/auth/refresh_token",
					jsonObject.toString(), true)
					.done(new DoneCallback<SecurityPassResult>() {

						@Override
						public void onDone(SecurityPassResult result) {
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.body);
								if (jsonObject.getInt("code") == 0) {
									String token = new String(SecurityUtils
											.aesDecrypt(Base64.decode(
													jsonObject.getString("token"),0),
													result.key), "utf-8");
									JSONObject tokenJsonObject = new JSONObject(
											token);
									String accessToken = tokenJsonObject.getString("access_token");
									String refreshToken = tokenJsonObject.getString("refresh_token");
									currentToken = parseToken(accessToken);

									UserToken.saveTokens(accessToken,refreshToken);
									deferred.resolve(currentToken);
								} else {
									deferred.reject("错误代码"
									 + jsonObject.getInt("code"));
								}
							} catch (JSONException | UnsupportedEncodingException e) {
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

	/**
	 * String concatenation of a UserToken therefore yields the raw access token.
	 */
	@Override
	public String toString() {
		return rawToken;
	}

	/**
	 * Callback for logout. onLoggedOut runs on the main thread once the stored tokens and the
	 * cache have been cleared.
	 */
	public interface excuteLoginOut {
		public void onLoggedOut();
	}

	/**
	 * Inner AsyncTask that logout starts. The DELETE runs on a background thread; the clearing
	 * runs in onPostExecute on the main thread.
	 */
	class TokenInvalidateTask extends AsyncTask<UserToken, Void, Boolean> {

		private excuteLoginOut listener;

		public TokenInvalidateTask(excuteLoginOut listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(UserToken... params) {
			return sendInvalidate(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onInvalidated(result);
		}

		/**
		 * Returns true once a reply with any status has been read and logged. Returns false when
		 * no connection is opened or an IOException occurs. The status code never changes the
		 * result.
		 */
		protected Boolean sendInvalidate(UserToken... params) {
			HttpURLConnection conn = null;
			try {
				conn = HttpUtils.openConnection2("DELETE",
						"/auth/token");
				if (conn == null) {
					return false;
				}
				// The token goes out as the access-token header, and no request body is written.
				HttpUtils.addAccessTokenHeader(conn, params[0]);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.connect();

				// Non-200 replies are read from getErrorStream, because getInputStream throws for
				// error statuses.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.d("UserToken-Del",
							LsFileUtil.streamToString(conn.getInputStream()));
				} else {
					Log.d("UserToken-Del",
							LsFileUtil.streamToString(conn.getErrorStream()));
				}
				conn.disconnect();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				if (conn != null) {
					conn.disconnect();
				}
				return false;
			}

		}

		/**
		 * Runs whatever sendInvalidate returned. The stored tokens and the cache are cleared and
		 * the listener is told even when the server call failed, so logout always ends signed out
		 * locally.
		 */
		protected void onInvalidated(Boolean result) {
			PreferenceHelper.remove(AppContext.getInstance(), localTokenPrefName,
					accessTokenKey);
			PreferenceHelper.remove(AppContext.getInstance(), localTokenPrefName,
					refreshTokenKey);
			currentToken = null;
			if (listener != null) {
				listener.onLoggedOut();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The cache is cleared after the request even when currentToken is a different instance than
	 * this one. The listener may be null.
	 */
	public void logout(excuteLoginOut listener) {
		new TokenInvalidateTask(listener).execute(this);
	}

	/**
	 * Each claim getter returns a default, "" or 0, when its claim is absent or can't be read as
	 * the wanted type, printing the exception instead of throwing.
	 */
	public String getSource() {
		String source = "";
		try {
			source = payload.getString("source");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return source;
	}

	/**
	 * The login paths pass this value to MobclickAgent as text.
	 */
	public int getUid() {
		int uid = 0;
		try {
			uid = payload.getInt("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uid;
	}

	public String getName() {
		String name = "";
		try {
			name = payload.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}

	public String getAvatar(String size) {
		String avatar = "";
		try {
			avatar = payload.getString("avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return avatar;
	}

	public String getSmallAvatar() {
		return getAvatar("small");
	}

	public String getState(){
		String state="";
		if (TextUtils.isEmpty(state)) {
			try {
				state = payload.getString("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return state;
	}
	
	public String getRealname() {
		String realname = "";
		try {
			realname = payload.getString("realname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return realname;
	}

	public String getMobile() {
		String mobile = "";
		try {
			mobile = payload.getString("mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mobile;
	}

	public String getAddress() {
		String address = "";
		try {
			address = payload.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * time and live are read with getInt, which accepts numbers and numeric strings; anything else
	 * gives 0.
	 */
	public int getTime() {
		int time = 0;
		try {
			time = payload.getInt("time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return time;
	}

	public int getLive() {
		int live = 0;
		try {
			live = payload.getInt("live");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return live;
	}

}
