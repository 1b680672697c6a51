package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The button the older screens import here: Iconify's own IconButton, which shows the icons
 * written in its text, such as "{fa-car}".
 */
public class IconButton extends com.joanzapata.iconify.widget.IconButton {

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
