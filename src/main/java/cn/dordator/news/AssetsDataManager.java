/*
 * Wraps a SQLiteAssetHelper database with raw-SQL helpers and one shared background executor.
 * queryForList runs a query and turns each cursor row into a map from column name to value,
 * converting columns by an optional parallel array of Java classes. queryForMap narrows a query to
 * its first row by adding a limit, then reuses queryForList. executeSql runs write statements on
 * the writable database. submit hands work to one static single-thread executor, so tasks from
 * every instance and subclass run one after another in submission order, and shutdownExecutor and
 * createExecutor replace that shared executor.
 */
package cn.dordator.news;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AssetsDataManager extends SQLiteAssetHelper {
	/**
	 * Shared by all instances and subclasses; null until submit or createExecutor runs, and set
	 * back to null by shutdownExecutor.
	 */
	static ExecutorService executor;

	public AssetsDataManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * A null db opens the readable database, and columns are bind arguments for the SQL's
	 * placeholders, not column names. Returns null for empty SQL and otherwise a list, possibly
	 * empty.
	 */
	protected List<Map<String, Object>> queryForList(String sql, String[] columns, Class[] types, SQLiteDatabase db) {
		if (db == null)
			db = this.getReadableDatabase();
		List<Map<String, Object>> lst = null;
		if (TextUtils.isEmpty(sql))
			return null;
		SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, columns == null ? new String[0] : columns);
		Map<String, Object> map = null;
		Object value = null;
		if (cursor != null) {
			lst = new ArrayList<Map<String, Object>>(cursor.getCount());
			List<String> column = new ArrayList<String>(cursor.getColumnCount());
			int n = cursor.getColumnCount();
			for (int i = 0; i < n; i++)
				column.add(cursor.getColumnName(i));
			while (cursor.moveToNext()) {
				map = new HashMap<String, Object>();
				for (int i = 0; i < n; i++) {
					String col = column.get(i);
					// types[i] picks the getter for column i, and a null entry or an index past
					// the end of types reads the column as a string; e.g. types {Long.class, null}
					// on columns id, title stores id as a Long and title as a String.
					if (types != null && i < types.length) {
						if (types[i] == null) {
							value = cursor.getString(i);
						} else {
							if (types[i].equals(Boolean.class) || types[i].equals(boolean.class)) {
								// Booleans are read as a long and stored as true for any non-zero
								// value, so 0 becomes false and 2 becomes true.
								value = cursor.getLong(i);
								if (value != null)
									value = ((Number) value).intValue() != 0;
							} else if (types[i].equals(Float.class) || types[i].equals(float.class))
								value = cursor.getFloat(i);
							else if (types[i].equals(Double.class) || types[i].equals(double.class))
								value = cursor.getDouble(i);
							else if (types[i].equals(Long.class) || types[i].equals(long.class))
								value = cursor.getLong(i);
							else if (types[i].equals(Integer.class) || types[i].equals(int.class))
								value = cursor.getInt(i);
							else if (Number.class.isAssignableFrom(types[i]) || types[i].equals(int.class)
									|| types[i].equals(long.class) || types[i].equals(short.class))
								value = cursor.getLong(i);
							else if (types[i].equals(byte[].class))
								value = cursor.getBlob(i);
							else
								value = cursor.getString(i);
						}
					} else {
						value = cursor.getString(i);
					}
					// A null read, as getString gives for an SQL NULL, leaves the key out of the
					// map, so callers see a missing key rather than a null value.
					if (value != null)
						map.put(col, value);
				}
				// A row whose values were all null gives an empty map and is dropped, so the list
				// can be shorter than the cursor's row count.
				if (map.size() > 0)
					lst.add(map);
			}
			cursor.close();
		} else {
			lst = new ArrayList<Map<String, Object>>();
		}
		return lst;
	}

	protected Map<String, Object> queryForMap(String sql, String[] columns, Class[] types, SQLiteDatabase db) {
		// Appends " limit 0,1" unless the statement already ends in a limit clause such as "limit
		// 5" or "LIMIT 10, 20", so at most one row is fetched.
		if (!sql.matches("(?is).+limit\\s*\\d+(\\s*,\\s*\\d+)?\\s*?$"))
			sql += " limit 0,1";
		Map<String, Object> rs = null;
		if (TextUtils.isEmpty(sql))
			return null;
		List<Map<String, Object>> lst = this.queryForList(sql, columns, types, db);
		// Returns the first kept row, or null when the query yields none.
		if (lst.size() > 0)
			rs = lst.get(0);
		return rs;
	}

	public void executeSql(String sql, Object[] params, SQLiteDatabase db) {
		// A null or read-only handle is swapped for the writable database before executing; params
		// bind to the statement's placeholders.
		if (db == null || db.isReadOnly())
			db = this.getWritableDatabase();
		if (TextUtils.isEmpty(sql))
			return;
		db.execSQL(sql, params == null ? new Object[0] : params);
	}

	public interface OnQueryDone {
		public void onResult(Object rs);
	}

	/**
	 * Creates the shared executor on first use; a null runnable is ignored.
	 */
	protected void submit(Runnable runnable) {
		if (executor == null)
			createExecutor();
		if (runnable != null)
			executor.submit(runnable);
	}

	public static void shutdownExecutor() {
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	public static void createExecutor() {
		if (executor != null)
			executor.shutdown();
		// A previous executor is shut down first, so tasks already queued on it still finish but
		// it takes no new ones.
		executor = Executors.newSingleThreadExecutor();
	}
}
