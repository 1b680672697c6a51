/*
 * Stand-in for com.joanzapata.iconify.fonts.EntypoModule (android-iconify-entypo), which no registry
 * serves: the font descriptor for EntypoIcons.
 */
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class EntypoModule implements IconFontDescriptor {

    /**
     * The font asset, under src/main/assets.
     */
    @Override
    public String ttfFileName() {
        return "iconify/android-iconify-entypo.ttf";
    }

    @Override
    public Icon[] characters() {
        return EntypoIcons.values();
    }
}
