/*
 * Reads the media store in two passes. First it maps thumbnail rows from image id to thumbnail
 * path. Then it walks every image newest first, making one ImageItem per row and grouping the
 * items into ImageBucket objects by bucket display name. Results live on the single shared
 * instance: the bucket list is returned again until a refresh is asked for, and items serves id
 * lookups. loadBuckets and getImageItem are synchronized, so a lookup cannot see a half-rebuilt
 * map.
 */
package cn.dordator.news.ui.support;

import android.database.Cursor;
import android.provider.MediaStore;

import cn.dordator.news.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读出相册：按目录分组的图片及其缩略图。读过一次后保留在内存中，refresh 为真时重读。
 */
public class AlbumHelper {
	private static final AlbumHelper instance = new AlbumHelper();

	private List<ImageBucket> buckets;
	private final Map<String, ImageItem> items = new HashMap<String, ImageItem>();

	public static AlbumHelper getInstance() {
		return instance;
	}

	public synchronized List<ImageBucket> loadBuckets(boolean refresh) {
		// Returns the same list object as the last load, so callers share it.
		if (buckets != null && !refresh)
			return buckets;
		Map<String, String> thumbnails = new HashMap<String, String>();
		Cursor cursor = AppContext.context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null, null);
		if (cursor != null) {
			// If several thumbnail rows carry one image id, the last row read wins.
			while (cursor.moveToNext())
				thumbnails.put(cursor.getString(0), cursor.getString(1));
			cursor.close();
		}
		// Insertion order keeps buckets in order of first appearance. Since rows come newest
		// first, the bucket holding the newest image leads.
		Map<String, ImageBucket> byName = new LinkedHashMap<String, ImageBucket>();
		// Cleared before the reload so ids of removed images no longer resolve.
		items.clear();
		cursor = AppContext.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.id = cursor.getString(0);
				item.imagePath = cursor.getString(1);
				item.thumbnailPath = thumbnails.get(item.id);
				items.put(item.id, item);
				// A null name is a valid map key, so images without a bucket name share one bucket
				// whose name is null.
				String name = cursor.getString(2);
				ImageBucket bucket = byName.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.name = name;
					byName.put(name, bucket);
				}
				bucket.images.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		// A fresh list each load; a list returned earlier keeps the buckets it had.
		buckets = new ArrayList<ImageBucket>(byName.values());
		return buckets;
	}

	public synchronized ImageItem getImageItem(String id) {
		return items.get(id);
	}

	/**
	 * 媒体库中 path 这张图片的 id，没有时为 0。
	 */
	public long getIdForPath(String path) {
		Cursor cursor = AppContext.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);
		// Stays 0 when the query returns no cursor or no row; when several rows share the path,
		// only the first is used.
		long id = 0;
		if (cursor != null) {
			if (cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		return id;
	}
}
