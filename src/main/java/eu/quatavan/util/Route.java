/*
 * Computes ride prices, yearly savings, a search radius and localized text for durations and
 * distances. Prices build on totalCost, which charges pricePerKm per whole kilometer. Suggested
 * and maximum prices split that cost over the seats, defaulting to DEFAULT_ROOMS, and round up
 * with floors of 2 and 5. Savings multiply a per-ride amount by the scheduled day count times 52
 * weeks, using a day mask that defaults to binary 011111. The string methods read labels through
 * IocApplication and format absolute values; the difference variants add a shorter, longer or
 * no-change label chosen by sign.
 */
package eu.quatavan.util;

import android.content.res.Resources;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;

public class Route {
    public static final int EARTH_RADIUS = 6371000;
    private static final int DEFAULT_ROOMS = 3;
    private static final int WEEKS_IN_YEAR = 52;
    private static final float MAX_PRICE_FACTOR = 1.8f;
    private static final float MIN_SUGGEST_PRICE = 2f;
    private static final float MIN_MAX_PRICE = 5f;
    private static final float FUEL_CONSUMPTION = 8f;
    private static final float FUEL_PRICE = 5f;

    public static float pricePerKm() {
        return 0.39999998f;
    }

    public static float totalCost(int distance) {
        // distance / 1000 is integer division, so partial kilometers are dropped: 1999 m counts as
        // 1 km and gives 0.4, and 999 m gives 0.
        return (distance / 1000) * pricePerKm();
    }

    public static float getSuggestPrice(int distance, Integer seats) {
        // Example: 5000 m with null seats gives 2.0 / 3, about 0.67, which is raised to the floor
        // of 2 and stays 2 after ceil. 50000 m gives 20 / 3, about 6.67, which ceil turns into 7.
        return (float) Math.ceil(Math.max(totalCost(distance) / (seats != null ?
                seats :
                DEFAULT_ROOMS
        ), MIN_SUGGEST_PRICE));
    }

    public static float getMaxPrice(int distance, Integer seats) {
        // Example: 5000 m with the default seats gives about 0.67 times 1.8, about 1.2, so the
        // floor of 5 wins.
        return (float) Math.ceil(Math.max(
                totalCost(distance) / (seats != null ? seats : DEFAULT_ROOMS) * MAX_PRICE_FACTOR,
                MIN_MAX_PRICE
        ));
    }

    public static float getDriverSavingsYearly(float savePerRide, Integer scheduleDays) {
        // A null mask falls back to binary 011111, decimal 31. When the count from
        // Utility.popCount is 0 or less, the result is savePerRide itself rather than 0.
        int howManyDays = Utility.popCount(scheduleDays != null ? scheduleDays : Integer.parseInt("011111", 2));
        return howManyDays > 0 ? savePerRide * (howManyDays * WEEKS_IN_YEAR) : savePerRide;
    }

    public static float getPassengerSavingsYearly(int distance, float ticketPrice, Integer scheduleDays) {
        scheduleDays = scheduleDays != null ? scheduleDays : Integer.parseInt("011111", 2);

        // distance is in meters
        float rideCost = distance * 0.0004f;
        // rideCost charges 0.0004 per meter without dropping partial kilometers, unlike totalCost;
        // 20000 m gives 8.
        int howManyDays = Utility.popCount(scheduleDays);

        // Example: a rideCost of 8, a ticket of 5 and a day count of 5 give 5 * 52 * 3 = 780. A
        // zero count returns the single-ride difference of 3. A ticket above rideCost makes the
        // result negative.
        return howManyDays > 0 ?
                howManyDays * WEEKS_IN_YEAR * (rideCost - ticketPrice) :
                rideCost - ticketPrice;
    }

    public static int getRadius(int distance) {
        // Example: 40000 m gives 1000 + 3000, rounded, plus 2000, which is 6000.
        return (int) Math.round(1000 + distance * 0.075) + 2000;
    }

    public static String getDurationAbsoluteString(int seconds) {
        Resources resources = IocApplication.getAppContext().getResources();

        String hr = resources.getString(R.string.duration_hour);
        String min = resources.getString(R.string.duration_min);
        String sec = resources.getString(R.string.duration_sec);

        // Zero returns empty text; the resource strings have already been read by then.
        if (seconds == 0) return "";

        // The sign is dropped, so negative differences format like positive ones. Example: 3725
        // gives h 1, m 2 and s 5.
        int h = (int) Math.floor(Math.abs(seconds) / 3600f);
        int m = (int) Math.floor((Math.abs(seconds) - h * 3600f) / 60f);
        int s = (int) (Math.abs(seconds) - h * 3600f - m * 60f);

        // When there are hours, seconds are left out: 3725 gives 1 hr 2 min, 125 gives 2 min and
        // 45 gives 45 sec. Whole hours still show 0 min.
        return h > 0 ?
                h + " " + hr + " " + m + " " + min :
                m > 0 ? m + " " + min : s > 0 ? s + " " + sec : "";
    }

    public static String getDurationAbsoluteDifferenceString(int seconds) {
        Resources resources = IocApplication.getAppContext().getResources();

        String shorter = resources.getString(R.string.duration_shorter);
        String longer = resources.getString(R.string.duration_longer);
        String same = resources.getString(R.string.duration_no_change);

        // The sign chooses the label and getDurationAbsoluteString formats the magnitude, so -125
        // gives 2 min followed by the shorter label.
        return seconds == 0 ? same : (seconds < 0) ?
                getDurationAbsoluteString(seconds) + " " + shorter :
                getDurationAbsoluteString(seconds) + " " + longer;
    }

    public static String getDistanceAbsoluteString(int meters) {
        String km = IocApplication.getAppContext().getResources().getString(R.string.distance_km);

        // Meters become kilometers rounded to one decimal: 12345 gives 12.3 and 2345 gives 2.3.
        double kilometers = OtoLocale.round((Math.abs(meters) / 1000f), 1);

        // Zero and values above 10 print with no decimals (12.3 shows as 12), and the rest with
        // one (2.3 stays 2.3, and exactly 10 shows as 10.0). String.format follows the default
        // locale's decimal separator.
        return (kilometers == 0 || (kilometers > 10)) ?
                String.format("%.0f", kilometers) + " " + km :
                String.format("%.1f", kilometers) + " " + km;
    }

    public static String getDistanceAbsoluteDifferenceString(int meters) {
        Resources resources = IocApplication.getAppContext().getResources();

        String shorter = resources.getString(R.string.distance_shorter);
        String longer = resources.getString(R.string.distance_longer);
        String same = resources.getString(R.string.distance_no_change);

        // Follows the same sign rule as the duration variant; 0 gives only the no-change label.
        return (meters == 0) ?
                same :
                (meters < 0) ?
                        getDistanceAbsoluteString(meters) + " " + shorter :
                        getDistanceAbsoluteString(meters) + " " + longer;
    }
}
