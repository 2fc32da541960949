/*
 * Binds the comment cache to the enum name "LIFE", giving keys such as LIFE42, and parses cached
 * entries as LifeCommentList.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.life.LifeCommentList;

public class LifeCommensManager extends LsLocalCommentCacheManager {
    @Override
    String getCacheName() {
        return LsLocalCommentCacheManager.localCacheType.LIFE.toString();
    }

    @Override
    ListEntity newListEntity() {
        return new LifeCommentList();
    }
}
