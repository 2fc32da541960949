/*
 * Keeps medal metadata and each user's medal holdings in the "medal" database, and fetches and
 * serves medal images. The async query methods run their SQL inside a task given to submit and
 * hand the result to the callback through Q.post. saveMedals marks every stored medal invalid and
 * then rewrites the incoming ones with valid = 1, so the queries, which filter on valid = 1, show
 * only the latest set. An image is downloaded when a medal's hash changes. On success the cached
 * bitmap is dropped so loadMedalBitmap decodes the new file; on failure the stored hash is blanked
 * so a later save downloads it again.
 */
package cn.dordator.news.features.medal.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.ImageUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedalManager extends AssetsDataManager {

	/**
	 * Static and reassigned by every constructor call; downloadMedalImage writes its files here.
	 */
	private static File imageDir;

	public MedalManager(Context context) {
		super(context, "medal", null, 1);
		imageDir = new File(context.getFilesDir(), "images/medal");
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
	}

	/**
	 * The result is handed to the callback through Q.post, not called directly from the
	 * submitted task.
	 */
	public void queryMedalsAsync(final int uid,
			final OnQueryDone callback) {
		submit(new Runnable() {
			public void run() {
				// Runs inside the submitted task; the result is held in a final local so the
				// posted runnable can read it.
				final List<Map<String, Object>> medals = queryMedals(uid);

				Q.post(new Runnable() {
					public void run() {
						callback.onResult(medals);
					}
				});
			}
		});
	}

	public List<Map<String, Object>> queryMedals(int uid) {
		// The left join keeps every valid medal even when the user has no my_medals row. The Class
		// array types the selected columns in order: id, name, unlocked, uni, amount.
		return queryForList("select "
				+ "  m.id, m.name, my.unlocked, m.uni, my.amount"
				+ " from medal_meta m "
				+ "  left join my_medals my on (m.id = my.id and my.uid = " + uid
				+ ") where m.valid = 1 ", null, new Class<?>[] { int.class,
				String.class, boolean.class, boolean.class, int.class }, null);
	}

	public void saveMedals(final List<Map<String, Object>> medals) {
		submit(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = getWritableDatabase();

				// Keyed by the id as a decimal string, for example id 7 gives "7", matching the
				// lookup further down.
				Map<String, String> existingImageHash = new HashMap<String, String>();
				List<Map<String, Object>> existingMedals = queryForList(
						"select id, image_hash from medal_meta", null,
						new Class<?>[] { int.class, String.class }, db);
				for (Map<String, Object> m : existingMedals) {
					existingImageHash.put(
							""
									+ Q.getValue(m, "id",
											Number.class).intValue(), Q.getValue(m,
									"image_hash", String.class));
				}

				// Medals missing from the incoming list keep valid = 0, which hides them from
				// queryMedals and queryMedalDetail.
				executeSql("update medal_meta set valid = 0", null, db);

				// Compiled once and rebound for each medal; valid is fixed at 1 in the SQL.
				SQLiteStatement st = db
						.compileStatement("insert or replace into medal_meta "
								+ "  (id, uni, news_id, valid, name, summary, image_hash) values "
								+ "  (?, ?, ?, 1, ?, ?, ?) ");
				for (Map<String, Object> m : medals) {
					int id = Q.getValue(m, "id",
							Number.class).intValue(), news = Q.getValue(m, "news_id",
							Number.class).intValue();

					st.bindLong(1, id);
					// The Boolean "unique" entry is stored as 1 or 0 in the uni column.
					st.bindLong(2,
							Q.getValue(m, "unique", Boolean.class) ? 1
									: 0);
					st.bindLong(3, news);
					st.bindString(4, Q.getValue(m, "name", String.class));
					st.bindString(5,
							Q.getValue(m, "summary", String.class));
					st.bindString(6,
							Q.getValue(m, "image_hash", String.class));
					st.execute();

					// fetch the image again only when its hash has changed
					String newImageHash = Q.getValue(m, "image_hash",
							String.class);
					// An empty hash skips the download. A brand-new id has no entry, so get
					// returns null and the image is fetched.
					if (!TextUtils.isEmpty(newImageHash)
							&& !newImageHash.equals(existingImageHash.get(""
									+ id))) {
						downloadMedalImage(
								id,
								"http://site.example/"
										+ (String) Q.getValue(m, "image",
												String.class));
					}
				}

				st.close();
			}
		});
	}

	public void saveMyMedals(final List<Map<String, Object>> medals,
			final int uid) {
		submit(new Runnable() {

			@Override
			public void run() {
				SQLiteDatabase db = getWritableDatabase();

				// Deleting the user's rows first makes the incoming list a full replacement;
				// medals left out are no longer unlocked for this uid.
				executeSql("delete from my_medals where uid = " + uid, null, db);

				SQLiteStatement st = db
						.compileStatement("insert or replace into my_medals "
								+ "  (id, uid, unlocked, amount) values "
								+ "  (?, ?, 1, ?) ");
				for (Map<String, Object> m : medals) {
					int id = Q.getValue(m, "id",
							Number.class).intValue(), amount = Q.getValue(m, "count",
							Number.class).intValue();

					st.bindLong(1, id);
					st.bindLong(2, uid);
					st.bindLong(3, amount);
					st.execute();
				}

				st.close();
			}
		});
	}

	public void queryMedalDetailAsync(final int medalId, final int uid,
			final OnQueryDone callback) {
		submit(new Runnable() {
			public void run() {
				final Map<String, Object> medal = queryMedalDetail(medalId, uid);

				Q.post(new Runnable() {
					public void run() {
						callback.onResult(medal);
					}
				});
			}
		});
	}

	public Map<String, Object> queryMedalDetail(int medalId, int uid) {
		String sql = "select "
				+ "  m.id, m.name, my.unlocked, m.news_id, m.summary, m.uni, my.amount"
				+ " from medal_meta m "
				+ "  left join my_medals my on (m.id = my.id and my.uid = ?)"
				+ " where m.valid = 1 and m.id = ? ";
		// Order matches the placeholders: uid for the join, then medalId for the where clause.
		String[] params = new String[] { "" + uid, "" + medalId };
		return queryForMap(sql, params, new Class<?>[] { int.class,
				String.class, boolean.class, int.class, String.class,
				boolean.class, int.class }, null);
	}

	/**
	 * Soft references let the VM clear bitmaps under memory pressure; a cleared entry is treated
	 * as a cache miss.
	 */
	private static Map<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();

	public static Bitmap loadMedalBitmap(int medalId) {
		SoftReference<Bitmap> cached = bitmapCache.get(medalId);
		Bitmap b = null;
		if (cached != null && (b = cached.get()) != null) {
			return b;
		}

		// a downloaded image wins over the one bundled in assets
		File imagesFolder = AppContext.instance.getFilesDir();
		File medalImageFile = new File(imagesFolder, "images/medal/medal_"
				+ medalId + ".png");
		if (medalImageFile.exists()) {
			b = ImageUtils.decodeFile(medalImageFile);
		} else {
			b = ImageUtils.loadAssetBitmap(AppContext.instance, "medal/medal_"
					+ medalId + ".png");
		}
		// A null result is not cached, so a missing image is searched for again on the next call.
		if (b != null) {
			bitmapCache.put(medalId, new SoftReference<Bitmap>(b));
		}
		return b;
	}

	private void downloadMedalImage(final int id, String url) {
		File medalImageFile = new File(imageDir, "medal_" + id + ".png");
		Q.createQuery(AppContext.instance).download(url,
				medalImageFile, new AjaxCallback<File>() {
					@Override
					public void callback(String url, File file, AjaxStatus status) {
						if (file != null) {
							// Evicts the stale bitmap so the next loadMedalBitmap decodes the file
							// just written.
							bitmapCache.remove(id);
						} else {
							// The blank hash no longer equals the server's hash, so the next
							// saveMedals retries the download.
							submit(new Runnable() {
								public void run() {
									executeSql("update medal_meta set image_hash = '' where id = " + id,
											null, getWritableDatabase());
								}
							});
						}
					}
				});
	}
}
