/*
 * Holds shared static state: the subscription categories, the current hao and a refresh flag. It
 * also toggles a hao's subscription on the server. setCurrentHao stores the hao, sends the toggle,
 * then copies the hao's state into the matching list entry. toggleSubscription flips the local
 * state and sets needsRefresh in onPreStart, and flips the state back when the server rejects the
 * change or the request fails. The flag is read through getNeedsRefresh and cleared with
 * clearNeedsRefresh.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.bean.CommonHttpPostResponse;
import cn.dordator.news.bean.Parser;
import cn.dordator.news.bean.dingyue.Dingyue;
import cn.dordator.news.bean.dingyue.DingyueHao;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.kymjs.kjframe.http.HttpCallBack;

public class DingyueManager {
	static List<Dingyue> dingyues = new ArrayList<Dingyue>();
	static DingyueHao currentHao;
	static boolean needsRefresh = false;

	public static DingyueHao getCurrentHao() {
		return currentHao;
	}

	public static List<Dingyue> getDingyues() {
		if (dingyues == null) {
			dingyues = new ArrayList<Dingyue>();
		}
		return dingyues;
	}

	public static void setDingyues(List<Dingyue> dingyues) {
		DingyueManager.dingyues = dingyues;
	}

	/**
	 * Copies the current hao's state into another instance with the same id; a null argument, no
	 * current hao or a different id changes nothing.
	 */
	public static void syncCurrentHao(DingyueHao dingyueHao) {
		if (dingyueHao != null && currentHao != null
				&& currentHao.getId() == dingyueHao.getId()) {
			dingyueHao.setSubscribeState(currentHao.getSubscribeState());
		}
	}

	/**
	 * cat is a position in the category list, not an id.
	 */
	public static List<DingyueHao> getDingyueHaos(int cat) {
		return dingyues.get(cat).getHaos();
	}

	public static List<DingyueHao> getSubscribedHaos() {
		List<DingyueHao> haos = new ArrayList<DingyueHao>();
		// A hao listed in several categories is returned once for each of them.
		for (Dingyue dingyue : dingyues) {
			for (DingyueHao dingyueHao : dingyue.getHaos()) {
				if (dingyueHao.isSubscribed()) {
					haos.add(dingyueHao);
				}
			}
		}
		return haos;
	}

	public static boolean getNeedsRefresh() {
		return needsRefresh;
	}

	public static void clearNeedsRefresh() {
		needsRefresh = false;
	}

	public static void setCurrentHao(DingyueHao hao) {
		DingyueManager.currentHao = hao;
		toggleSubscription(hao);
		syncHaoInLists(hao);
	}

	/**
	 * Only the first entry with the same id is updated, even if the hao appears in several
	 * categories.
	 */
	private static void syncHaoInLists(DingyueHao hao) {
		for (Dingyue dy : dingyues) {
			for (DingyueHao h : dy.getHaos()) {
				if (h.getId() == hao.getId()) {
					h.setSubscribeState(hao.getSubscribeState());
					return;
				}
			}
		}
	}

	public static void toggleSubscription(final DingyueHao hao) {
		Map<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("type", hao.getType());
		// The action is chosen from the state before the flip: a subscribed hao sends "off",
		// otherwise "on".
		DataManage.request(URLs.buildApiUrl("news/subscribe/%s/event/%s", ""
				+ hao.getId(), hao.isSubscribed() ? "off" : "on"),
				HttpParamsFactory.HttpParamType.WITHTOKEN,
				KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE), extraParams,
				1, new HttpCallBack() {
					@Override
					public void onPreStart() {
						hao.setSubscribeState(hao.isSubscribed() ? 0 : 1);
						needsRefresh = true;
						super.onPreStart();
					}

					@Override
					public void onSuccess(final String t) {
						try {
							CommonHttpPostResponse post = Parser
									.parseResponse(t);
							// Codes 0 and 41 keep the new state; a reply that fails to parse also
							// keeps it.
							if (!(post.getCode() == 0 || post.getCode() == 41)) {
								// 执行失败 还原状态
								hao.setSubscribeState(hao.isSubscribed() ? 0 : 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						// 执行失败 还原状态
						hao.setSubscribeState(hao.isSubscribed() ? 0 : 1);

					}
				});
	}
}
