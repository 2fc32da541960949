/*
 * Saving a message adds one to the addon count for its user_id; updateStatus with status 2 takes
 * one away. updateStatusByUser and deleteMessages change rows without touching that count. Queries
 * by user go through userFilter, which always includes the rows whose user_id is 0. Both find
 * methods throw when no row matches, and callers here catch and log that.
 */
package cn.dordator.news.features.message.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import cn.dordator.news.AppContext;
import cn.dordator.news.AssetsDataManager;
import cn.dordator.news.bean.Message;
import cn.dordator.news.common.Q;
import cn.dordator.news.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores messages in the "message" database and keeps the message badge count in step through
 * AppContext.assetsManager.
 */
public class MessageManager extends AssetsDataManager {

	public MessageManager(Context context) {
		super(context, "message", null, 1);
	}
	
	public Message saveMessage(Message message) {
		SQLiteDatabase db = getWritableDatabase();
		
		SQLiteStatement st = db.compileStatement("insert into message "
				+ "(message_id, type, title, description, uri, status, created_at, user_id) values"
				+ "(?, ?, ?, ?, ?, ?, ?, ?)");
		st.bindLong(1, message.getMessageId());
		st.bindLong(2, message.getType());
		st.bindString(3, message.getTitle());
		st.bindString(4, message.getDescription());
		st.bindString(5, message.getUri());
		st.bindLong(6, message.getStatus());
		// created_at is stored as epoch milliseconds.
		st.bindLong(7, message.getCreatedAt().getTimeInMillis());
		st.bindLong(8, message.getUserId());

		st.execute();
		st.close();
		
		// Counted against the message's user_id, including 0.
		AppContext.assetsManager.incrementAddon(message.getUserId(), "message");
		
		try {
			// Reads the row back so the returned Message carries its database id; if that fails,
			// an empty Message is returned instead.
			return findMessageByMessageId(message.getMessageId(), message.getType());
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
		}
		return new Message();
	}
	
	public void updateStatus(long id, int status) {
		SQLiteDatabase db = getWritableDatabase();
		
		SQLiteStatement st = db.compileStatement("update message set status = ? where id = ?");
		st.bindLong(1, status);
		st.bindLong(2, id);
		st.execute();
		st.close();
		
		// The decrement runs on every call with status 2, whatever the row's previous status was.
		if (2 == status) {
			try {
				// If the id is gone the exception is logged and the count stays unchanged.
				Message message = findMessageById(id);
				AppContext.assetsManager.decrementAddon(message.getUserId(), "message");
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.getMessage());
			}
		}
	}
	
	public void updateStatusByUser(long userId, int status) {
		SQLiteDatabase db = getWritableDatabase();
		
		SQLiteStatement st = db.compileStatement("update message set status = ? where " 
				+ userFilter(userId));
		st.bindLong(1, status);
		st.execute();
		st.close();
	}
	
	/**
	 * The ids are joined into an IN list, e.g. ids 3 and 5 -> "in (3,5)", so only the given
	 * messages are deleted.
	 */
	public void deleteMessages(List<Message> list) {
		SQLiteDatabase db = getWritableDatabase();
		
		// Each message's getId value is collected into the list; deleting does not change the
		// addon count.
		SQLiteStatement st = db.compileStatement("delete from message where id in ("
									+ StringUtils.join(Arrays.asList(Q.collect(list, "getId", Long.class)), 
											",") + ")");
		st.execute();
		st.close();
	}
	
	public Message findMessageByMessageId(long messageId, int type) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		
		String sql = "select * from message where message_id = ? and type = ?";
		String[] selectionArgs = new String[]{"" + messageId, "" + type};

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		// The cursor is closed before throwing, so an empty result leaves no cursor open.
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new Exception("object not found");
		}

		// When several rows share the message_id and type, only the first is used.
		Message message = Message.create(cursor);
		cursor.close();

		return message;
	}
	
	public Message findMessageById(long id) throws Exception {
		SQLiteDatabase db = getReadableDatabase();
		
		String sql = "select * from message where id = ?";
		String[] selectionArgs = new String[]{"" + id};

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new Exception("object not found");
		}

		Message message = Message.create(cursor);
		cursor.close();

		return message;
	}
	
	public List<Message> listMessages(long userId) {
		SQLiteDatabase db = getReadableDatabase();
		
		String sql = "select * from message where " + userFilter(userId)
				+ " order by id desc limit 100";
		// Empty because the user filter is written straight into the SQL.
		String[] selectionArgs = new String[0];

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		List<Message> list = new ArrayList<Message>();
		if (cursor.moveToFirst()) {
			do {
				list.add(Message.create(cursor));
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		return list;
	}
	
	public int countMessages(long userId) {
		SQLiteDatabase db = getReadableDatabase();
		
		String sql = "select message_id from message where " + userFilter(userId);
				
		Cursor cursor = db.rawQuery(sql, new String[0]);
		// Uses the same filter as listMessages but has no 100-row limit, so it can be larger than
		// the list's size.
		int count = cursor.getCount();
		cursor.close();

		return count;
	}
	
	// messages with user_id 0 are visible to everyone
	private String userFilter(long userId) {
		// For example, userId 42 gives " user_id = 0  or user_id = 42", while 0 or a negative id
		// gives only the user_id 0 rows.
		return 0 < userId? " user_id = 0 "
				+ " or user_id = " + userId : " user_id = 0 ";
	}

}
