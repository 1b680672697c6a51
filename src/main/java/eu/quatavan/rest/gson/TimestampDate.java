/*
 * Date subclass for values sent as Unix timestamps in whole seconds, written as text in JSON. Its
 * nested adapter converts between those seconds and Date milliseconds.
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

public class TimestampDate extends AbstractDate {

    private static final long serialVersionUID = -4764926389451330623L;

    public TimestampDate() {
        super();
    }

    public TimestampDate(long time) {
        super(time);
    }

    public static class TimestampDateAdapter
            implements JsonDeserializer<TimestampDate>, JsonSerializer<TimestampDate> {

        @Override
        public TimestampDate deserialize(JsonElement json,
                                         Type typeOfT,
                                         JsonDeserializationContext context)
                throws JsonParseException {

            String ts = json.getAsString();
            if ("".equals(ts)) return null;

            try {
                // The text must fit an int. Anything else, including decimals such as "1.5",
                // becomes a JsonParseException.
                int timestamp = Integer.parseInt(ts);
                // 1000L makes the multiplication happen in long, so 1500 becomes 1,500,000 ms
                // without int overflow.
                return new TimestampDate(timestamp * 1000L);
            } catch (NumberFormatException e) {
                throw new JsonParseException("Failed to parse timestamp '" + ts + "'");
            }
        }

        @Override
        public JsonElement serialize(TimestampDate date,
                                     Type typeOfSrc,
                                     JsonSerializationContext context) {

            if (date == null)
                return context.serialize(JsonNull.INSTANCE);

            // Integer division drops the milliseconds, so 1,500,999 ms is written as "1500".
            return context.serialize(String.valueOf((int) (date.getTime() / 1000)));
        }
    }
}
