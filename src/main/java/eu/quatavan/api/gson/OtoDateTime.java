/*
 * Date subclass printed as day-month-year hours:minutes; seconds and milliseconds are kept in the
 * value but not shown or read.
 */
package eu.quatavan.api.gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a date and time with minute-accuracy.
 */
public class OtoDateTime extends Date {

    public static final String FORMAT = "dd-MM-yyyy HH:mm";

    private static final long serialVersionUID = -5547049382081349921L;

    /**
     * DateAdapter creates instances through this public no-argument constructor and then sets the
     * parsed time.
     */
    public OtoDateTime() {
        super();
    }

    public OtoDateTime(long milliseconds) {
        super(milliseconds);
    }

    @Override
    public String toString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());
        return sdf.format(this);
    }
}
