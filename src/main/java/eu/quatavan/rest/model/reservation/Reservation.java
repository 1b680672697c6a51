/*
 * Core reservation model read from server JSON, with helpers that decide who may act on it and how
 * its date is shown. A reservation counts as periodic when days is above zero and as a single
 * dated trip otherwise; getDateType and getTerm both follow that rule. Status maps each server
 * string to a constant and flags whether it still counts as active.
 */
package eu.quatavan.rest.model.reservation;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Active;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.ride.AbsTrip;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.util.DateUtils;

import java.lang.reflect.Field;

public class Reservation {

	@SerializedName("id")
	public int idReservation;
	public int idRoute;
	public int idDriver;
	public int idPassenger;
	public SqlDate date;
	public SqlDate dateFrom;
	public SqlDate dateTo;
	public Integer days;
	public int rooms;
	public String description;
	public boolean payment;
	public Status status;
	public Role initiator;
	public SqlDateTime dtCreate;
	public SqlDateTime dtExpiration;

	public static class Trip extends AbsTrip {
	}

	/**
	 * Only the party that did not initiate may accept, and only while the status is WAITING; a
	 * null id falls back to the session user. Example: for a passenger-initiated WAITING
	 * reservation the driver gets true and the passenger gets false.
	 */
	public boolean canByAcceptedBy(Integer idUser) {
		if (idUser == null)
			idUser = OtoSession.getInstance().getUser().idUser;
		if (this.idDriver == idUser)
			return status == Reservation.Status.WAITING && initiator == Role.PASSENGER;
		else if (this.idPassenger == idUser)
			return status == Reservation.Status.WAITING && initiator == Role.DRIVER;
		else
			return false;
	}

	public Route.DateType getDateType() {
		return days != null && days > 0 ? Route.DateType.PERIODIC : Route.DateType.SET;
	}

	public CharSequence getTerm() {
		if (days != null && days > 0)
			return DateUtils.daysToString(days);
		else
			return DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, this.date);
	}

	public Role getRole(int idUser) {
		if (this.idDriver == idUser)
			return Role.DRIVER;
		else if (this.idPassenger == idUser)
			return Role.PASSENGER;
		else
			return null;
	}

	public boolean canBeCancelled() {
		// status must not be null, since switching on a null enum throws a NullPointerException;
		// only WAITING and ACCEPTED can still be cancelled.
		switch (status) {
			case WAITING:
			case ACCEPTED:
				return true;

			default:
				return false;
		}
	}

	public enum Status {
		@SerializedName("waiting")
		WAITING(Active.ENABLED),
		@SerializedName("accepted")
		ACCEPTED(Active.ENABLED),
		@SerializedName("declined")
		DECLINED(Active.DISABLED),
		@SerializedName("driverCancelled")
		DRIVER_CANCELLED(Active.DISABLED),
		@SerializedName("passengerCancelled")
		PASSENGER_CANCELLED(Active.DISABLED),
		@SerializedName("cancelled")
		CANCELLED(Active.DISABLED),
		@SerializedName("expired")
		EXPIRED(Active.DISABLED);

		private Active mActive;

		private Status(Active active) {
			mActive = active;
		}

		@Override
		public String toString() {
			try {
				Field field = getClass().getDeclaredField(name());
				SerializedName annotation = field.getAnnotation(SerializedName.class);
				return annotation.value();
			}
			catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean isActive() {
			return mActive == Active.ENABLED;
		}
	}
}
