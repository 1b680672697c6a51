/*
 * Converts a LatLng to and from one JSON string holding longitude, then latitude, separated by a
 * single space. JSON null and an empty string both read as null.
 */
package eu.quatavan.api.gson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LatLngAdapter implements JsonDeserializer<LatLng>, JsonSerializer<LatLng> {

    @Override
    public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LatLng latLng = null;
        if (!(json instanceof JsonNull)) {
            final String string = json.getAsString();
            if (!"".equals(string)) {
                try {
                    // Index 0 is longitude and index 1 is latitude, so "4.9 52.3" gives
                    // LatLng(52.3, 4.9). A missing second part throws IndexOutOfBoundsException,
                    // and a doubled space leaves an empty token that throws NumberFormatException;
                    // both come out as JsonParseException.
                    String[] latLongStrings = string.split(" ");
                    latLng = new LatLng(Double.parseDouble(latLongStrings[1]), Double.parseDouble(latLongStrings[0]));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    throw new JsonParseException(e.getMessage(), e);
                }
            }
        }
        return latLng;
    }

    @Override
    public JsonElement serialize(LatLng src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes the same longitude-first order that deserialize expects, using Java's default
        // text for doubles.
        return src == null
                ? context.serialize(JsonNull.INSTANCE)
                : context.serialize(src.longitude + " " + src.latitude);
    }
}
