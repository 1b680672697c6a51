/*
 * Gson-filled data holder for one rating: sender and recipient, the sender's role, score, comment,
 * status, creation time in three forms and the related reservation; hash and date are read from
 * the JSON keys key and dtCreate.
 */
package eu.quatavan.rest.model.rating;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.reservation.ReservationAddress;

public class Rating {

	public Integer id;
	@SerializedName("key")
	public String hash;
	public User userFrom;
	public User userTo;
	public Role sender;
	public int rate;
	public String comment;
	public Status status;
	@SerializedName("dtCreate")
	public SqlDateTime date;
	public TimestampDate timeCreated;
	public String timeCreatedString;
	public ReservationAddress reservation;
}
