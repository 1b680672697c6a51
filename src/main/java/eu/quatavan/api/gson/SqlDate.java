package eu.quatavan.api.gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date sent as year-month-day. FORMAT matches the pattern of this type's adapter, so toString gives the same text as the
 * JSON.
 */
public class SqlDate extends Date {

    public static final String FORMAT = "yyyy-MM-dd";

    public SqlDate() {
        super();
    }

    public SqlDate(long milliseconds) {
        super(milliseconds);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(this);
    }
}
