/*
 * Holds length bounds and regular expressions for the form inputs of the app, as public constants.
 * Most inputs have a MIN/MAX length pair, and many also have a pattern. The two born-year bounds
 * are the only values computed at runtime.
 */
package eu.quatavan.lib.rule;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ValidationRules {

    // Email validation rules
	public static final int 	EMAIL_MIN_LENGTH			= 6;
	public static final int 	EMAIL_MAX_LENGTH			= 64;

    // Carnet validation rules
    public static final int     CARNET_DEPARTMENT_MIN_LENGTH= 2;
    public static final int     CARNET_DEPARTMENT_MAX_LENGTH= 64;
    /**
     * The text must start with a letter, followed by letters, digits, _ . @ + - or whitespace;
     * e.g. "Sales-2" matches, "2Sales" does not.
     */
    public static final String  CARNET_DEPARTMENT_REGEX     = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]*$";
    public static final int     CARNET_POSITION_MIN_LENGTH  = 2;
    public static final int     CARNET_POSITION_MAX_LENGTH  = 64;
    public static final String  CARNET_POSITION_REGEX       = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]*$";

    public static final int     LOGIN_MIN_LENGTH            = 2;
    public static final int     LOGIN_MAX_LENGTH            = 64;
    /**
     * A letter or digit comes first, then at least one more letter, digit or _ . @ + -, so the
     * text is two characters or more and has no spaces.
     */
    public static final String  LOGIN_REGEX                 = "^[\\p{L}0-9][\\p{L}0-9_.@+\\-]+$";

    // Password validation rules
	public static final int 	PASSWORD_MIN_LENGTH			= 8;
	public static final int 	PASSWORD_MAX_LENGTH			= 32;

    /**
     * Both bounds are computed once, when the class loads, from the device's current year: MIN
     * lies 18 years back and MAX 100 years back, so MIN holds the later year.
     */
    public static final int     BORN_YEAR_MIN               = GregorianCalendar.getInstance().get(Calendar.YEAR) - 18;
    public static final int     BORN_YEAR_MAX               = GregorianCalendar.getInstance().get(Calendar.YEAR) - 100;

    public static final int     MARK_MODEL_MIN_LENGTH =2;
    public static final int     MARK_MODEL_MAX_LENGTH =64;
    /**
     * Unlike the department pattern this uses +, so at least one character must follow the first
     * letter.
     */
    public static final String  MARK_MODEL_REGEX      = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]+$";
    public static final int     COLOR_MIN_LENGTH      = 2;
    public static final int     COLOR_MAX_LENGTH      = 32;
    /**
     * Only letters and plain spaces are allowed, starting with a letter and at least two
     * characters long.
     */
    public static final String  COLOR_REGEX           = "^\\p{L}[\\p{L} ]+$";


    public static final int     COUPON_MIN_LENGTH     = 4;
    public static final int     COUPON_MAX_LENGTH     = 16;
    public static final String  COUPON_REGEX          = "^[A-Za-z0-9]+$";

    public static final int     PHONE_CODE_MIN_LENGTH = 5;
    public static final int     PHONE_CODE_MAX_LENGTH = 5;
    /**
     * The group matches exactly five digits and has no ^ or $ anchors.
     */
    public static final String  PHONE_CODE_REGEX      = "(\\d{5})";

    public static final int     NAME_MIN_LENGTH       = 2;
    public static final int     NAME_MAX_LENGTH       = 64;
    /**
     * The text must start and end with a letter, with spaces and hyphens allowed only inside;
     * "Anne-Marie" matches, "Anne-" does not.
     */
    public static final String  NAME_REGEX            = "^\\p{L}[\\p{L} \\-]*\\p{L}$";

    public static final int     SURNAME_MIN_LENGTH    = 2;
    public static final int     SURNAME_MAX_LENGTH    = 64;
    public static final String  SURNAME_REGEX         = "^\\p{L}[\\p{L} \\-]*\\p{L}$";

    public static final int     IBAN_MIN_LENGTH        = 16;
    public static final int     IBAN_MAX_LENGTH        = 31;
    /**
     * An optional two-letter prefix is followed by digits and spaces only; "DE12 3456" matches,
     * while letters past the first two do not.
     */
    public static final String  IBAN_REGEX             = "^([a-zA-Z]{2})?[0-9 ]+$";
}
