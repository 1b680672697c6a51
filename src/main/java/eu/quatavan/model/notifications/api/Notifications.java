/*
 * Maps the full notifications reply: a list of notifications, each extending the header fields
 * with a component, a type id, a title and a list of action links. Paired @SerializedName and @Key
 * annotations bind the same JSON keys for both Gson and the Google HTTP client parser.
 */
package eu.quatavan.model.notifications.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;
import java.util.List;

public class Notifications extends BaseApiResponse implements Serializable {

	private static final long serialVersionUID = -7425467568148237978L;

	@Key
	public List<Notification> notifications;

	public static class Notification extends NotificationHeaders.NotificationHeader implements Serializable {

		private static final long serialVersionUID = -2065788879469728036L;

		/**
		 * The JSON keys component and typeId are read into textComponent and textType, so the
		 * field names differ from the wire names.
		 */
		@SerializedName("component")
		@Key("component")
		public String textComponent;

		@SerializedName("typeId")
		@Key("typeId")
		public String textType;

		@Key
		public String title;

		@SerializedName("links")
		@Key("links")
		public List<NotificationLink> links;
	}

	public enum NotificationLinkType {
		/**
		 * Gson reads each link type from its JSON string, such as conditionNoVehicle for
		 * CONDITION_NO_VEHICLE; any other string does not match a constant.
		 */
		@SerializedName("close") CLOSE, @SerializedName("redirect") REDIRECT,
		@SerializedName("extend") EXTEND, @SerializedName("condition") CONDITION,
		@SerializedName("conditionVerEmail") CONDITION_VER_EMAIL,
		@SerializedName("conditionNoVehicle") CONDITION_NO_VEHICLE
	}

	public static class NotificationLink implements Serializable {

		private static final long serialVersionUID = 7178789426081166101L;

		@Key
		public String text;

		@Key
		public NotificationLinkType type;

		@Key
		public String url;

		public enum Type {
			PRIMARY, SECONDARY
		};

	}
}
