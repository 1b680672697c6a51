/*
 * Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger), which no registry
 * serves. Written from the project's only caller, widget/BadgeTab, which has it in its layout and
 * calls setText and setVisibility: a TextView drawn as a small badge, white bold text on a red
 * rounded background.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(8 * density);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
    }
}
