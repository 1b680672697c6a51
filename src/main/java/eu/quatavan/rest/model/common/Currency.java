/*
 * Formats amounts with a currency sign whose placement comes from a position code. format and
 * formatRange build strings from OtoLocale.priceFormat and put the sign before the number for 32,
 * after it for 8 and 16, and leave it out otherwise. The instance format method falls back to
 * formatNative, which uses the currency code, if the sign-based path throws. factory returns a PLN
 * instance for every input code.
 */
package eu.quatavan.rest.model.common;

import eu.quatavan.util.OtoLocale;

public class Currency {

    public String currency;
    public String sign;
    public int position; // 8, 16 - postfix with space, 32 - prefix with space
    public float value;
    public String text;

    public Currency(String currency, String sign, int position, float value) {
        this.currency = currency;
        this.sign = sign;
        this.position = position;
        this.value = value;
    }

    @Override
    public String toString() {
        return format(value);
    }

    /**
     * This instance's value comes first and the argument second. With value 10 and value2 20, the
     * result reads 10-20, while formatRangeTo gives 20-10.
     */
    public String formatRangeFrom(float value2) {
        return formatRange(value, value2, sign, position).toString();
    }

    public String formatRangeTo(float value2) {
        return formatRange(value2, value, sign, position).toString();
    }

    /**
     * Any exception from the sign-based path switches to java.util.Currency. Currency.getInstance
     * throws for a null or unknown code, and that exception is not caught.
     */
    public String format(float v) {
        try {
            return format(v, sign, position).toString();
        } catch (Exception e) {
            return formatNative(v, currency).toString();
        }
    }

    public static CharSequence formatNative(float value, String currencyCode) {
        return OtoLocale.priceFormat(value, java.util.Currency.getInstance(currencyCode));
    }

    /**
     * For example, postfix 16 with sign "zł" gives the formatted number, a space, then "zł".
     * Postfix 32 gives "zł", a space, then the number.
     */
    public static CharSequence format(float v, String sign, int postfix) {
        String priceFormated = OtoLocale.priceFormat(v);
        StringBuilder result = new StringBuilder();

        switch (postfix) {
            case 32:
                result.append(sign);
                result.append(" ");
                result.append(priceFormated);
                break;
            case 8:
            case 16:
                result.append(priceFormated);
                result.append(" ");
                result.append(sign);
                break;
            // default sits before case 0, so any unlisted code, including 0, produces the bare
            // number.
            default:
            case 0:
                result.append(priceFormated);
                break;
        }
        return result.toString();
    }

    /**
     * The sign appears once for the whole range. For example, postfix 32 gives the sign, a space,
     * then both formatted values joined by a hyphen without spaces.
     */
    public static CharSequence formatRange(float v1, float v2, String sign, int postfix) {
        String priceFormated1 = OtoLocale.priceFormat(v1);
        String priceFormated2 = OtoLocale.priceFormat(v2);

        StringBuilder result = new StringBuilder();

        switch (postfix) {
            case 32:
                result.append(sign);
                result.append(" ");
                result.append(priceFormated1);
                result.append("-");
                result.append(priceFormated2);
                break;
            case 8:
            case 16:
                result.append(priceFormated1);
                result.append("-");
                result.append(priceFormated2);
                result.append(" ");
                result.append(sign);
                break;
            default:
            case 0:
                result.append(priceFormated1);
                result.append("-");
                result.append(priceFormated2);
                break;
        }
        return result.toString();
    }

    public static Currency factory(String currencyISO) {
        return factory(currencyISO, 0);
    }

    /**
     * Both paths build the same PLN instance, so the code passed in does not change the result.
     */
    public static Currency factory(String currencyISO, float value) {
        switch (currencyISO) {
            case "PLN":
                return new Currency("PLN", "zł", 16, value);
        }
        return new Currency("PLN", "zł", 16, value);
    }
}
