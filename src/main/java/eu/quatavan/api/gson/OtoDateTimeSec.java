package eu.quatavan.api.gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time sent as day-month-year hours:minutes:seconds. FORMAT matches the pattern of this type's adapter, so toString gives the same text as the
 * JSON.
 */
public class OtoDateTimeSec extends Date {

    public static final String FORMAT = "dd-MM-yyyy HH:mm:ss";

    public OtoDateTimeSec() {
        super();
    }

    public OtoDateTimeSec(long milliseconds) {
        super(milliseconds);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(this);
    }
}
