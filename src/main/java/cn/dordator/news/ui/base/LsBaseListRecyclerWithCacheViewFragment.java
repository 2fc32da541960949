/*
 * Adds a local comment cache to a paged list: after page 1 is shown, cached items are prepended,
 * and onItemInserted puts the first cached comment at the top. If any cached id matches an item
 * already in the list, the cache for getCacheId is cleared before the prepend.
 */
package cn.dordator.news.ui.base;

import android.view.View;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.datamanage.LsLocalCommentCacheManager;

import java.util.List;

import org.json.JSONException;

public abstract class LsBaseListRecyclerWithCacheViewFragment<T extends Entity>
		extends LsBaseListRecyclerViewFragment {
	protected abstract LsLocalCommentCacheManager<T> createCacheManager();

	private LsLocalCommentCacheManager cacheManager;

	protected abstract int getCacheId();

	private ListEntity<T> getCachedList() {
		return cacheManager.getComments(getCacheId());
	}

	protected void showCachedList(List<T> renderingList) throws JSONException {

		removeDuplicateCache(renderingList);

		ListEntity<T> cachedListEntity = getCachedList();

		adapter.prependItems(cachedListEntity.getItems());

	}

	@Override
	protected void resolveParamType(boolean success) {
		// Only successful loads of page 1 pick up cached items; later pages are appended without
		// them.
		if (success && currentPage == 1) {
			try {
				showCachedList(adapter.getItems());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.resolveParamType(success);
	}

	protected void saveCachePage(int page) throws JSONException {
		cacheManager.removeComment(getCacheId(), page);
	}

	protected void removeDuplicateCache(List<T> renderingList) {

		ListEntity<T> cachedListEntity = getCachedList();
		List<T> cachedList = cachedListEntity.getItems();
		for (T cached : cachedList) {
			for (T rendering : renderingList) {
				// Example: cached ids 5 and 7 against listed ids 7 and 8 match on 7, so
				// clearComments runs; one match clears the whole cache for this id, not just that
				// item.
				if (cached.getId() == rendering.getId()) {
					cacheManager.clearComments(getCacheId());
				}
			}
		}
	}

	@Override
	public void onItemInserted(int insertedItemLayout) {
		Entity cachedComment = cacheManager.getFirstComment(getCacheId());
		if (cachedComment != null) {
			// The item goes in at index 0 and the whole list is redrawn.
			adapter.getItems().add(0, cachedComment);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initWidget(View view) {
		// The cache manager must exist before super.initWidget, which starts loading.
		cacheManager = createCacheManager();
		super.initWidget(view);
	}
}
