/*
 * Holds one user activity record that newInstance fills from a server map through Utils
 * conversions. getEventDescription and getTargetDescription derive display text from event and
 * target on first call and cache it in the underscore fields. Nothing shown changes event or
 * target after newInstance, so the cached text stays current.
 */
package cn.dordator.news.bean;

import cn.dordator.news.common.Utils;

import java.util.Map;

public class UserEvent implements Identifiable<Long> {

	private static final long serialVersionUID = -523701369853558842L;
	private long id, target_id, target_source_id;
	private String avatar, nick_name, event, target, target_source_title,
			created_at, url, content;
	private String _eventDescription, _targetDescription;

	public static UserEvent newInstance(Map<String, Object> map) {
		UserEvent event = new UserEvent();
		event.id = Utils.toLongSafe(map.get("id"));
		event.avatar = Utils.toStringSafe(map.get("avatar"));

		event.nick_name = Utils.toStringSafe(map.get("nick_name"));
		event.event = Utils.toStringSafe(map.get("event"));
		event.target = Utils.toStringSafe(map.get("target"));
		event.target_id = Utils.toLongSafe(map.get("target_id"));
		event.target_source_id = Utils.toLongSafe(map.get("target_source_id"));
		event.target_source_title = Utils.toStringSafe(map
				.get("target_source_title"));
		event.created_at = Utils.toStringSafe(map.get("created_at"));
		event.content = Utils.toStringSafe(map.get("content"));
		event.url = Utils.toStringSafe(map
				.get("url"));
		return event;
	}

	public String getEventDescription() {
		if (null == _eventDescription) {
			// Joins event with the part of target after its last underscore: event "like" and
			// target "news_comment" give "like了您的comment". A target without an underscore is used
			// whole, since lastIndexOf gives -1 and the substring starts at 0.
			_eventDescription = event + "了您的"
					+ target.substring(target.lastIndexOf("_") + 1);
		}

		return _eventDescription;
	}

	// Part of target before the first underscore, or the whole target
	public String getTargetDescription() {
		if (null == _targetDescription) {
			_targetDescription = target;
			// The test is > 0, not >= 0, so a target that starts with an underscore, such as "_a",
			// is kept whole.
			if (target.indexOf("_") > 0) {
				_targetDescription = target.substring(0, target.indexOf("_"));
			}
		}
		return _targetDescription;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNickName() {
		return nick_name;
	}

	public String getEvent() {
		return event;
	}

	public String getTarget() {
		return target;
	}

	public long getTargetId() {
		return target_id;
	}

	public long getTargetSourceId() {
		return target_source_id;
	}

	public String getTargetSourceTitle() {
		return target_source_title;
	}

	public String getCreatedAt() {
		return created_at;
	}

	public String getUrl() {
		return url;
	}

	public String getContent() {
		return content;
	}

}
