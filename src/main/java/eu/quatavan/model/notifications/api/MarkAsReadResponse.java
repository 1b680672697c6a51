/*
 * Holds the mark-as-read reply; result is filled from the JSON key of the same name and read by
 * NotificationsManager.markAsRead.
 */
package eu.quatavan.model.notifications.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

public class MarkAsReadResponse extends BaseApiResponse implements Serializable {

	private static final long serialVersionUID = -3925764683684133917L;

	@Key
	public boolean result;
}
