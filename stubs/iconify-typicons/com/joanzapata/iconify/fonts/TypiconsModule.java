/*
 * Stand-in for com.joanzapata.iconify.fonts.TypiconsModule (android-iconify-typicons), which no
 * registry serves: the font descriptor for TypiconsIcons.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class TypiconsModule implements IconFontDescriptor {

    /**
     * The font asset, under src/main/assets.
     */
    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-typicons.ttf";
    }

    @Override
    public Icon[] characters() {
        return TypiconsIcons.values();
    }
}
