/*
 * Date subclass that holds only a time of day, pinned to 1 January 1970 in the default time zone,
 * so times taken from different days share one date. Its nested TimeAdapter reads "HH:mm:ss" or
 * "HH:mm" strings and writes non-null values as "HH:mm:ss".
 */
package eu.quatavan.rest.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Time extends Date {

    private static final long serialVersionUID = -866981060409090778L;

    public static final String FORMAT_HM = "HH:mm";

    public static final String FORMAT_HMS = "HH:mm:ss";

    public Time() {
        this(System.currentTimeMillis());
    }

    /**
     * @param time Milliseconds since epoch; only the time of day is kept
     */
    public Time(long time) {
        // Milliseconds are kept too, so 14:30:15.250 on any day becomes 14:30:15.250 local time on
        // the epoch day.
        Calendar time2 = GregorianCalendar.getInstance();
        time2.setTimeInMillis(time);
        time2.set(Calendar.YEAR, 1970);
        time2.set(Calendar.MONTH, Calendar.JANUARY);
        time2.set(Calendar.DAY_OF_MONTH, 1);
        super.setTime(time2.getTimeInMillis());
    }

    /**
     * Time at given hour and minute on the epoch day.
     */
    public Time(int hours,
                int minutes) {
        this(hours, minutes, 0);
    }

    /**
     * Time at given hour, minute and second on the epoch day.
     */
    public Time(int hours,
                int minutes,
                int seconds) {
        // Like Time(long), this uses the default time zone, so the kept hour matches the local
        // clock on the epoch day.
        Calendar time2 = GregorianCalendar.getInstance();
        // clear() zeroes every field, including milliseconds, before the set. The calendar is
        // lenient, so hours = 25 rolls over to 01:00 on 2 January.
        time2.clear();
        time2.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
        super.setTime(time2.getTimeInMillis());
    }

    /**
     * Uses hours, minutes and seconds only
     */
    public Time(Date time) {
        this(time.getTime());
    }

    @Override
    public String toString() {
        return toStringHMS();
    }

    public String toString(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(this);
    }

    public String toStringHMS() {
        return toString(FORMAT_HMS);
    }

    public String toStringHM() {
        return toString(FORMAT_HM);
    }

    /**
     * Compares hours and minutes only
     */
    public boolean equalsHM(Time object) {
        // Compares formatted text, so seconds and milliseconds are ignored and 14:30:59 equals
        // 14:30:00.
        return toStringHM().equals(object.toStringHM());
    }

    public boolean equalsHMS(Time object) {
        // Milliseconds are ignored here, unlike in Date.equals.
        return toStringHMS().equals(object.toStringHMS());
    }

    public static class TimeAdapter implements
            JsonDeserializer<Time>, JsonSerializer<Time>
    {

        @Override
        public Time deserialize(JsonElement json,
                                Type typeOfT,
                                JsonDeserializationContext context)
                throws JsonParseException {

            String string = json.getAsString();
            if ("".equals(string)) return null;

            // HH:mm:ss must be tried first. parse ignores trailing text, so "HH:mm" would accept
            // "14:30:15" and drop the seconds, while "14:30" fails the longer pattern and falls
            // through.
            Time time = parse(string, FORMAT_HMS);
            if (time != null) return time;
            time = parse(string, FORMAT_HM);
            if (time != null) return time;

            throw new JsonParseException("Failed to parse time '" + string + "'");
        }

        private Time parse(String string, String format) {
            SimpleDateFormat format1 = new SimpleDateFormat(format, Locale.getDefault());
            try {
                // Parsing time-only text already gives a date on the epoch day, and new Time(Date)
                // pins it there again.
                return new Time(format1.parse(string));
            } catch (ParseException e) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(Time time,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {

            return context.serialize(time == null ? JsonNull.INSTANCE : time.toString());
        }
    }
}
