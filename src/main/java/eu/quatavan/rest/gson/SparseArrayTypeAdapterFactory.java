/*
 * Registered with Gson, the factory answers only for SparseArray types. It takes the element
 * adapter from the declared type argument and wraps a reader/writer pair around it. The writer
 * emits one JSON object member per entry. The reader parses each member name back to an int key.
 */
package eu.quatavan.rest.gson;

import android.util.SparseArray;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads and writes a SparseArray as a JSON object keyed by the int keys, the same form as a
 * Map&lt;Integer, T&gt;: {"12": value, "15": value}.
 */
public class SparseArrayTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> typeToken) {
        // Returning null tells Gson this factory does not handle the type, so Gson tries its other
        // factories.
        if (typeToken.getRawType() != SparseArray.class) {
            return null;
        }
        Type type = typeToken.getType();
        // A raw SparseArray holds whatever the JSON gives.
        Type valueType = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType));
        // nullSafe writes JSON null for a null array and reads JSON null as null, so write and
        // read never see null.
        return (TypeAdapter<T>) new SparseArrayTypeAdapter(valueAdapter).nullSafe();
    }

    private static class SparseArrayTypeAdapter extends TypeAdapter<SparseArray<Object>> {

        private final TypeAdapter<Object> mValueAdapter;

        SparseArrayTypeAdapter(TypeAdapter<Object> valueAdapter) {
            mValueAdapter = valueAdapter;
        }

        @Override
        public void write(JsonWriter out, SparseArray<Object> array) throws IOException {
            out.beginObject();
            // SparseArray keeps its keys sorted, so keys put as 15 then 12 are written as {"12":
            // ..., "15": ...}.
            for (int i = 0; i < array.size(); i++) {
                out.name(String.valueOf(array.keyAt(i)));
                mValueAdapter.write(out, array.valueAt(i));
            }
            out.endObject();
        }

        @Override
        public SparseArray<Object> read(JsonReader in) throws IOException {
            SparseArray<Object> array = new SparseArray<>();
            in.beginObject();
            while (in.hasNext()) {
                // A name that is not an int, such as "a", makes parseInt throw
                // NumberFormatException out of read.
                int key = Integer.parseInt(in.nextName());
                // If a key appears twice, put replaces the earlier value, so the last one read is
                // kept.
                array.put(key, mValueAdapter.read(in));
            }
            in.endObject();
            return array;
        }
    }
}
