/*
 * Shared state and default texts for a submission. It holds the Intent extra keys, the type and
 * the two ids set by SubmitData and the factory, a fixed expiry, and a suppressed flag. Subclasses
 * provide the URL and the response handling.
 */
package cn.dordator.news.feature.common;

import org.json.JSONObject;

public abstract class SubmitDataImpl implements SubmitDataInterface {
    /**
     * These keys name the Intent extras that SubmitData and SubmitDataFactory read.
     */
    public static final String KEY_TYPE = "bundle_key_type";
    public static final String KEY_ID = "bundle_key_id";
    public static final String KEY_SECOND_ID = "bundle_key_second_id";
    public SubmitDataFactory.SubmitDataType type;
    protected int id;
    protected int secondId;
    /**
     * Fixed at 365, with no setter in this class.
     */
    private int expireDays = 365;

    /**
     * 是否被屏蔽
     */
    private boolean suppressed = false;

    /**
     * Package-private, so only classes in this package can override or call it.
     */
    abstract String getUrl();
    /**
     * 处理返回的结果,解析返回的结果
     */
    public abstract void handleResponse(JSONObject object);

    /**
     * 如果没有按null传值
     */
    @Override
    public String getPrompt() {
        return null;
    }

    @Override
    public String getFailureMessage() {
        return "提交失败，请稍后重试";
    }

    @Override
    public String getSuccessMessage() {
        return "提交成功";
    }

    public int getExpireDays() {
        return expireDays;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Only stores the flag; nothing here reads it except isSuppressed.
     */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }


}
