/*
 * Gson adapter for a single LatLng stored as one string "longitude latitude", with longitude
 * first. JSON null and an empty string both read as null.
 */
package eu.quatavan.rest.gson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LatLngAdapter
        implements JsonDeserializer<LatLng>, JsonSerializer<LatLng> {

    @Override
    public LatLng deserialize(JsonElement jsonElement,
                              Type typeOfT,
                              JsonDeserializationContext context) throws JsonParseException {

        if (jsonElement instanceof JsonNull)
            return null;

        String latLon = jsonElement.getAsString();
        if ("".equals(latLon)) return null;
        try {
            // For example "13.4 52.5" gives latitude 52.5 and longitude 13.4. Extra parts are
            // ignored, while a missing part or a double space ends in a JsonParseException.
            String[] split = latLon.split(" ");
            return new LatLng(
                    Double.parseDouble(split[1]),
                    Double.parseDouble(split[0]));
        } catch (NumberFormatException |IndexOutOfBoundsException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
    }

    @Override
    public JsonElement serialize(LatLng latLon,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        if (latLon == null)
            return context.serialize(JsonNull.INSTANCE);

        // Writes longitude first, the same order that deserialize reads.
        return context.serialize(latLon.longitude + " " + latLon.latitude);
    }
}
