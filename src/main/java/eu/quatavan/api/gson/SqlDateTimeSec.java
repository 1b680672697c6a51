package eu.quatavan.api.gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time sent as year-month-day hours:minutes:seconds. FORMAT matches the pattern of this type's adapter, so toString gives the same text as the
 * JSON.
 */
public class SqlDateTimeSec extends Date {

    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public SqlDateTimeSec() {
        super();
    }

    public SqlDateTimeSec(long milliseconds) {
        super(milliseconds);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(this);
    }
}
