package eu.quatavan.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.session.OtoPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps an offset between the device clock and the server clock. The offset is local minus server,
 * so it is positive when the device clock runs ahead.
 */
public class DateUtils extends android.text.format.DateUtils {
	private static final String TAG = eu.quatavan.util.DateUtils.class.getName();
	
	public final static String FORMAT_DATETIME = "dd-MM-yyyy HH:mm";

	/**
	 * 24 * 60 * 60.
	 */
	public static final long SECONDS_PER_DAY = 86400;
	
	/**
	 * Key, to save the difference of current time and server time in mills to the preferences
	 */
	public static final String KEY_SERVER_TIME_DIFF = "eu.quatavan.BootSettings.KEY_SERVER_TIME_DIFF";
	
	
	public enum Format {
		OTO_TIME("HH:mm"),
		OTO_DATE("dd-MM-yyyy"),
		OTO_DATETIME(DateUtils.FORMAT_DATETIME),
		OTO_DATETIMESEC("dd-MM-yyyy HH:mm:ss"),
		SQL_DATE("yyyy-MM-dd"),
		SQL_DATETIME("yyyy-MM-dd HH:mm:ss"),
		WEEKDAY_DATE_MONTH("EEE, d MMM"),
		WEEKDAYLONG_DATE_MONTH("EEEE, d MMM"),
		/**
		 * Has no pattern. getFormat returns null, and format() hands it to getRelativeDateString.
		 */
		RELATIVE_DATE(null);
		
        private String mFormat;
        
        private Format(String format) {
        	mFormat = format;
        }

		public String getFormat() {
			return mFormat;
		}
        
		public String format(Date date) {
			switch(this) {
			case RELATIVE_DATE:
				return (String) getRelativeDateString(date, false);
			default:
				// A new formatter on every call, because SimpleDateFormat is not thread-safe.
				return new SimpleDateFormat(mFormat, java.util.Locale.getDefault()).format(date);
			}
		}
		
		public String format(Calendar calendar) {
			return format(calendar.getTime());
		}

	};


	/**
	 * Cached time difference between current time and server time
	 * @see #setServerTimeMills(long)
	 */
	private static Long mTimeDiffMills;

	/**
	 * Get current time based on server time
	 * @return
	 */
	public static long currentTimeMillis() {
		// Local 10:00:05 with an offset of 5000 ms gives server 10:00:00.
		return System.currentTimeMillis() - serverTimeDiffMills();
	}
	
	public static int currentTime() {
		// Unix seconds, which fit an int only until early 2038.
		return (int) (currentTimeMillis() / 1000);
	}
	
	/**
	 * Adjust the difference between the local clock and server time and store it in the preferences.
	 * @param serverTime
	 */
	public static void setServerTimeMills(long serverTime) {
		// Server 10:00:00 seen at local 10:00:05 stores 5000. The value is kept in memory and in
		// preferences, so it survives a restart.
		mTimeDiffMills = System.currentTimeMillis() - serverTime;
		OtoPreferences.getInstance().save(KEY_SERVER_TIME_DIFF, mTimeDiffMills);
		
		Log.d(TAG, "setServerTime: serverTime=" + serverTime + ", localTime=" + System.currentTimeMillis() + ", difference=" + mTimeDiffMills);

		TimeZone tz = Calendar.getInstance().getTimeZone();
		SimpleDateFormat sdf = new SimpleDateFormat(Format.OTO_DATETIMESEC.getFormat(), java.util.Locale.getDefault());
		sdf.setTimeZone(tz);
		Log.d(TAG, "setServerTime: serverTime=" + sdf.format(new Date(serverTime)) + ", localTime=" + sdf.format(new Date()) + ", timeZone=" + tz.getDisplayName());
		
		// Only for logging. 3,725,000 ms gives 1 h, 2 min, 5 s. A negative offset gives negative
		// parts, because integer division truncates toward zero.
		int diffSek = (int) serverTimeDiffMills() / 1000;
		int hour = (int) Math.floor(diffSek / 3600);
		diffSek = diffSek - (hour * 3600);
		int min = (int) Math.floor(diffSek / 60);
		diffSek = diffSek - (min * 60);
		Log.d(TAG, "difference: hour=" + hour + ", min=" + min + ", sek=" + diffSek);
	}


	/**
	 * Get current time based on server time
	 * @return
	 */
	public static Date currentDate() {
		return new Date(currentTimeMillis());
	}
	
	/**
	 * Get current time in short date format delivering only date time, without timezone
	 * Note: This should only be used for debugging or testing purposes. As the timezone is not relevant, the time might
	 * be wrong!
	 */
	public static String currentDateTimeString() {
		return getDateTimeString(new Date());
	}
	
	public static String getDateTimeString(Date date) {
		return new SimpleDateFormat(FORMAT_DATETIME, java.util.Locale.getDefault()).format(date);
	}
	
	
	public static CharSequence getRelativeTimeSpanString(long time, boolean isServerTime) {
		if(isServerTime) {
			// Adding the offset moves a server timestamp onto the device clock, which
			// getRelativeCloseTimeString compares against.
			time += serverTimeDiffMills();
		}
		// Near-time phrases win. null means none applies, so the platform string is used.
		CharSequence result = getRelativeCloseTimeString(time);
		
		if(result == null) {
			return DateUtils.getRelativeTimeSpanString(time);
		} else {
			return result;
		}
	}
	
	public static CharSequence getRelativeDateTimeString(long time, boolean isServerTime) {
		if(isServerTime) {
			time += serverTimeDiffMills();
		}
		CharSequence result = getRelativeCloseTimeString(time);
		
		if(result == null) {
			// Minute resolution. Anything older than 3 days is shown as an absolute date instead
			// of a relative one.
			return DateUtils.getRelativeDateTimeString(IocApplication.getAppContext(), time, MINUTE_IN_MILLIS, 3 * DAY_IN_MILLIS, FORMAT_ABBREV_MONTH | FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_24HOUR);
		} else {
			return result;
		}
	}
	
	/**
	 * Get a close-time string relative to the given time span.
	 * @param time
	 * @return
	 */
	private static CharSequence getRelativeCloseTimeString(long time) {
		// Compares against the raw device clock, so time must already be in device-clock terms.
		long now = System.currentTimeMillis();
		boolean past = true;
		if(now >= time) {
			past = true;
		} else {
			past = false;
		}
		long diff = Math.abs(now - time);
        // Distance in epoch day numbers in UTC. The sign is carried by past.
        long days = Math.abs( ((long) Math.floor(now / DAY_IN_MILLIS)) - ((long) Math.floor(time / DAY_IN_MILLIS)) );

        Context context = IocApplication.getAppContext();
        Resources res = context.getResources();
        
        if (diff < MINUTE_IN_MILLIS) {
            if (past) {
                return res.getString(R.string.less_than_minute_ago);
            } else {
                return res.getString(R.string.in_less_than_minute);
            }

        } else if(days == 1) {
        	String dateString = formatDateRange(context, time, time, FORMAT_SHOW_TIME);
        	if (past) {
                return res.getString(R.string.yesterday_time, dateString);
            } else {
                return res.getString(R.string.tomorrow_time, dateString);
            }

        } else if(days == 2) {
        	String dateString = formatDateRange(context, time, time, FORMAT_SHOW_TIME);
        	if (past) {
                return res.getString(R.string.day_before_yesterday_time, dateString);
            } else {
                return res.getString(R.string.day_after_tomorrow_time, dateString);
            }
        }
        return null;
	}
	
	public static CharSequence getRelativeDateString(Date date, boolean isServerTime) {
		return getRelativeDateString(date.getTime(), isServerTime);
	}
	
	public static CharSequence getRelativeDateString(long date, boolean isServerTime) {
		long now = System.currentTimeMillis();
		if(isServerTime) {
			date += serverTimeDiffMills();
		}
		boolean past = true;
		if(now >= date) {
			past = true;
		} else {
			past = false;
		}
		// Both sides are cut to local midnight first, so this counts calendar days, not 24-hour
		// spans. For example, 23:50 yesterday and 00:10 today give 1. The sign is carried by past.
		long diffDays = Math.abs( ((long) Math.floor(truncateToDate(now, false) / DAY_IN_MILLIS)) - ((long) Math.floor(truncateToDate(date, false) / DAY_IN_MILLIS)) );
		Log.d(TAG, "getRelativeDateString: date=" + truncateToDate(new Date(date), false) + ", now=" + new Date() + ", daysDiff=" + diffDays);
		
        Context context = IocApplication.getAppContext();
        Resources res = context.getResources();
        if (diffDays == 0) {
        	return res.getString(R.string.today);
        } else if(diffDays == 1) {
        	if (past) {
                return res.getString(R.string.yesterday);
            } else {
                return res.getString(R.string.tomorrow);
            }
        } else if(diffDays == 2) {
        	if (past) {
                return res.getString(R.string.day_before_yesterday);
            } else {
                return res.getString(R.string.day_after_tomorrow);
            }
        } else {
        	return formatDateRange(context, date, date, DateUtils.FORMAT_SHOW_DATE);
        }
        
        
	}

	public static CharSequence getDateString(Date date, boolean isServerTime) {
		return getDateString(date.getTime(), isServerTime);
	}

	public static CharSequence getDateString(long date, boolean isServerTime) {
		if (isServerTime) {
			date += serverTimeDiffMills();
		}
		return formatDateRange(IocApplication.getAppContext(), date, date, DateUtils.FORMAT_SHOW_DATE);
	}
	
	/**
	 * Converts a date for a server to a local time date.<br>
	 * Use this method on all dates which comes from server to take device time difference into account!
	 */
	public static Date fromServerTime(Date date) {
		// A null date means the current device time.
		Calendar calendar = GregorianCalendar.getInstance();
		if(date != null) {
			calendar.setTime(date);
		}
		// This adds the offset and toServerTime subtracts it, so the two calls undo each other.
		calendar.add(Calendar.MILLISECOND, (int) serverTimeDiffMills());
		return calendar.getTime();
	}
	
	/**
	 * Converts a date to a server time<br>
	 * Use this method on all dates which should be send to a server to take device time difference into account!
	 */
	public static Date toServerTime(Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		if(date != null) {
			calendar.setTime(date);
		}
		calendar.add(Calendar.MILLISECOND, (int) -serverTimeDiffMills());
		return calendar.getTime();
	}

	public static String format(Date date) {
		return format(Format.OTO_DATETIMESEC, date);
	}
	
	public static String format(Format format, Date date) {
		return format.format(date);
	}
	
	public static String format(String format, Date date) {
		return new SimpleDateFormat(format, java.util.Locale.getDefault()).format(date);
	}
	
	
	public static long truncateToDate(long timeInMills, boolean isServerTime) {
		Date date = new Date(timeInMills);
		date = truncateToDate(date, isServerTime);
		return date.getTime();
	}

	/**
	 * Truncate date object from unneeded time fields and cleans it up.
	 * @param date The date which includes time to truncate
	 * @param isServerTime Whether time adjustment is needed
	 * @return New date object without needles time fields
	 */
	public static Date truncateToDate(Date date, boolean isServerTime) {
		// Uses the default time zone. A null date truncates today.
		Calendar calendar = new GregorianCalendar();
		if(date != null) {
			calendar.setTime(date);
		}
		
		calendar = truncateToDate(calendar, isServerTime);
		
		return calendar.getTime();
	}

	/**
	 * Truncate date object from unneeded time fields and cleans it up.
	 * @param calendar The date which includes time to truncate
	 * @param isServerTime Whether time adjustment is needed
	 * @return New calendar object without needles time fields
	 */
	public static Calendar truncateToDate(Calendar calendar, boolean isServerTime) {
		// Cloned so the caller's calendar is left unchanged.
		calendar = (Calendar) calendar.clone();
		if(isServerTime) {
			calendar.add(Calendar.MILLISECOND, (int) serverTimeDiffMills());
		}
		
		// Remove the time portion
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar;
	}
	
	/**
	 * Calculate weekday index
	 * @param calendar Calendar to get the index
	 * @return 0=monday, 1=tuesday, ... , 6=sunday
	 */
	public static int convertDayOfWeek(Calendar calendar) {
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Monday (2+5)%7 gives 0, and Sunday (1+5)%7
		// gives 6.
		return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * ask for a weekdaynumber if the given date is within this day
	 * @param cal Calendar of which weekday you want to ask
	 * @param weekday
	 *            Weekday number the binary way (or events). (0=monday, 1=tuesday, ..., 6=sunday)
	 * @return True, if weekday number matches the date.
	 */
	public static boolean isWeekdayMatch(Calendar cal, int weekday) {
		// weekday is a bitmask, not an index. For example, 0b0000101 means Monday and Wednesday.
		int day2Check = 1 << convertDayOfWeek(cal);
		return (weekday & day2Check) == day2Check;
	}
	
	public static long daysBetween(Date fromDate, Date toDate) {
		long fromDateM = truncateToDate(fromDate, false).getTime() / 1000;
		long toDateM = truncateToDate(toDate, false).getTime() / 1000;
		
		long diffSecs = toDateM - fromDateM;
		
		// Half day addition/substraction to keep correct days
		if(diffSecs >= 0) {
			// Rounds to the nearest day, so a 23-hour or 25-hour day across a DST change still
			// counts as one. 82,800 s + 43,200 = 126,000, and 126,000 / 86,400 = 1.
			diffSecs = diffSecs + (SECONDS_PER_DAY / 2);
		} else {
			diffSecs = diffSecs - (SECONDS_PER_DAY / 2);
		}
		
		return diffSecs / SECONDS_PER_DAY;
	}
	
	public static String formatDuration(long durationInMilliseconds) {
		StringBuilder result = new StringBuilder();
		// 3,725,000 ms gives "01h 02m 05s", 65,000 gives "01m 05s", and 0 gives "00s". Hours are
		// not wrapped at 24, and milliseconds are dropped.
		int sekDiff = (int) (durationInMilliseconds / 1000);
		int hour = (int) Math.floor(sekDiff / 3600);
		sekDiff = sekDiff - (hour * 3600);
		int min = (int) Math.floor(sekDiff / 60);
		sekDiff = sekDiff - (min * 60);
		
		
		if(hour > 0) {
			result.append(String.format(Locale.getDefault(), "%02d", hour));
			result.append("h ");
		}
		if(min > 0) {
			result.append(String.format(Locale.getDefault(), "%02d", min));
			result.append("m ");
		}
		result.append(String.format(Locale.getDefault(), "%02d", sekDiff));
		result.append("s");
		
		return result.toString();
	}
	


	public static CharSequence formatRelativeTimeSpanString(long date, boolean isServerTime) {
		long now = System.currentTimeMillis();
		if(isServerTime) {
			date += serverTimeDiffMills();
		}
		long diffDays = Math.abs( ((long) Math.floor(truncateToDate(now, false) / DAY_IN_MILLIS)) - ((long) Math.floor(truncateToDate(date, false) / DAY_IN_MILLIS)) );
		Log.d(TAG, "getRelativeDateString: date=" + truncateToDate(new Date(date), false) + ", now=" + new Date() + ", daysDiff=" + diffDays);
		
        Context context = IocApplication.getAppContext();
        Resources res = context.getResources();
        if (diffDays == 0) {
        	// The same calendar day gets a time-span phrase, and other days get a date-time
        	// string. Both are lowercased.
        	return getRelativeTimeSpanString(date).toString().toLowerCase();
        } else {
        	return getRelativeDateTimeString(date, false).toString().toLowerCase();
        }
        
        
	}
	
	
	
	/**
	 * parse stored list of days to readable text
	 * @param days stored as bitmask
	 * @return
	 */
	public static String daysToString(Integer days) {
		if(days == null) {
			return "";
		}
		int[] weekdays = new int[] { R.string.monday_short, R.string.tuesday_short,
				R.string.wednesday_short, R.string.thursday_short, R.string.friday_short,
				R.string.saturday_short, R.string.sunday_short };

		StringBuilder result = new StringBuilder();
		for (int a = 0; a < weekdays.length; a++) {
			// Bit 0 is Monday and bit 6 is Sunday, matching convertDayOfWeek.
			if ((days & (1 << a)) > 0) {
				result.append(Base.getString(weekdays[a]));
				result.append(", ");
			}
		}
		// remove last comma
		if (result.length() > 0) {
			// Drops the trailing ", ". A mask with no bit in 0..6 returns "".
			result.delete(result.length() - 2, result.length());
		}

		return result.toString();
	}
	
	/**
	 * returns the first matching day of a given weekday bitmask.
	 * @param days weekdays as bitmask (bit 0=monday, ..., bit 6=sunday)
	 * @param search date where the search starts
	 * @return a matching date after the search date
	 */
	public static Date firstDayByInt(int days, Date search) {
		if (search == null) {
			search = new Date();
		}
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(search.getTime());
		int actDay = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// rotate the bitmask so that bit 0 is the weekday of the search date, keeping the lower 7 bits
		int tmp = (((days << (7 - actDay)) | (days >> actDay)) << 249) >> 249;
		// cal still holds the search time here, so after() is false. A match on the search day
		// itself falls through to the +7 case.
		if ((tmp & 1) > 0 && cal.after(search)) {
			return cal.getTime();
		}
		
		if ((tmp & 2) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
			return cal.getTime();
		}
		if ((tmp & 4) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 2);
			return cal.getTime();
		}
		if ((tmp & 8) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 3);
			return cal.getTime();
		}
		if ((tmp & 16) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 4);
			return cal.getTime();
		}
		if ((tmp & 32) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 5);
			return cal.getTime();
		}
		if ((tmp & 64) > 0) {
			cal.add(Calendar.DAY_OF_YEAR, 6);
			return cal.getTime();
		}
		if ((tmp & 1) > 0 && !cal.after(search)) {
			cal.add(Calendar.DAY_OF_YEAR, 7);
			return cal.getTime();
		}
		// Reached only when days has no bit set in 0..6, for example 0.
		throw new RuntimeException("This should not happened");
	}

	/**
	 * Add an value to given date in given field
	 * 
	 * @param date Date of which date to alter
	 * @param field Field in the date object to use to add the delta, i.e. Calendar.YEAR, Calendar.DATE, ...
	 * @param amount Positive or negative amount to add to the date object
	 * @return
	 */
	public static Date dateAdd(Date date, int field, int amount) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		
		return calendar.getTime();
	}


	
	/**
	 * Merge the time of one date into another date. Useful if you have two dates, but the time fields are different
	 * @param srcDate Date to which the hour and minute of targetDate are applied
	 * @param targetDate Date from which the hour and minute are taken
	 * @return null if one of the dates is null
	 */
	public static Date merge(Date srcDate, Date targetDate) {
		// Only the hour and minute are copied. Seconds and milliseconds stay those of srcDate.
		if(srcDate == null || targetDate == null) {
			return null;
		}
		Calendar target = GregorianCalendar.getInstance();
		target.setTime(srcDate);
		
		Calendar src = GregorianCalendar.getInstance();
		src.setTime(targetDate);
		
		target.set(Calendar.HOUR_OF_DAY, src.get(Calendar.HOUR_OF_DAY));
		target.set(Calendar.MINUTE, src.get(Calendar.MINUTE));
		
		return target.getTime();
	}


	/**
	 * Get the difference of current time and server time
	 * @return
	 */
	private static long serverTimeDiffMills() {
		// Loaded once from preferences. A default of 0 means no adjustment until
		// setServerTimeMills runs.
		if(mTimeDiffMills == null) {
			mTimeDiffMills = OtoPreferences.getInstance().getLong(KEY_SERVER_TIME_DIFF, 0L);
		}
		return mTimeDiffMills;
	}

}
