package android.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.Iconify;

/**
 * Text view that shows Iconify icons written in its text, such as "{fa-star} 4"; Iconify's own
 * IconTextView does the rendering. The static helpers measure text and icons as such a view draws
 * them at a text size in pixels: text in the default typeface, an icon as its glyph in the icon's
 * font.
 */
public class IconTextView extends com.joanzapata.iconify.widget.IconTextView {

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Advance width of the text in pixels.
     */
    public static float measureText(Context context, int textSize, String text) {
        return textPaint(textSize).measureText(text);
    }

    /**
     * Bounds of the drawn text, relative to its start on the baseline.
     */
    public static Rect calculateTextBounds(Context context, int textSize, String text) {
        Rect bounds = new Rect();
        textPaint(textSize).getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /**
     * Bounds of the drawn icon glyph, relative to its start on the baseline. The icon's font module
     * must be registered with Iconify.
     */
    public static Rect calculateIconBounds(Context context, int textSize, Icon icon) {
        Paint paint = textPaint(textSize);
        paint.setTypeface(Iconify.findTypefaceOf(icon).getTypeface(context));
        Rect bounds = new Rect();
        paint.getTextBounds(String.valueOf(icon.character()), 0, 1, bounds);
        return bounds;
    }

    private static Paint textPaint(int textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        return paint;
    }
}
