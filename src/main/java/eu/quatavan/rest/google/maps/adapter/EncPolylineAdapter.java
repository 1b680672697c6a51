/*
 * Gson adapter mapping a Polyline to and from a JSON object whose "points" field holds the encoded
 * string, produced by Polyline.encode and parsed by Polyline.decode.
 */
package eu.quatavan.rest.google.maps.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import eu.quatavan.rest.gson.Polyline;

import java.io.IOException;

public class EncPolylineAdapter extends TypeAdapter<Polyline> {

    @Override
    public void write(JsonWriter out, Polyline value) throws IOException {
        // A null polyline is written as JSON null rather than an empty object.
        if (null == value) {
            out.nullValue();
        } else {
            out.beginObject();
            out.name("points").value(value.encode());
            out.endObject();
        }
    }

    @Override
    public Polyline read(JsonReader in) throws IOException {
        String points = null;
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "points":
                    points = in.nextString();
                    break;
            }
        }
        in.endObject();
        // A missing points field fails the read with IOException instead of yielding null.
        if (null == points) {
            throw new IOException("Error parsing EncPolyline");
        } else {
            return Polyline.decode(points);
        }
    }
}
