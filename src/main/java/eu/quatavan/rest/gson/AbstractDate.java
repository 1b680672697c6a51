/*
 * Date subclass that adds formatting and day truncation by handing itself to DateUtils, so
 * SqlDate, SqlDateTime and TimestampDate all inherit these helpers.
 */
package eu.quatavan.rest.gson;

import eu.quatavan.util.DateUtils;

import java.util.Date;

public abstract class AbstractDate extends Date {

    public AbstractDate() {
        super();
    }

    public AbstractDate(long time) {
        super(time);
    }

    public String format(String format) {
        return DateUtils.format(format, this);
    }

    public String format(DateUtils.Format format) {
        return DateUtils.format(format,this);
    }

    /**
     * Changes this object in place by copying in the millisecond value that DateUtils returns,
     * instead of returning a new date.
     */
    public void truncateToDate(boolean truncate) {
        setTime(DateUtils.truncateToDate(this, truncate).getTime());
    }
}
