/*
 * Date subclass whose nested adapter exchanges it with JSON as a count of whole seconds since the
 * Unix epoch. The count is read from a JSON string or number but always written as a JSON string,
 * and an empty string reads as null.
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
import java.util.Date;

public class TimestampDate extends Date {

    private static final long serialVersionUID = -4764926389451330623L;

    public TimestampDate() {
        super();
    }

    public TimestampDate(long milliseconds) {
        super(milliseconds);
    }

    public static class TimestampDateAdapter implements JsonDeserializer<TimestampDate>, JsonSerializer<TimestampDate> {

        @Override
        public TimestampDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            TimestampDate date;
            final String string = json.getAsString();
            if ("".equals(string)) {
                date = null;
            } else {
                try {
                    // The text must be a whole number within int range, so "12.5" fails with
                    // JsonParseException. The seconds are widened to long before multiplying, so
                    // 1500 gives 1500000 ms without int overflow.
                    int timestamp = Integer.parseInt(string);
                    date = new TimestampDate(timestamp * 1000L);
                } catch (NumberFormatException e) {
                    throw new JsonParseException("Failed to parse timestamp '" + string + "'");
                }
            }
            return date;
        }

        @Override
        public JsonElement serialize(TimestampDate src, Type typeOfSrc, JsonSerializationContext context) {
            JsonElement json;
            if (src == null) {
                json = context.serialize(JsonNull.INSTANCE);
            } else {
                // Division truncates the milliseconds, so 1500999 ms is written as "1500" and
                // reads back as 1500000 ms.
                int timestamp = (int) (src.getTime() / 1000);
                json = context.serialize(String.valueOf(timestamp));
            }
            return json;
        }
    }
}
