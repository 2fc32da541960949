/*
 * Records votes in the "vote" preferences file, keyed by vote id and holding the chosen option id,
 * and submits a vote only when none is saved for that id. The value is saved only after the server
 * reports success, so a failed request leaves the vote open to try again.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.HttpParamsFactory;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.common.URLs;

import java.util.HashMap;
import java.util.Map;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class VoteManager {
    /**
     * submitVote treats a stored 0 as no vote for this id.
     */
    public static int getSavedVote(int voteId) {
        return PreferenceHelper.readInt(AppContext.getInstance(), "vote", voteId + "");
    }

    /**
     * When a vote is already saved, nothing is sent and handler is not called. Only the
     * headers-and-bytes success variant is overridden and there is no failure override, so handler
     * runs only on success.
     */
    public static void submitVote(final int voteId, final int voteOption, final OnSuccessHandler handler) {
        final int hasVote = getSavedVote(voteId);
        if (hasVote == 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("vote_option_id", voteOption);
            params.put("voteid", voteId);
            DataManage.request(
                    URLs.buildApiUrl("vote/upvote", new String[0]),
                    HttpParamsFactory.HttpParamType.WITHTOKEN,
                    KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE),
                    params,
                    1,
                    new HttpCallBack() {
                        @Override
                        public void onSuccess(Map<String, String> headers, byte[] t) {
                            super.onSuccess(headers, t);
                            PreferenceHelper.write(AppContext.getInstance(), "vote", voteId + "", voteOption);
                            handler.onSuccess();
                        }
                    });
        }
    }
}
