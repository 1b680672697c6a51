/*
 * Maps text to plain Latin letters and reshapes identifiers. A static table built once at class
 * load sends each listed Latin-accented, Greek, Turkish, Cyrillic, Czech, Polish and Latvian
 * character to a single replacement character, and removeAccents swaps characters through it one
 * for one, so the output always has the input's length. toCamelCase turns underscore-separated
 * words into one joined word with capitalized parts, using capitalize for each part, and truncate
 * shortens a string to a fixed length ending in three dots.
 */
package eu.quatavan.util;

import eu.quatavan.base.Base;

import java.util.HashMap;
import java.util.Map;

public class Normalizer
{

    /**
     * Lookup table keyed by one UTF-16 char; it is filled only in the static block below and
     * afterwards only read by removeAccents. Characters outside the BMP arrive as two surrogate
     * chars, which are not keys, so they pass through unchanged.
     */
    private static Map<Character, Character> MAP_NORM = new HashMap<Character, Character>();

    /**
     * Several characters are put more than once across the language sections, for example 'ç',
     * 'ü', 'ó', 'č' and 'š'; a later put replaces the earlier value, and each repeat here carries
     * the same replacement, so the order of the sections does not change the result.
     */
    static
    {
        MAP_NORM.put('À', 'A');
        MAP_NORM.put('Á', 'A');
        MAP_NORM.put('Â', 'A');
        MAP_NORM.put('Ã', 'A');
        MAP_NORM.put('Ä', 'A');
        MAP_NORM.put('Å', 'A');
        // Ligatures and 'ß' map to a single letter, not two, because the table holds one char per
        // key; 'Æ' becomes 'A' and 'ß' becomes 's'.
        MAP_NORM.put('Æ', 'A');
        MAP_NORM.put('Ç', 'C');
        MAP_NORM.put('È', 'E');
        MAP_NORM.put('É', 'E');
        MAP_NORM.put('Ê', 'E');
        MAP_NORM.put('Ë', 'E');
        MAP_NORM.put('Ì', 'I');
        MAP_NORM.put('Í', 'I');
        MAP_NORM.put('Î', 'I');
        MAP_NORM.put('Ï', 'I');
        MAP_NORM.put('Ð', 'D');
        MAP_NORM.put('Ñ', 'N');
        MAP_NORM.put('Ò', 'O');
        MAP_NORM.put('Ó', 'O');
        MAP_NORM.put('Ô', 'O');
        MAP_NORM.put('Õ', 'O');
        MAP_NORM.put('Ö', 'O');
        MAP_NORM.put('Ő', 'O');
        MAP_NORM.put('Ø', 'O');
        MAP_NORM.put('Ù', 'U');
        MAP_NORM.put('Ú', 'U');
        MAP_NORM.put('Û', 'U');
        MAP_NORM.put('Ü', 'U');
        MAP_NORM.put('Ű', 'U');
        MAP_NORM.put('Ý', 'Y');
        MAP_NORM.put('Þ', 'T');
        MAP_NORM.put('ß', 's');
        MAP_NORM.put('à', 'a');
        MAP_NORM.put('á', 'a');
        MAP_NORM.put('â', 'a');
        MAP_NORM.put('ã', 'a');
        MAP_NORM.put('ä', 'a');
        MAP_NORM.put('å', 'a');
        MAP_NORM.put('æ', 'a');
        MAP_NORM.put('ç', 'c');
        MAP_NORM.put('è', 'e');
        MAP_NORM.put('é', 'e');
        MAP_NORM.put('ê', 'e');
        MAP_NORM.put('ë', 'e');
        MAP_NORM.put('ì', 'i');
        MAP_NORM.put('í', 'i');
        MAP_NORM.put('î', 'i');
        MAP_NORM.put('ï', 'i');
        MAP_NORM.put('ð', 'd');
        MAP_NORM.put('ñ', 'n');
        MAP_NORM.put('ò', 'o');
        MAP_NORM.put('ó', 'o');
        MAP_NORM.put('ô', 'o');
        MAP_NORM.put('õ', 'o');
        MAP_NORM.put('ö', 'o');
        MAP_NORM.put('ő', 'o');
        MAP_NORM.put('ø', 'o');
        MAP_NORM.put('ù', 'u');
        MAP_NORM.put('ú', 'u');
        MAP_NORM.put('û', 'u');
        MAP_NORM.put('ü', 'u');
        MAP_NORM.put('ű', 'u');
        MAP_NORM.put('ý', 'y');
        MAP_NORM.put('þ', 't');
        MAP_NORM.put('ÿ', 'y');

        // Greek
        MAP_NORM.put('\u03B1', 'a');
        MAP_NORM.put('\u03B2', 'b');
        MAP_NORM.put('\u03B3', 'g');
        MAP_NORM.put('\u03B4', 'd');
        MAP_NORM.put('\u03B5', 'e');
        MAP_NORM.put('\u03B6', 'z');
        MAP_NORM.put('\u03B7', 'h');
        // Here, for xi below and for both capitals, the replacement is a digit rather than a
        // letter: theta gives '8' and xi gives '3'.
        MAP_NORM.put('\u03B8', '8');
        MAP_NORM.put('\u03B9', 'i');
        MAP_NORM.put('\u03BA', 'k');
        MAP_NORM.put('\u03BB', 'l');
        MAP_NORM.put('\u03BC', 'm');
        MAP_NORM.put('\u03BD', 'n');
        MAP_NORM.put('\u03BE', '3');
        MAP_NORM.put('\u03BF', 'o');
        MAP_NORM.put('\u03C0', 'p');
        MAP_NORM.put('\u03C1', 'r');
        MAP_NORM.put('\u03C3', 's');
        MAP_NORM.put('\u03C4', 't');
        MAP_NORM.put('\u03C5', 'y');
        MAP_NORM.put('\u03C6', 'f');
        MAP_NORM.put('\u03C7', 'x');
        MAP_NORM.put('\u03C8', 'p');
        MAP_NORM.put('\u03C9', 'w');
        MAP_NORM.put('\u03AC', 'a');
        MAP_NORM.put('\u03AD', 'e');
        MAP_NORM.put('\u03AF', 'i');
        MAP_NORM.put('\u03CC', 'o');
        MAP_NORM.put('\u03CD', 'y');
        MAP_NORM.put('\u03AE', 'h');
        MAP_NORM.put('\u03CE', 'w');
        MAP_NORM.put('\u03C2', 's');
        MAP_NORM.put('\u03CA', 'i');
        MAP_NORM.put('\u03B0', 'y');
        MAP_NORM.put('\u03CB', 'y');
        MAP_NORM.put('\u0390', 'i');
        MAP_NORM.put('\u0391', 'A');
        MAP_NORM.put('\u0392', 'B');
        MAP_NORM.put('\u0393', 'G');
        MAP_NORM.put('\u0394', 'D');
        MAP_NORM.put('\u0395', 'E');
        MAP_NORM.put('\u0396', 'Z');
        MAP_NORM.put('\u0397', 'H');
        MAP_NORM.put('\u0398', '8');
        MAP_NORM.put('\u0399', 'I');
        MAP_NORM.put('\u039A', 'K');
        MAP_NORM.put('\u039B', 'L');
        MAP_NORM.put('\u039C', 'M');
        MAP_NORM.put('\u039D', 'N');
        MAP_NORM.put('\u039E', '3');
        MAP_NORM.put('\u039F', 'O');
        MAP_NORM.put('\u03A0', 'P');
        MAP_NORM.put('\u03A1', 'R');
        MAP_NORM.put('\u03A3', 'S');
        MAP_NORM.put('\u03A4', 'T');
        MAP_NORM.put('\u03A5', 'Y');
        MAP_NORM.put('\u03A6', 'F');
        MAP_NORM.put('\u03A7', 'X');
        MAP_NORM.put('\u03A8', 'P');
        MAP_NORM.put('\u03A9', 'W');
        MAP_NORM.put('\u0386', 'A');
        MAP_NORM.put('\u0388', 'E');
        MAP_NORM.put('\u038A', 'I');
        MAP_NORM.put('\u038C', 'O');
        MAP_NORM.put('\u038E', 'Y');
        MAP_NORM.put('\u0389', 'H');
        MAP_NORM.put('\u038F', 'W');
        MAP_NORM.put('\u03AA', 'I');
        MAP_NORM.put('\u03AB', 'Y');

        // Turkish
        MAP_NORM.put('ş', 's');
        MAP_NORM.put('Ş', 'S');
        MAP_NORM.put('ı', 'i');
        MAP_NORM.put('İ', 'I');
        MAP_NORM.put('ç', 'c');
        MAP_NORM.put('Ç', 'C');
        MAP_NORM.put('ü', 'u');
        MAP_NORM.put('Ü', 'U');
        MAP_NORM.put('ö', 'o');
        MAP_NORM.put('Ö', 'O');
        MAP_NORM.put('ğ', 'g');
        MAP_NORM.put('Ğ', 'G');

        // Russian
        MAP_NORM.put('а', 'a');
        MAP_NORM.put('б', 'b');
        MAP_NORM.put('в', 'v');
        MAP_NORM.put('г', 'g');
        MAP_NORM.put('д', 'd');
        MAP_NORM.put('е', 'e');
        MAP_NORM.put('ё', 'y');
        MAP_NORM.put('ж', 'z');
        MAP_NORM.put('з', 'z');
        MAP_NORM.put('и', 'i');
        MAP_NORM.put('й', 'j');
        MAP_NORM.put('к', 'k');
        MAP_NORM.put('л', 'l');
        MAP_NORM.put('м', 'm');
        MAP_NORM.put('н', 'n');
        MAP_NORM.put('о', 'o');
        MAP_NORM.put('п', 'p');
        MAP_NORM.put('р', 'r');
        MAP_NORM.put('с', 's');
        MAP_NORM.put('т', 't');
        MAP_NORM.put('у', 'u');
        MAP_NORM.put('ф', 'f');
        MAP_NORM.put('х', 'h');
        MAP_NORM.put('ц', 'c');
        MAP_NORM.put('ч', 'c');
        MAP_NORM.put('ш', 's');
        MAP_NORM.put('щ', 's');
        // The hard and soft signs both become 'a', and several distinct letters collapse to one,
        // e.g. 'ж' and 'з' both give 'z', so the mapping cannot be reversed.
        MAP_NORM.put('ъ', 'a');
        MAP_NORM.put('ы', 'y');
        MAP_NORM.put('ь', 'a');
        MAP_NORM.put('э', 'e');
        MAP_NORM.put('ю', 'y');
        MAP_NORM.put('я', 'y');
        MAP_NORM.put('А', 'A');
        MAP_NORM.put('Б', 'B');
        MAP_NORM.put('В', 'V');
        MAP_NORM.put('Г', 'G');
        MAP_NORM.put('Д', 'D');
        MAP_NORM.put('Е', 'E');
        MAP_NORM.put('Ё', 'Y');
        MAP_NORM.put('Ж', 'Z');
        MAP_NORM.put('З', 'Z');
        MAP_NORM.put('И', 'I');
        MAP_NORM.put('Й', 'J');
        MAP_NORM.put('К', 'K');
        MAP_NORM.put('Л', 'L');
        MAP_NORM.put('М', 'M');
        MAP_NORM.put('Н', 'N');
        MAP_NORM.put('О', 'O');
        MAP_NORM.put('П', 'P');
        MAP_NORM.put('Р', 'R');
        MAP_NORM.put('С', 'S');
        MAP_NORM.put('Т', 'T');
        MAP_NORM.put('У', 'U');
        MAP_NORM.put('Ф', 'F');
        MAP_NORM.put('Х', 'H');
        MAP_NORM.put('Ц', 'C');
        MAP_NORM.put('Ч', 'C');
        MAP_NORM.put('Ш', 'S');
        MAP_NORM.put('Щ', 'S');
        MAP_NORM.put('Ы', 'Y');
        MAP_NORM.put('Э', 'E');
        MAP_NORM.put('І', 'I');
        MAP_NORM.put('Ї', 'Y');
        MAP_NORM.put('Ґ', 'G');
        MAP_NORM.put('і', 'i');
        MAP_NORM.put('ї', 'y');
        MAP_NORM.put('ґ', 'g');

        // Czech
        MAP_NORM.put('č', 'c');
        MAP_NORM.put('ď', 'd');
        MAP_NORM.put('ě', 'e');
        MAP_NORM.put('ň', 'n');
        MAP_NORM.put('ř', 'r');
        MAP_NORM.put('š', 's');
        MAP_NORM.put('ť', 't');
        MAP_NORM.put('ů', 'u');
        MAP_NORM.put('ž', 'z');
        MAP_NORM.put('Č', 'C');
        MAP_NORM.put('Ď', 'D');
        MAP_NORM.put('Ě', 'E');
        MAP_NORM.put('Ň', 'N');
        MAP_NORM.put('Ř', 'R');
        MAP_NORM.put('Š', 'S');
        MAP_NORM.put('Ť', 'T');
        MAP_NORM.put('Ů', 'U');
        MAP_NORM.put('Ž', 'Z');

        // Polish
        MAP_NORM.put('ą', 'a');
        MAP_NORM.put('ć', 'c');
        MAP_NORM.put('ę', 'e');
        MAP_NORM.put('ł', 'l');
        MAP_NORM.put('ń', 'n');
        MAP_NORM.put('ó', 'o');
        MAP_NORM.put('ś', 's');
        MAP_NORM.put('ź', 'z');
        MAP_NORM.put('ż', 'z');
        MAP_NORM.put('Ą', 'A');
        MAP_NORM.put('Ć', 'C');
        MAP_NORM.put('Ę', 'E');
        MAP_NORM.put('Ł', 'L');
        MAP_NORM.put('Ń', 'N');
        MAP_NORM.put('Ó', 'O');
        MAP_NORM.put('Ś', 'S');
        MAP_NORM.put('Ź', 'Z');
        MAP_NORM.put('Ż', 'Z');

        // Latvian
        MAP_NORM.put('ā', 'a');
        MAP_NORM.put('č', 'c');
        MAP_NORM.put('ē', 'e');
        MAP_NORM.put('ģ', 'g');
        MAP_NORM.put('ī', 'i');
        MAP_NORM.put('ķ', 'k');
        MAP_NORM.put('ļ', 'l');
        MAP_NORM.put('ņ', 'n');
        MAP_NORM.put('š', 's');
        MAP_NORM.put('ū', 'u');
        MAP_NORM.put('ž', 'z');
        MAP_NORM.put('Ā', 'A');
        MAP_NORM.put('Č', 'C');
        MAP_NORM.put('Ē', 'E');
        MAP_NORM.put('Ģ', 'G');
        MAP_NORM.put('Ī', 'I');
        MAP_NORM.put('Ķ', 'K');
        MAP_NORM.put('Ļ', 'L');
        MAP_NORM.put('Ņ', 'N');
        MAP_NORM.put('Š', 'S');
        MAP_NORM.put('Ū', 'U');
        MAP_NORM.put('Ž', 'Z');
    }

    /**
     * Null returns null. Each char is replaced in place when the table has it and left as is
     * otherwise, so digits, ASCII and unlisted scripts survive; 'Łódź' becomes 'Lodz'.
     */
    public static String removeAccents(String str)
    {
        if (str == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(str);
        int n = sb.length();
        for (int i = 0; i < n; i++)
        {
            // Each char is boxed to look it up in the map; the bound n is read once before the
            // loop, which holds because setCharAt never changes the length.
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null)
            {
                sb.setCharAt(i, c.charValue());
            }
        }
        return sb.toString();
    }

    /**
     * Lowercases the whole input, splits on underscores, capitalizes each part from index 1 when
     * skipFirstWord is set and from index 0 otherwise, then hands the parts to Base.implode with
     * an empty separator; 'FIRST_NAME' yields the parts 'first' and 'Name' when skipping the first
     * word. A null str throws NullPointerException at toLowerCase.
     */
    public static String toCamelCase(String str, boolean skipFirstWord)
    {
        // String.split drops trailing empty strings, so 'NAME_' gives one part, but an empty part
        // between underscores, as in 'A__B', reaches capitalize, whose substring(0, 1) needs at
        // least one character; a leading empty part is only passed over when skipFirstWord is set.
        String[] parts = str.toLowerCase().split("_");

        int from = 0;
        if (skipFirstWord)
        {
            from = 1;
        }
        for (int i = from; i < parts.length; i++)
        {
            parts[i] = capitalize(parts[i]);
        }
        return Base.implode("", parts);
    }

    /**
     * Uppercases the first char and lowercases the rest; the input must be non-empty.
     */
    private static String capitalize(String str)
    {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * Null and strings no longer than length come back unchanged. Longer ones keep length minus 3
     * characters plus '...', so the result is exactly length long: 'abcdefgh' with 6 gives
     * 'abc...'. Truncating needs length of at least 3, or the substring end turns negative.
     */
    public static String truncate(String value, int length) {
        if (value != null && value.length() > length) {
            value = value.substring(0, length-3) + "...";
        }
        return value;
    }
}
