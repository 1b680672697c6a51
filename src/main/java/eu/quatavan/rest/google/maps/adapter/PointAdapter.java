/*
 * Gson adapter converting a LatLng to and from a JSON object with numeric "lat" and "lng" fields.
 */
package eu.quatavan.rest.google.maps.adapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class PointAdapter extends TypeAdapter<LatLng> {

    @Override
    public void write(JsonWriter out, LatLng value) throws IOException {
        if (null == value) {
            out.nullValue();
        } else {
            out.beginObject();
            // Writes lat before lng, while read accepts the fields in either order.
            out.name("lat").value(value.latitude);
            out.name("lng").value(value.longitude);
            out.endObject();
        }
    }

    @Override
    public LatLng read(JsonReader in) throws IOException {
        // Boxed Doubles start null, so a field that never appears is told apart from a real 0.0.
        Double lat = null, lng = null;
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "lat":
                    lat = in.nextDouble();
                    break;
                case "lng":
                    lng = in.nextDouble();
                    break;
            }
        }
        in.endObject();
        // Both fields are required; an object holding only one, e.g. {"lat":52.1}, fails with
        // IOException.
        if (null == lat || null == lng) {
            throw new IOException("Error parsing LatLng");
        } else {
            return new LatLng(lat, lng);
        }
    }
}
