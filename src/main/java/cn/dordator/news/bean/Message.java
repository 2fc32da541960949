/*
 * Holds one stored push message. The constructor with fields takes the creation time in seconds,
 * while create reads a row whose created_at is in milliseconds; both end in the same Calendar.
 */
package cn.dordator.news.bean;

import android.database.Cursor;

import java.util.Calendar;

/**
 * 推送消息，对应 message 数据库的 message 表。status 为 2 表示已读；user_id 为 0 的消息对所有用户可见。
 */
public class Message implements Identifiable<Long> {
	/**
	 * Filled only by create from the id column and left 0 by both constructors; messageId is the
	 * separate message_id value.
	 */
	private long id;
	private long messageId;
	private int type;
	private String title;
	private String description;
	private String uri;
	private int status;
	private Calendar createdAt;
	private long userId;

	public Message() {
		createdAt = Calendar.getInstance();
	}

	/**
	 * @param createdAt 创建时间（秒）
	 */
	public Message(long messageId, int type, String title, String description, String uri, long createdAt) {
		this.messageId = messageId;
		this.type = type;
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.createdAt = Calendar.getInstance();
		// Multiplies in long, so there is no int overflow: 1500 seconds becomes 1,500,000 ms.
		this.createdAt.setTimeInMillis(createdAt * 1000);
	}

	/**
	 * 读取游标当前行，created_at 为毫秒。
	 */
	public static Message create(Cursor cursor) {
		Message message = new Message();
		// Every column read here must be in the cursor's projection; getColumnIndex returns -1 for
		// a missing one.
		message.id = cursor.getLong(cursor.getColumnIndex("id"));
		message.messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
		message.type = cursor.getInt(cursor.getColumnIndex("type"));
		message.title = cursor.getString(cursor.getColumnIndex("title"));
		message.description = cursor.getString(cursor.getColumnIndex("description"));
		message.uri = cursor.getString(cursor.getColumnIndex("uri"));
		message.status = cursor.getInt(cursor.getColumnIndex("status"));
		// Stored in milliseconds, so no conversion is made here.
		message.createdAt.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("created_at")));
		message.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
		return message;
	}

	@Override
	public Long getId() {
		return id;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUri() {
		return uri;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Calendar getCreatedAt() {
		return createdAt;
	}

	public long getUserId() {
		return userId;
	}
}
