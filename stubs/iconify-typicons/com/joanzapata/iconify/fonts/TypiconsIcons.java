/*
 * Stand-in for com.joanzapata.iconify.fonts.TypiconsIcons (android-iconify-typicons), which no
 * registry serves. Only the glyph the project uses, at a code point that the font named by
 * TypiconsModule (a copy of DejaVu Sans Mono) draws.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum TypiconsIcons implements Icon {

    typcn_minus;

    /**
     * Written in text as "{typcn-minus}".
     */
    @Override
    public String key() {
        return "typcn-minus";
    }

    /**
     * The minus as a heavy horizontal line (U+2501), a line in the colour written after the key.
     */
    @Override
    public char character() {
        return '\u2501';
    }
}
