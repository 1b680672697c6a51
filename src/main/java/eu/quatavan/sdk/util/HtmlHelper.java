/*
 * Wraps text in an HTML font tag whose color is the int printed as uppercase hex, e.g. 0xFF0000
 * becomes #FF0000.
 */
package eu.quatavan.sdk.util;

public class HtmlHelper {

    public static String font(String text, int color) {
        return String.format("<font color=\"#%X\">%s</font>", color, text);
    }

    public static String font(String text, int color, int size) {
        return String.format("<font size=\"%dpx\" color=\"#%X\">%s</font>", size, color, text);
    }
}
