/*
 * Base TypeAdapter for number fields that reads JSON null and "" as null and leaves the conversion
 * of any other text to the subclass's parse.
 */
package eu.quatavan.rest.gson;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Returns null for empty strings
 */
public abstract class NullNumberAdapter extends TypeAdapter<Number> {

    public abstract Number parse(String value) throws IOException;

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        // JsonWriter.value(Number) writes JSON null when the value is null.
        out.value(value);
    }

    @Override
    public Number read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // nextNull must consume the token, or the reader would stay positioned on it.
            in.nextNull();
            return null;
        }
        try {
            // Gson's nextString also accepts a number token and returns its text, so both 5 and
            // "5" reach parse.
            String s = in.nextString();
            if ("".equals(s)) return null;
            return parse(s);
        } catch (NumberFormatException e) {
            // Wrapping makes a malformed number surface as a Gson syntax error.
            throw new JsonSyntaxException(e);
        }
    }
}
