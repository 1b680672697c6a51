/*
 * Checks DateUtils formatting, weekday bitmasks, the first trip of a periodic route and the
 * relative date names. Every test runs under a US locale and the Warsaw time zone, which setUp
 * installs and tearDown puts back. In the masks, bit 0 is Monday and bit 6 is Sunday. tearDown
 * also sets the server time back to the device clock, undoing the offset one test sets.
 */
package eu.quatavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Trip dates as the requests send them and the screens show them, and the weekday bitmasks. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private Locale mLocale;
    private TimeZone mZone;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        mZone = TimeZone.getDefault();
        // English names and a fixed zone make the expected strings independent of the machine
        // running the tests.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
    }

    @After
    public void tearDown() {
        // Setting the server time to the device's current time undoes the offset set in the
        // relative-date test.
        DateUtils.setServerTimeMills(System.currentTimeMillis());
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mZone);
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        // Months here are 1-based and are converted to Calendar's 0-based months.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void tripDatesUseThePatternsTheServerAndScreensUse() {
        // A Wednesday at 08:05:09 local time; none of the patterns shows seconds.
        Date wednesday = date(2026, 1, 7, 8, 5, 9);

        assertEquals("2026-01-07", DateUtils.format(DateUtils.Format.SQL_DATE, wednesday));
        assertEquals("07-01-2026", DateUtils.format(DateUtils.Format.OTO_DATE, wednesday));
        assertEquals("08:05", DateUtils.format(DateUtils.Format.OTO_TIME, wednesday));
        // Short weekday and month names, with no leading zero on the day.
        assertEquals("Wed, 7 Jan", DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, wednesday));
    }

    @Test
    public void daysBitmaskNamesAndMatchesWeekdays() {
        // Bit 0 is Monday and bit 2 is Wednesday, so 0b0000101 gives "Mon, Wed"; names follow bit
        // order, separated by commas.
        assertEquals("Mon, Wed", DateUtils.daysToString(0b0000101));
        assertEquals("Sun", DateUtils.daysToString(0b1000000));
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", DateUtils.daysToString(0b1111111));
        // Null and zero both give an empty string.
        assertEquals("", DateUtils.daysToString(null));
        assertEquals("", DateUtils.daysToString(0));

        Calendar monday = new GregorianCalendar(2026, Calendar.JANUARY, 5);
        Calendar sunday = new GregorianCalendar(2026, Calendar.JANUARY, 11);
        assertTrue(DateUtils.isWeekdayMatch(monday, 0b0000101));
        assertFalse(DateUtils.isWeekdayMatch(sunday, 0b0000101));
        assertTrue(DateUtils.isWeekdayMatch(sunday, 0b1000000));
        assertFalse(DateUtils.isWeekdayMatch(monday, 0b1000000));
    }

    @Test
    public void firstTripOfAPeriodicRouteIsTheNextSelectedDayAtTheStartTime() {
        // add route: today's date with the chosen start time, then the first selected weekday
        Date start = DateUtils.merge(date(2026, 1, 7, 15, 30, 0), date(2000, 6, 1, 7, 45, 0));
        // merge takes the day from the first date and the time of day from the second, here the
        // 7:45 start.
        assertEquals(date(2026, 1, 7, 7, 45, 0), start);

        // From a Wednesday, Friday (bit 4) is two days on. With Monday also set, the nearer Friday
        // wins over next Monday.
        assertEquals(date(2026, 1, 9, 7, 45, 0), DateUtils.firstDayByInt(0b0010000, start));  // Fri
        assertEquals(date(2026, 1, 9, 7, 45, 0), DateUtils.firstDayByInt(0b0010001, start));  // Mon, Fri
        // With only Monday set, the result is five days later, because the start day is a
        // Wednesday.
        assertEquals(date(2026, 1, 12, 7, 45, 0), DateUtils.firstDayByInt(0b0000001, start)); // Mon, next week
        // from a Monday, Sunday is the top bit of the rotated mask
        assertEquals(date(2026, 1, 11, 7, 45, 0), DateUtils.firstDayByInt(0b1000000, date(2026, 1, 5, 7, 45, 0)));
    }

    @Test
    public void relativeDateNamesNearDaysAndTakesTheServerClockIntoAccount() {
        long now = System.currentTimeMillis();
        Date today = new Date(now);

        // With false, days are named against the device clock: one day either way and two days
        // ahead each have a name.
        assertEquals("Today", DateUtils.getRelativeDateString(today, false).toString());
        assertEquals("Tomorrow", DateUtils.getRelativeDateString(DateUtils.dateAdd(today, Calendar.DATE, 1), false).toString());
        assertEquals("Yesterday", DateUtils.getRelativeDateString(DateUtils.dateAdd(today, Calendar.DATE, -1), false).toString());
        assertEquals("Day after tomorrow", DateUtils.getRelativeDateString(DateUtils.dateAdd(today, Calendar.DATE, 2), false).toString());

        // a server clock two days behind the device: its "now" is today on the device
        long serverNow = DateUtils.dateAdd(today, Calendar.DATE, -2).getTime();
        DateUtils.setServerTimeMills(serverNow);
        // Passing true switches to the server clock, so this instant counts as today.
        assertEquals("Today", DateUtils.getRelativeDateString(serverNow, true).toString());
    }

    @Test
    public void relativeTimeNamesTomorrow() {
        long tomorrow = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        // Only the prefix is checked, so the time after it may take any format.
        assertTrue(DateUtils.getRelativeDateTimeString(tomorrow, false).toString().startsWith("Tomorrow at "));
    }
}
