/*
 * Binds the comment cache to the prefix "news" through getCacheName(), giving keys such as news42,
 * and parses entries as CommentList.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.news.CommentList;

public class NewsCommentsManager extends LsLocalCommentCacheManager {
    @Override
    String getCacheName() {
        return LsLocalCommentCacheManager.localCacheType.NEWS.getCacheName();
    }

    @Override
    ListEntity newListEntity() {
        return new CommentList();
    }
}
