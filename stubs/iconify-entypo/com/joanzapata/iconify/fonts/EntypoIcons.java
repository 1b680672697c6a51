/*
 * Stand-in for com.joanzapata.iconify.fonts.EntypoIcons (android-iconify-entypo), which no registry
 * serves. Only the glyphs the project uses, each at a code point that the font named by EntypoModule
 * (a copy of DejaVu Sans) draws: the dots as a vertical ellipsis, the wallet as the currency sign.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum EntypoIcons implements Icon {

    entypo_dots_three_vertical('\u22ee'),
    entypo_wallet('\u00a4');

    char character;

    EntypoIcons(char character) {
        this.character = character;
    }

    /**
     * The key swaps underscores for hyphens, so entypo_wallet gives "entypo-wallet".
     */
    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
