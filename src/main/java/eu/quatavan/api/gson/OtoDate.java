/*
 * Date subclass whose toString prints day-month-year in the default locale and time zone, the same
 * pattern its Gson adapter reads.
 */
package eu.quatavan.api.gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OtoDate extends Date {

    public static final String FORMAT = "dd-MM-yyyy";

    private static final long serialVersionUID = -413449375500767022L;

    /**
     * DateAdapter creates instances through this no-argument constructor.
     */
    public OtoDate() {
        super();
    }

    public OtoDate(long milliseconds) {
        super(milliseconds);
    }

    @Override
    public String toString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());
        return sdf.format(this);
    }
}
