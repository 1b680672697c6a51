/*
 * Stand-in for Iconify 1's IconDrawable (com.joanzapata.android.iconify, no longer served beside
 * Iconify 2): an Iconify 2 drawable of the named icon, whose builder calls keep this type.
 */
package com.joanzapata.android.iconify;

import android.content.Context;

public class IconDrawable extends com.joanzapata.iconify.IconDrawable {

    public IconDrawable(Context context, Iconify.IconValue icon) {
        super(context, icon.key());
    }

    @Override
    public IconDrawable color(int color) {
        super.color(color);
        return this;
    }

    @Override
    public IconDrawable colorRes(int colorRes) {
        super.colorRes(colorRes);
        return this;
    }

    @Override
    public IconDrawable sizeDp(int size) {
        super.sizeDp(size);
        return this;
    }
}
