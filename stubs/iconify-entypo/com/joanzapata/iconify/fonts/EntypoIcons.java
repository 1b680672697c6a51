/*
 * Stand-in for com.joanzapata.iconify.fonts.EntypoIcons (android-iconify-entypo), which no registry
 * serves. Only the glyphs the project uses, each at a Unicode Private Use Area code in the font
 * named by EntypoModule.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

public enum EntypoIcons implements Icon {

    entypo_dots_three_vertical('\ue900'),
    entypo_wallet('\ue901');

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
