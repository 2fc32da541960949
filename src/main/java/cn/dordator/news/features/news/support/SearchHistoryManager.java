/*
 * Stores search keywords with a millisecond timestamp in news_search_history and reads back the
 * newest ten. Every method runs its SQL synchronously on the caller's thread.
 */
package cn.dordator.news.features.news.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cn.dordator.news.AssetsDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchHistoryManager extends AssetsDataManager {

	public SearchHistoryManager(Context context) {
		super(context, "news_search_history", null, 1);
	}

	public void saveKeyword(String keyword) {
		SQLiteStatement statement = getWritableDatabase().compileStatement(
				String.format(
						"insert or replace into %s (keyword, created_at) values(?, ?)",
						"news_search_history"));
		statement.bindString(1, keyword);
		// Stored in milliseconds, unlike the seconds used by the read log.
		statement.bindLong(2, Calendar.getInstance().getTimeInMillis());
		statement.execute();
		statement.close();
	}

	public void clearHistory() {
		SQLiteStatement statement = getWritableDatabase().compileStatement(
				String.format("delete from %s", "news_search_history"));
		statement.execute();
		statement.close();
	}

	/**
	 * Ordering by created_at desc with limit 10 returns at most ten keywords, newest first. An
	 * empty table gives an empty list.
	 */
	public List<String> getRecentKeywords() {
		Cursor cursor = getReadableDatabase().rawQuery(
				String.format(
						"select * from %s order by created_at desc limit 10",
						"news_search_history"), new String[0]);
		List<String> keywords = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				// Reads column 0 of select *, so the keyword must be the table's first column.
				String keyword = cursor.getString(0);
				keywords.add(keyword);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return keywords;
	}
}
