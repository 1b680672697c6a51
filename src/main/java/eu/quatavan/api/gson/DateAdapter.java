/*
 * Converts between a JSON string in one fixed SimpleDateFormat pattern and an instance of a given
 * Date subclass, for use as a Gson serializer and deserializer. Gson.java builds one adapter per
 * pattern and registers each for its subclass. Each adapter and its formatter are then shared by
 * every caller of the single Gson instance.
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
import java.util.Date;
import java.util.Locale;

public class DateAdapter<T extends Date> implements JsonDeserializer<T>, JsonSerializer<T> {

    private SimpleDateFormat mSimpleDateFormat;
    private Class<T> mClazz;

    public DateAdapter(String format, Class<T> clazz) {
        mSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        mClazz = clazz;
    }

    /**
     * Both methods are synchronized because they share one SimpleDateFormat, which keeps mutable
     * state while parsing or formatting.
     */
    @Override
    public synchronized T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        T date;
        final String dateString = json.getAsString();
        // An empty string gives null rather than a parse error.
        if ("".equals(dateString)) {
            date = null;
        } else {
            try {
                // The subclass is built through its public no-argument constructor and then given
                // the parsed instant, so the result has exactly the registered type.
                date = mClazz.newInstance();
                date.setTime(mSimpleDateFormat.parse(dateString).getTime());
            } catch (ParseException e) {
                throw new JsonParseException("Failed to parse date '" + dateString + "' as " + mSimpleDateFormat.toPattern(), e);
            } catch (InstantiationException e) {
                throw new JsonParseException(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                throw new JsonParseException(e.getMessage(), e);
            }
        }
        return date;
    }

    @Override
    public synchronized JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement json;
        if (src == null) {
            json = context.serialize(JsonNull.INSTANCE);
        } else {
            String dateString = mSimpleDateFormat.format(src);
            json = context.serialize(dateString);
        }
        return json;
    }
}
