/*
 * Maps a reply holding a list of notification headers, with each @Key field filled from the JSON
 * key of the same name. NotificationHeader is also the base class of Notifications.Notification,
 * which adds further fields, so the comparator and the cache can use these header fields on full
 * notifications.
 */
package eu.quatavan.model.notifications.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;
import java.util.List;

public class NotificationHeaders extends BaseApiResponse implements Serializable {

	private static final long serialVersionUID = -7425467568148237978L;

	@Key
	public List<NotificationHeader> notifications;

	public static class NotificationHeader implements Serializable {

		private static final long serialVersionUID = -2065788879469728036L;

		@Key
		public int id;

		@Key
		public String icon;

		@Key
		public String userRelatedPhoto;

		@Key
		public String content;

		@Key
		public int time;

		@Key
		public boolean unread;

		@Key
		public String url;

		@Key
		public String timeString;

		@Key
		public String hash;

		@Key
		public int priority;

		@Key
		public boolean additional;

	}
}
