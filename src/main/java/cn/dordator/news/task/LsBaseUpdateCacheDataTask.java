/*
 * Base for background refresh tasks that act as their own KJHttp callback. start runs the
 * subclass's run on the app executor to send a request. onSuccess stores the body, then on the
 * executor calls parseData, followed by saveData when shouldCache allows it.
 */
package cn.dordator.news.task;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.KJHTTPFactory;
import cn.dordator.news.utils.LsCache;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;

public abstract class LsBaseUpdateCacheDataTask extends HttpCallBack implements Runnable {

    protected LsCache cache = LsCache.get(AppContext.getInstance());
    protected KJHttp http = KJHTTPFactory.getHttp(KJHTTPFactory.KJHttpType.SIMPLE);
    private String responseData;

    @Override
    public void onSuccess(String t) {
        // Stored before the executor job is queued, so parseData can read it through
        // getResponseData.
        this.responseData = t;
        AppContext.getInstance().getExecutorService().execute(new Runnable() {

            @Override
            public void run() {
                parseData();
                if (shouldCache()) {
                    saveData();
                }
            }
        });
        super.onSuccess(t);
    }

    protected String getResponseData() {
        return this.responseData;
    }

    public void start() {
        AppContext.getInstance().getExecutorService().execute(this);
    }

    @Override
    public void onFailure(int errorNo, String strMsg) {
        super.onFailure(errorNo, strMsg);
    }

    protected abstract void parseData();

    protected abstract void saveData();

    protected abstract boolean shouldCache();
}
