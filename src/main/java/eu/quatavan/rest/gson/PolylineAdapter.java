/*
 * Gson adapter that reads a Polyline from one string of comma-separated "longitude latitude" pairs
 * and writes it back through Polyline.toString. JSON null and an empty string both read as null,
 * not as an empty list.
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

public class PolylineAdapter
        implements JsonDeserializer<Polyline>, JsonSerializer<Polyline> {

    @Override
    public Polyline deserialize(JsonElement jsonElement,
                                Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {

        if (jsonElement instanceof JsonNull) return null;

        String polyline = jsonElement.getAsString();
        if ("".equals(polyline)) return null;

        try {
            Polyline points = new Polyline();
            // For example "13.4 52.5,13.5 52.6" gives two points, the first at latitude 52.5 and
            // longitude 13.4. String.split drops trailing empty parts, so a final comma is
            // tolerated.
            String[] latLonPairs = polyline.split(",");
            for (String latLon : latLonPairs) {
                String[] split = latLon.split(" ");
                points.add(new LatLng(
                        Double.parseDouble(split[1]),
                        Double.parseDouble(split[0])));
            }
            return points;
        } catch (NumberFormatException|IndexOutOfBoundsException e) {
            // One malformed pair fails the whole polyline rather than skipping just that point.
            throw new JsonParseException(e.getMessage(), e);
        }
    }

    @Override
    public JsonElement serialize(Polyline polyline,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        if (polyline == null)
            return context.serialize(JsonNull.INSTANCE);

        return context.serialize(polyline.toString());
    }
}
