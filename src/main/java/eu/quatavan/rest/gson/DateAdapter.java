/*
 * Gson adapter that turns JSON strings into a Date subclass and back, using one SimpleDateFormat
 * pattern fixed at construction. Deserialising creates an instance of the given class through its
 * no-argument constructor and copies the parsed milliseconds into it. Serialising formats the date
 * with the same pattern, and every use of the shared formatter is synchronized on it.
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
import java.util.Date;
import java.util.Locale;

public class DateAdapter<T extends Date>
        implements JsonDeserializer<T>, JsonSerializer<T> {

    /**
     * SimpleDateFormat keeps mutable parse state, so this one instance is touched only inside
     * synchronized blocks.
     */
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Needs an accessible no-argument constructor, as SqlDate and SqlDateTime have; otherwise the
     * reflection exception is rethrown as a JsonParseException.
     */
    private Class<T> mClazz;

    public DateAdapter(String format, Class<T> clazz) {
        mSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        mClazz = clazz;
    }

    @Override
    public T deserialize(JsonElement json,
                         Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        String strDate = json.getAsString();
        // An empty string yields null rather than a parse error.
        if ("".equals(strDate)) return null;
        try {
            Date date = mClazz.newInstance();
            Date parsed;
            synchronized (mSimpleDateFormat) {
                // parse reads from the start and ignores trailing text, so "yyyy-MM-dd HH:mm:ss"
                // text given to a "yyyy-MM-dd" adapter still parses and the time part is dropped.
                parsed = mSimpleDateFormat.parse(strDate);
            }
            date.setTime(parsed.getTime());
            return (T) date;
        } catch (ParseException e) {
            throw new JsonParseException("Failed to parse date '"
                    + strDate + "' as " + mSimpleDateFormat.toPattern(), e);
        } catch (InstantiationException e) {
            throw new JsonParseException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
    }

    @Override
    public JsonElement serialize(Date date,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        if (date == null)
            return context.serialize(JsonNull.INSTANCE);

        String formatted;
        synchronized (mSimpleDateFormat) {
            formatted = mSimpleDateFormat.format(date);
        }
        return context.serialize(formatted);
    }
}
