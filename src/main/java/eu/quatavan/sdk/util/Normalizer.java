/*
 * Replaces accented Latin letters and Greek and Cyrillic letters with plain ASCII characters using
 * a fixed char-to-char lookup table. The static initializer fills the table once, when the class
 * loads, and removeAccents only reads it, so every call sees the complete table. Each entry maps
 * one char to exactly one char, so a converted string keeps its length. Anything not in the table
 * passes through unchanged.
 */
package eu.quatavan.sdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members and keeps no per-instance state.
 */
public class Normalizer {
    /**
     * Maps each source char to its replacement. Only the static block below writes it, and a
     * HashMap holds one value per key, so a later put for an existing key replaces the earlier
     * entry.
     */
    private static Map<Character, Character> MAP_NORM = new HashMap<>();

    static {
        // Within each group, uppercase source letters map to uppercase targets and lowercase
        // letters to lowercase targets, so the case of a plain letter is kept.
        MAP_NORM.put('À', 'A');
        MAP_NORM.put('Á', 'A');
        MAP_NORM.put('Â', 'A');
        MAP_NORM.put('Ã', 'A');
        MAP_NORM.put('Ä', 'A');
        MAP_NORM.put('Å', 'A');
        // Both sides are single chars, so letters that could be spelled with two ASCII letters
        // collapse to one. For example, 'Æ' becomes 'A' and 'ß' becomes 's'.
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
        // Accented Greek forms and the final sigma 'ς' map to the same base letters as their plain
        // forms. This means 'ά' and 'α' both give 'a'.
        MAP_NORM.put('α', 'a');
        MAP_NORM.put('β', 'b');
        MAP_NORM.put('γ', 'g');
        MAP_NORM.put('δ', 'd');
        MAP_NORM.put('ε', 'e');
        MAP_NORM.put('ζ', 'z');
        MAP_NORM.put('η', 'h');
        // Not every target is a letter: 'θ' and 'Θ' map to '8', and 'ξ' and 'Ξ' map to '3'. Output
        // can therefore contain digits where the input had none.
        MAP_NORM.put('θ', '8');
        MAP_NORM.put('ι', 'i');
        MAP_NORM.put('κ', 'k');
        MAP_NORM.put('λ', 'l');
        MAP_NORM.put('μ', 'm');
        MAP_NORM.put('ν', 'n');
        MAP_NORM.put('ξ', '3');
        MAP_NORM.put('ο', 'o');
        MAP_NORM.put('π', 'p');
        MAP_NORM.put('ρ', 'r');
        MAP_NORM.put('σ', 's');
        MAP_NORM.put('τ', 't');
        MAP_NORM.put('υ', 'y');
        MAP_NORM.put('φ', 'f');
        MAP_NORM.put('χ', 'x');
        MAP_NORM.put('ψ', 'p');
        MAP_NORM.put('ω', 'w');
        MAP_NORM.put('ά', 'a');
        MAP_NORM.put('έ', 'e');
        MAP_NORM.put('ί', 'i');
        MAP_NORM.put('ό', 'o');
        MAP_NORM.put('ύ', 'y');
        MAP_NORM.put('ή', 'h');
        MAP_NORM.put('ώ', 'w');
        MAP_NORM.put('ς', 's');
        MAP_NORM.put('ϊ', 'i');
        MAP_NORM.put('ΰ', 'y');
        MAP_NORM.put('ϋ', 'y');
        MAP_NORM.put('ΐ', 'i');
        MAP_NORM.put('Α', 'A');
        MAP_NORM.put('Β', 'B');
        MAP_NORM.put('Γ', 'G');
        MAP_NORM.put('Δ', 'D');
        MAP_NORM.put('Ε', 'E');
        MAP_NORM.put('Ζ', 'Z');
        MAP_NORM.put('Η', 'H');
        MAP_NORM.put('Θ', '8');
        MAP_NORM.put('Ι', 'I');
        MAP_NORM.put('Κ', 'K');
        MAP_NORM.put('Λ', 'L');
        MAP_NORM.put('Μ', 'M');
        MAP_NORM.put('Ν', 'N');
        MAP_NORM.put('Ξ', '3');
        MAP_NORM.put('Ο', 'O');
        MAP_NORM.put('Π', 'P');
        MAP_NORM.put('Ρ', 'R');
        MAP_NORM.put('Σ', 'S');
        MAP_NORM.put('Τ', 'T');
        MAP_NORM.put('Υ', 'Y');
        MAP_NORM.put('Φ', 'F');
        MAP_NORM.put('Χ', 'X');
        MAP_NORM.put('Ψ', 'P');
        MAP_NORM.put('Ω', 'W');
        MAP_NORM.put('Ά', 'A');
        MAP_NORM.put('Έ', 'E');
        MAP_NORM.put('Ί', 'I');
        MAP_NORM.put('Ό', 'O');
        MAP_NORM.put('Ύ', 'Y');
        MAP_NORM.put('Ή', 'H');
        MAP_NORM.put('Ώ', 'W');
        MAP_NORM.put('Ϊ', 'I');
        MAP_NORM.put('Ϋ', 'Y');
        // Several keys in this group ('ç', 'Ç', 'ü', 'Ü', 'ö', 'Ö') were already put earlier with
        // the same targets, so the table is unchanged. Editing only the earlier copy has no
        // effect, because this later put wins.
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
        // Different letters can share a target: 'ц' and 'ч' both give 'c', and 'ш' and 'щ' both
        // give 's'. The conversion therefore cannot be reversed.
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
        // 'č', 'š', 'ž', 'Č', 'Š' and 'Ž' repeat keys from the group above with identical targets,
        // just as 'ó' and 'Ó' there repeated earlier keys. The last put for a key is the one that
        // counts.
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
     * Returns a copy of text in which every char found in MAP_NORM is replaced by its mapped char
     * and all other chars stay in place. null yields null, and "" yields "". For example, "Łódź"
     * becomes "Lodz" (Ł→L, ó→o, d kept, ź→z), and "Straße" becomes "Strase". An accent stored as a
     * separate combining mark after its base letter is not a key, so it survives unchanged.
     */
    public static String removeAccents(String text) {
        if (text != null) {
            // Copying the input lets each replacement be written at the same index. This works
            // only because every target is a single char.
            StringBuilder sb = new StringBuilder(text);
            // The bound comes from text rather than sb; both lengths match, because setCharAt
            // never adds or removes chars.
            for (int i = 0; i < text.length(); i++) {
                // The char is boxed to Character for the lookup, and null means it has no entry.
                // Surrogate halves of characters outside the Basic Multilingual Plane are never
                // keys, so those characters pass through intact.
                Character c = MAP_NORM.get(sb.charAt(i));
                if (c != null) {
                    sb.setCharAt(i, c.charValue());
                }
            }
            return sb.toString();
        }
        return null;
    }
}
