/*
 * Extends a subscription record with scheduling of one exact wake-up alarm per route and a per-day
 * lock map. getNextTravelTime finds the next departure from tStart, dateType, date, days and
 * terms, and getNextAlarmTime skips departures that isAlarmValid rejects. setAlarm(Context) then
 * places the alarm UNLOCK_DEPART_PANEL_MINUTES before that departure, moving or cancelling the one
 * recorded in mNextAlarm. The broadcast targets AlarmReceiver with the route id, and mUnlocks
 * records days that were unlocked or locked.
 */
package eu.quatavan.model.routes;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.Subscriptions;
import eu.quatavan.lib.reflection.ReflectionCopier;
import eu.quatavan.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AlarmSubscription extends Subscriptions.Subscription
{

	// attributi privati
	private static final String ALARM_IDENTIFIER_PREFIX = "custom://eu.quatavan/alarm/route/";
	private static final String TAG = AlarmSubscription.class.getCanonicalName();
	/**
	 * Fire time of the alarm last scheduled by this object; null after cancelAlarm or
	 * restoreAlarm.
	 */
	private Calendar mNextAlarm = null;
	/**
	 * Days written by unlock or lock, each mapped to its status; isAlarmValid refuses any day
	 * marked LOCKED.
	 */
	private Map<OtoDate, UnlockStatus> mUnlocks = new LinkedHashMap<OtoDate, UnlockStatus>();

	public static final int ALLOW_ALARM_FOR_CONFIRMED_WHEN_OLDER_THAN_MINUTES = 20;
	public static final int UNLOCK_DEPART_PANEL_MINUTES = 20;

	public void update(Context context, Subscriptions.Subscription obj)
	{
		// Copies the fields of obj into this object before rescheduling, so the alarm follows the
		// new data.
		ReflectionCopier.factory(this, obj).copy();
		setAlarm(context);
	}

	public void setAlarm(Context context)
	{
		// Only departures after now plus 20 minutes are searched, so the alarm, set 20 minutes
		// earlier, lands in the future. At 09:00 a trip at 09:10 is skipped, while one at 09:30
		// gives an alarm at 09:10.
		Date next = new Date(System.currentTimeMillis() + UNLOCK_DEPART_PANEL_MINUTES * (1000 * 60));
		Calendar calNextAlarm = getNextAlarmTime(next);
		boolean isValid = (calNextAlarm != null) && isAlarmAllowed() ; 
		Calendar calNextAlarmBefore = (calNextAlarm != null) ? (Calendar) calNextAlarm.clone() : null;
		if (calNextAlarmBefore != null)
			calNextAlarmBefore.add(Calendar.MINUTE, -1 * UNLOCK_DEPART_PANEL_MINUTES);

		// A set alarm with a valid target is moved only when its time differs. A set alarm with no
		// valid target is cancelled. With no alarm, a valid target schedules one, and no target
		// does nothing.
		if (isAlarmSet() && isValid)
		{
			// se trovo che esiste gia' un allarme schedulato, confronto
			// l'allarme corrente con quello nuovo e se sono diversi, reimposto
			// l'allarme
			if (calNextAlarmBefore.compareTo(mNextAlarm) != 0)
				setAlarm(context, calNextAlarmBefore);
		} else if (isAlarmSet() && !isValid)
		{
			// presente un allarme ma non più valido, lo cancello
			cancelAlarm(context);
		} else if (!isAlarmSet() && isValid)
		{
			// nessun allarme impostato, ne setto uno nuovo
			setAlarm(context, calNextAlarmBefore);
		}
	}

	public void restoreAlarm(Context context)
	{
		// Clearing mNextAlarm makes isAlarmSet false, so setAlarm schedules again even when the
		// stored time equals the computed one.
		mNextAlarm = null;
		setAlarm(context);
	}

	public boolean isExpired()
	{
		// Expired once dtActiveTo lies more than seven days (604,800,000 ms, within int range) in
		// the past; a null dtActiveTo never expires.
		return (dtActiveTo != null && dtActiveTo.before(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000)));
	}

	public boolean isAlarmSet()
	{
		// An alarm time already past counts as not set, so setAlarm schedules a new alarm instead
		// of comparing.
		return (mNextAlarm != null && mNextAlarm.getTime().after(new Date()));
	}

	public Calendar getNextTravelTime(Date next)
	{
		// TODO: gestire meglio le occorrenze future di un subscription
		// e' possibile dettagliare il range di tempo (ad es. imponendo i
		// seguenti filtri
		// - tra
		// - solo nei giorni...
		Date maxDate = new Date(System.currentTimeMillis() + 364L * 24 * (60 * 60 * 1000)); // max 364gg
		Calendar calRecurrence = GregorianCalendar.getInstance();
		if (next != null)
		{
			calRecurrence.setTime(next);
		}
		// Seconds and milliseconds are cleared and hour and minute are copied from tStart.
		// Candidates therefore match tStart to the minute, and repeated calls give equal Calendars
		// for the same trip.
		calRecurrence.set(Calendar.SECOND, 0);
		calRecurrence.set(Calendar.MILLISECOND, 0);

		Calendar calTime = GregorianCalendar.getInstance();
		calTime.setTime(tStart);
		calRecurrence.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
		calRecurrence.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));

		// calcolo il prossimo incontro in base al tipo di occorrenza

		switch (dateType)
		{
			case SET:
			{
				// Only the day comes from date. The single candidate becomes null if it is not
				// strictly after next, is already past, or falls on a day with a term.
				Calendar calDate = GregorianCalendar.getInstance();
				calDate.setTime(date);
				calRecurrence.set(Calendar.YEAR, calDate.get(Calendar.YEAR));
				calRecurrence.set(Calendar.MONTH, calDate.get(Calendar.MONTH));
				calRecurrence.set(Calendar.DAY_OF_MONTH, calDate.get(Calendar.DAY_OF_MONTH));
				if (!isTripValid(calRecurrence, next))
					calRecurrence = null;
				break;
			}

			case PERIODIC:
			{
				while (true)
				{
					// Steps one day at a time from next, or from today, until a day is valid or
					// maxDate is passed.
					if (isTripValid(calRecurrence, next))
					{
						break;
					} else
					{
						calRecurrence.add(Calendar.DATE, 1);
						if (calRecurrence.getTime().after(maxDate))
						{
							calRecurrence = null;
							break;
						}
					}
				}
				break;
			}
			default:
			{
				throw new IllegalStateException("Wrong dateType: " + dateType.name());
			}

		}

		return calRecurrence;
	}

	public Calendar getNextAlarmTime(Date next)
	{

		// When isAlarmValid rejects a trip, the search restarts strictly after it. For PERIODIC
		// this reaches the next matching day; for SET the second search finds nothing and returns
		// null.
		Calendar calTrip = getNextTravelTime(next);
		if (calTrip != null && !isAlarmValid(calTrip))
			calTrip = getNextAlarmTime(calTrip.getTime());

		return calTrip;
	}

	private boolean isTripValid(Calendar calTrip, Date next)
	{
		boolean valid = false;
		// The candidate must be strictly after next and not in the past.
		if ((next == null || next.compareTo(calTrip.getTime()) < 0) && !(calTrip.getTime().before(new Date())))
		{
			Calendar calTime = GregorianCalendar.getInstance();
			calTime.setTime(tStart);
			if ((calTrip.get(Calendar.HOUR_OF_DAY) == calTime.get(Calendar.HOUR_OF_DAY)) && (calTrip.get(Calendar.MINUTE) == calTime.get(Calendar.MINUTE)))
			{
				if (dateType == DateType.PERIODIC)
				{
					int dayOfWeek = DateUtils.convertDayOfWeek(calTrip);
					// days is a bitmask indexed by DateUtils.convertDayOfWeek. A day is allowed
					// only if bit 1 << dayOfWeek is set, so dayOfWeek 2 needs the bit of value 4.
					if (((1 << dayOfWeek) & days) == 0) 	// usciamo
						return valid;
				}
				
				// Any term on the same day makes the trip invalid, whatever its status.
				Subscriptions.SubscriptionTerm term = getTerm(calTrip.getTime());
				if (term == null)
					valid = true;
			}
		}
		return valid;
	}

	public boolean isAlarmAllowed()
	{
		boolean allowed = false;
		// Allowed only while ACTIVE and not past dtActiveTo (null means no end), and only with at
		// least one subscriber or reservation.
		if (status == Status.ACTIVE && (dtActiveTo == null || !(new Date().after(dtActiveTo))))
		{
			boolean subs = (subscribers != null && subscribers.size() > 0);
			boolean res = (reservations != null && reservations.size() > 0);
			if (subs || res)
				allowed = true;
		}
		return allowed;

	}

	public boolean isAlarmValid(Calendar calTrip)
	{
		boolean valid = false;

		// controllo se:
		// la data è >= dell'orario e data corrente e
		// il giorno non è bloccato e
		// non ci sono term nel giorno selezionato

		if (!calTrip.getTime().before(new Date()))
		{
			Date date = DateUtils.truncateToDate(calTrip.getTime(), false);
			if (!isLocked(date))
			{

				// per le subscription a data fissa l'allarme è valido solo se
				// la partenza è successiva di oltre
				// ALLOW_ALARM_FOR_CONFIRMED_WHEN_OLDER_THAN_MINUTES minuti
				// alla creazione

				if (dateType == DateType.SET)
				{
					// Combines the day of date with the hour and minute of tStart. A departure 60
					// minutes after dtCreate is allowed; one 15 minutes after is refused.
					Calendar calDeparture = GregorianCalendar.getInstance();
					calDeparture.setTime(this.date);
					Calendar calStart = GregorianCalendar.getInstance();
					calStart.setTime(tStart);
					calDeparture.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
					calDeparture.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE));
					Date departureDate = calDeparture.getTime();
					// The difference is in milliseconds, and the long division by 60000 already
					// truncates. Exactly 20 minutes is refused; 21 is allowed.
					int elapsedTimeInMinutes = (int) Math.floor((departureDate.getTime() - dtCreate.getTime()) / (1000 * 60));
					if (elapsedTimeInMinutes <= ALLOW_ALARM_FOR_CONFIRMED_WHEN_OLDER_THAN_MINUTES)
					{
						return valid;
					}
				}

				// A term on the same day is logged and leaves the alarm invalid.
				Subscriptions.SubscriptionTerm term = getTerm(calTrip.getTime());
				if (term != null)
				{
					Log.d(TAG, "foundTerm: date=" + DateUtils.format(DateUtils.Format.SQL_DATETIME, calTrip.getTime()) + ", status=" + term.status.name());
				} else
					valid = true;
			}
		}
		return valid;
	}

	public Subscriptions.SubscriptionTerm getTerm(Date date)
	{
		Subscriptions.SubscriptionTerm term = null;
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);
		// Returns the first term whose date falls on the same calendar day (year and day of year)
		// in the default time zone, or null if none does.
		for (Iterator<Subscriptions.SubscriptionTerm> iterator = terms.iterator(); iterator.hasNext();)
		{
			term = iterator.next();
			Calendar calTerm = Calendar.getInstance();
			calTerm.setTime(term.date);
			boolean sameDate = calDate.get(Calendar.YEAR) == calTerm.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == calTerm.get(Calendar.DAY_OF_YEAR);
			if (sameDate)
				return term;
		}
		term = null;

		return term;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean setAlarm(Context context, Calendar when)
	{
		boolean result = false;
		// The formatter takes the alarm's own time zone; it is used only for the log line.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(when.getTimeZone());
		Log.d(TAG, "setAlarmForRoute: idRoute=" + idRoute + ", when=" + sdf.format(when.getTime()));

		PendingIntent pIntent = getIntentForRoute(context);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null)
		{
			// setExact is used from KITKAT on, and set before it. RTC_WAKEUP wakes the device at
			// that wall-clock time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				alarmMgr.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pIntent);
			else
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pIntent);
			// mNextAlarm is recorded only when the AlarmManager was obtained; otherwise it keeps
			// its previous value.
			mNextAlarm = when;
			result = true;
		}
		return result;
	}

	public boolean cancelAlarm(Context context)
	{
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = getIntentForRoute(context);
		boolean result;
		if (alarmMgr != null)
		{
			// The PendingIntent is built the same way as in setAlarm, so it matches the scheduled
			// one and cancel removes it.
			alarmMgr.cancel(pIntent);
			mNextAlarm = null;
			result = true;
		} else
			result = false;

		return result;
	}

	private PendingIntent getIntentForRoute(Context context)
	{
		// prepara l'intent su cui deve lanciare l'allarme
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(AlarmReceiver.BUNDLE_KEY_ID_ROUTE, idRoute);
		// The request code is always 0, so the data URI is what keeps each route's PendingIntent
		// distinct. Without it, one route's alarm would replace another's.
		intent.setData(Uri.parse(ALARM_IDENTIFIER_PREFIX + idRoute)); // rende l'intent univoco per route
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	private enum UnlockStatus
	{
		LOCKED, UNLOCKED
	}
	
	public void unlock(Date dateIdentifier)
	{
		Date date = DateUtils.truncateToDate(dateIdentifier, false);
		// unlock adds an entry only when containsKey reports the day absent, while lock always
		// writes and replaces any earlier status.
		if (!mUnlocks.containsKey(date))
			mUnlocks.put(new OtoDate(date.getTime()),UnlockStatus.UNLOCKED);
	}
	
	public void lock(Date dateIdentifier)
	{
		Date date = DateUtils.truncateToDate(dateIdentifier, false);
		 mUnlocks.put(new OtoDate(date.getTime()),UnlockStatus.LOCKED);
	}
	
	public boolean isUnlocked (Date dateIdentifier)
	{
		Date date = DateUtils.truncateToDate(dateIdentifier, false);
		return (mUnlocks.containsKey(date) && mUnlocks.get(date) == UnlockStatus.UNLOCKED);
	}
	
	public boolean isLocked (Date dateIdentifier)
	{
		Date date = DateUtils.truncateToDate(dateIdentifier, false);
		// A day with no entry is neither locked nor unlocked.
		return (mUnlocks.containsKey(date) && mUnlocks.get(date) == UnlockStatus.LOCKED);
	}
}
