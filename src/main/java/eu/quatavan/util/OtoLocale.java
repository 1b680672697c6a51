/*
 * Static helpers that pick plural word forms, format prices and plain numbers as text, round
 * values, convert speeds between three units and step a value along a grid. The int overload of
 * pluralize reads string resources through IocApplication.getAppContext() and then hands off to
 * the text overload. The float priceFormat goes through numberFormat with a comma for decimals and
 * a space between thousands. The double priceFormat uses String.format plus a currency symbol, so
 * the two give differently shaped text for the same amount. No state is kept beyond constants.
 */
package eu.quatavan.util;

import android.content.res.Resources;
import android.text.TextUtils;

import eu.quatavan.base.IocApplication;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class OtoLocale {
    /**
     * Each factor multiplies a speed in the first unit to give it in the second; convertSpeed
     * picks one by the unit pair.
     */
    private static final float MPS_KPH_FACTOR = 3.6f;
    private static final float KPH_MPS_FACTOR = 0.2777778f;
    private static final float KPH_MPH_FACTOR = 0.6213712f;
    private static final float MPS_MPH_FACTOR = 2.2369363f;
    private static final float MPH_KPH_FACTOR = 1.609344f;
    private static final float MPH_MPS_FACTOR = 0.44704f;

    /**
     * Used by priceFormat(double) when no currency is given.
     */
    public static final Currency DEFAULT_CURRENCY = Currency.getInstance("PLN");
    /**
     * Codes in this list get the symbol before the amount with no space; every other currency gets
     * it after a space.
     */
    private static final String[] CURRENCIES_WITH_PREFIX = {"USD", "EUR"};

    public enum SpeedUnit {
        MPS,
        KPH,
        MPH
    }

    /**
     * String.matches tests the ending of the decimal text of count: endings 2, 3 or 4, but not 12,
     * 13 or 14, give some; 1 gives single and everything else gives many.
     */
    public static String pluralize(int count, String single, String some, String many) {
        // Example: 22 ends in 2 and not in 12, so some; 112 ends in 12, so many; 1 gives single;
        // 21 or 0 give many. Negative counts are matched by their digit text too, so -2 gives
        // some.
        if (String.valueOf(count).matches(".*(2|3|4)$") && !String.valueOf(count).matches(".*(12|13|14)$")) {
            return some;
        } else if (count == 1) {
            return single;
        } else {
            return many;
        }
    }

    public static String pluralize(int count, int single, int some, int many) {
        // Resolves the three resource ids to strings through the application context before
        // choosing a form.
        Resources resources = IocApplication.getAppContext().getResources();
        return pluralize(count, resources.getString(single), resources.getString(some), resources.getString(many));
    }

    public static String priceFormat(double price) {
        return priceFormat(price, DEFAULT_CURRENCY);
    }

    public static String priceFormat(double price, Currency currency) {
        // True when the fractional part is exactly zero, with the int cast doing the truncation;
        // 12.0 gives true and 12.5 gives false.
        boolean isWhole = (price - (int) price) == 0;
        boolean isPrefixCurrency = Arrays.asList(CURRENCIES_WITH_PREFIX).contains(currency.getCurrencyCode());
        // Whole prices print with no decimals and others with the currency's default fraction
        // digits. String.format uses the default locale, so the decimal separator follows it.
        // Example: 12.5 in USD gives the symbol then 12.50, while 12.0 in the default currency
        // gives 12, a space and the symbol.
        String format = isWhole ? "%.0f" : "%." + currency.getDefaultFractionDigits() + "f";
        return (
                isPrefixCurrency ?
                        currency.getSymbol(Locale.getDefault()) + String.format(format, price) :
                        String.format(format, price) + " " + currency.getSymbol(Locale.getDefault())
        );
    }

    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        // Scales up, rounds half up to a long, then scales back. Example: round(1.26, 1) gives
        // 12.6, rounds to 13 and returns 1.3. Results stay binary doubles, so not every decimal is
        // exact.
        return Math.round(value * scale) / scale;
    }

    public static float round(float value, int decimalPlaces) {
        return (float) round((double) value, decimalPlaces);
    }

    public static String numberFormat(float number, int decimals, String decPoint, String thousandsSep) {
        // A negative decimals count is treated as its magnitude.
        decimals = Math.abs(decimals);

        // With decimals, the value is rounded and printed by String.valueOf, which drops trailing
        // zeros (12345.5). With zero decimals, Math.round gives an int and there is no fraction
        // part.
        String strNumber = decimals > 0 ? String.valueOf(round(number, decimals)) : String.valueOf(Math.round(number));
        List<String> parts = Arrays.asList(strNumber.split("\\."));

        while (parts.size() < 1) {
            parts.add("");
        }

        if (parts.get(0).length() > 3) {
            // The lookahead inserts thousandsSep at each non-boundary position that is followed by
            // whole groups of three digits up to the end, so 1234567 becomes 1 234 567. The \B
            // keeps a leading minus sign from getting a separator after it.
            parts.set(0, parts.get(0).replaceAll("\\B(?=(?:\\d{3})+(?!\\d))", thousandsSep));
        }

        if (1 < parts.size()) {
            // Pads the fraction back to the requested width, since the string form lost trailing
            // zeros. Example: numberFormat(12345.5f, 2, ",", " ") splits into 12345 and 5, which
            // become 12 345 and 50 and are joined as 12 345,50.
            while (parts.get(1).length() < decimals) {
                parts.set(1, parts.get(1) + "0");
            }
        }

        // A value with no fraction part has one part, so no decimal point is added.
        return TextUtils.join(decPoint, parts);
    }

    public static String numberFormat(float number, int decimals) {
        return numberFormat(number, decimals, ",", " ");
    }

    public static String priceFormat(float number) {
        // Whole numbers get no decimals and others get two, so 7f gives 7 and 7.5f gives 7,50.
        return numberFormat(number, Math.round(number) == number ? 0 : 2);
    }

    public static double convertSpeed(double speed, SpeedUnit fromUnit, SpeedUnit toUnit) {
        // Each from/to pair returns inside its inner switch; the throw after the outer switch is
        // reached only by a pair without a case. Example: 10 MPS to KPH gives 36.
        switch (fromUnit) {
            case MPS:
                switch (toUnit) {
                    case MPS:
                        return speed;
                    case KPH:
                        return speed * MPS_KPH_FACTOR;
                    case MPH:
                        return speed * MPS_MPH_FACTOR;
                }
                break;

            case KPH:
                switch (toUnit) {
                    case MPS:
                        return speed * KPH_MPS_FACTOR;
                    case KPH:
                        return speed;
                    case MPH:
                        return speed * KPH_MPH_FACTOR;
                }
                break;

            case MPH:
                switch (toUnit) {
                    case MPS:
                        return speed * MPH_MPS_FACTOR;
                    case KPH:
                        return speed * MPH_KPH_FACTOR;
                    case MPH:
                        return speed;
                }
                break;
        }

        throw new RuntimeException();
    }

    public static float getNextStep(float value, float step, int orientation) {
        return getNextStep(value, step, orientation, null, null);
    }

    public static float getNextStep(float value, float step, int orientation, Float down, Float up) {
        // Orientation 0 leaves the value as is apart from clamping. Otherwise index is the grid
        // cell at or below the value.
        if (orientation != 0) {
            int index = (int) Math.floor(value / step);
            boolean parity = (index * step) == value;
            // Moves one cell per unit of orientation from the floor cell. When the value sits off
            // the grid, the floor already lies below it, so a downward move adds 1 back to land on
            // that floor. Example with step 1: 2.5 up gives 3, 2.5 down gives 2, and 3 down gives
            // 2.
            index = index + orientation + (!parity ? orientation > 0 ? 0 : 1 : 0);
            value = index * step;
        }

        // Clamps to the range from down to up. A null bound falls back to Float.MIN_VALUE, the
        // smallest positive float, or to Float.MAX_VALUE.
        return Math.max(down != null ? down : Float.MIN_VALUE, Math.min(up != null ? up : Float.MAX_VALUE, value));
    }
}
