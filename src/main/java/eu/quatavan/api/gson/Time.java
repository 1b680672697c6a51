/*
 * Stores a time of day as a Date whose calendar day is the first of January 1970 in the default
 * zone, and prints it as HH:mm:ss or HH:mm. The nested TimeAdapter reads either pattern from JSON
 * but always writes HH:mm:ss, so "09:30" is written back as "09:30:00".
 */
package eu.quatavan.api.gson;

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

/**
 * Represents a time of day.
 */
public class Time extends Date {

    public static final String FORMAT_HMS = "HH:mm:ss";
    public static final String FORMAT_HM = "HH:mm";

    private static final long serialVersionUID = -866981060409090778L;

    public Time() {
        this(System.currentTimeMillis());
    }

    /**
     * Keeps the hour, minute, second and millisecond of the given instant in the default zone and
     * moves its year, month and day to the first of January 1970.
     */
    public Time(long mills) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(mills);
        calendar.set(Calendar.YEAR, 1970);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        setTime(calendar.getTimeInMillis());
    }

    public Time(int hh, int mm) {
        this(hh, mm, 0);
    }

    /**
     * Counts milliseconds from local midnight of 1 January 1970, so these fields are read in the
     * default zone, as toString formats them. Example: (9, 30, 0) adds 9×3600000 + 30×60000 = 34200000 ms.
     */
    public Time(int hh, int mm, int ss) {
        long time = 0;
        time += hh * 60 * 60 * 1000L;
        time += mm * 60 * 1000L;
        time += ss * 1000L;
        Calendar calendar = GregorianCalendar.getInstance();
        // clear() zeroes every field, including the hour and milliseconds taken from the current
        // time, so the sum starts exactly at local midnight.
        calendar.clear();
        calendar.set(1970, 0, 1);
        setTime(calendar.getTimeInMillis() + time);
    }

    /**
     * Copies the instant unchanged, without moving it to 1970. TimeAdapter.parse relies on
     * SimpleDateFormat already placing a time-only parse on that day.
     */
    public Time(Date time) {
        setTime(time.getTime());
    }

    @Override
    public String toString() {
        return toStringHMS();
    }

    public String toString(String format) {
        final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(this);
    }

    public String toStringHMS() {
        return toString(FORMAT_HMS);
    }

    public String toStringHM() {
        return toString(FORMAT_HM);
    }

    public static class TimeAdapter implements JsonDeserializer<Time>, JsonSerializer<Time> {

        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Time time = null;
            final String string = json.getAsString();
            if ("".equals(string)) {
                time = null;
            } else {

                // HH:mm:ss is tried first because SimpleDateFormat.parse(String) need not consume
                // the whole text. HH:mm would accept "09:30:15" and drop the seconds, while
                // "09:30" fails HH:mm:ss and then matches HH:mm.
                time = parse(string, FORMAT_HMS);
                if (time == null) {

                    time = parse(string, FORMAT_HM);
                    if (time == null) {

                        throw new JsonParseException("Failed to parse time '" + string + "'");
                    }
                }
            }
            return time;
        }

        /**
         * Returns null instead of throwing, so deserialize can fall through to the next pattern.
         */
        private Time parse(String time, String format) {
            final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            Time time1 = null;
            try {
                time1 = new Time(formatter.parse(time));
            } catch (ParseException ignored) {
            }
            return time1;
        }

        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            // toString uses HH:mm:ss, so seconds are always written.
            return context.serialize(src == null ? JsonNull.INSTANCE : src.toString());
        }
    }
}
