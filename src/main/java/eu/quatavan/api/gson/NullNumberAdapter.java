/*
 * Base Gson adapter for numbers that lets subclasses choose the parse function while it handles
 * JSON null, empty strings and conversion errors. Gson.java supplies the long, int, double and
 * float variants.
 */
package eu.quatavan.api.gson;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class NullNumberAdapter extends TypeAdapter<Number> {

    @Override
    public void write(JsonWriter out, Number value) throws IOException {
        out.value(value);
    }

    @Override
    public Number read(JsonReader in) throws IOException {
        Number number = null;
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            try {
                // nextString also accepts a numeric token, so 12 and "12" both reach parse. For
                // the int variant, "" returns null, while "1.5" throws NumberFormatException,
                // which is rethrown as JsonSyntaxException.
                final String result = in.nextString();
                if (!"".equals(result))
                    number = parse(result);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return number;
    }

    public abstract Number parse(String result) throws IOException;
}
