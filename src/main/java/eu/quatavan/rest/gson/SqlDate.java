/*
 * Date subclass for values sent as "yyyy-MM-dd"; Gson's DateAdapter parses and formats it with
 * FORMAT.
 */
package eu.quatavan.rest.gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SqlDate extends AbstractDate {

    private static final long serialVersionUID = -5547049382081349921L;

    public static final String FORMAT = "yyyy-MM-dd";

    public SqlDate() {
        super();
    }

    public SqlDate(long time) {
        super(time);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(this);
    }

    @Override
    public boolean equals(Object object) {
        // Date.equals compares milliseconds, so two SqlDates on the same day but at different
        // times are not equal.
        return super.equals(object);
    }
}
