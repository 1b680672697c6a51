/*
 * A Retrofit converter used only for request bodies: it turns an array of objects into form
 * fields, one per public field of each element. Reading responses is not supported and throws.
 */
package eu.quatavan.rest.service;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.FormUrlEncodedTypedOutput;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

class RouteAddConverter implements Converter {
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedOutput toBody(Object object) {
        // Anything other than an array, including a List, is rejected.
        if (object.getClass().isArray() == false) {
            throw new UnsupportedOperationException();
        }

        try {
            final FormUrlEncodedTypedOutput typedOutput = new FormUrlEncodedTypedOutput();

            final int length = Array.getLength(object);

            for (int i = 0; i < length; ++i) {
                final Object imageObject = Array.get(object, i);
                // getFields returns public fields only, including inherited ones, in no guaranteed
                // order.
                final Field[] fields = imageObject.getClass().getFields();
                for (Field field : fields) {
                    final String value = String.valueOf(field.get(imageObject));
                    // Names follow a nested form: element 0 with public field url = "a" gives
                    // images[0][url]=a. A null field value is sent as the text "null".
                    typedOutput.addField("images[" + i + "][" + field.getName() + "]", value);
                }
            }
            return typedOutput;
        } catch (IllegalAccessException e) {
            // Rethrown unchecked because toBody declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
