/*
 * Binds the comment cache to TRAIL.toString(), which is the enum constant name "TRAIL", so keys
 * read like TRAIL42; entries parse as HotLineReplyList.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.hotline.HotLineReplyList;

public class HotLineCommentsManager extends LsLocalCommentCacheManager {
    @Override
    String getCacheName() {
        return LsLocalCommentCacheManager.localCacheType.TRAIL.toString();
    }

    @Override
    ListEntity newListEntity() {
        return new HotLineReplyList();
    }
}
