/*
 * Date subclass for "yyyy-MM-dd HH:mm:ss" values; Gson also uses FORMAT as its default pattern for
 * plain Date fields.
 */
package eu.quatavan.rest.gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SqlDateTime extends AbstractDate {

    private static final long serialVersionUID = 8076927972711253085L;

    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public SqlDateTime() {
        super();
    }

    public SqlDateTime(long time) {
        super(time);
    }

    @Override
    public String toString() {
        // A new formatter per call means toString shares no formatter state between threads.
        return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(this);
    }
}
