/*
 * A TextView that shows an alert: the chosen style sets a background drawable and text color, and
 * the two-part setter shows a bold title above a plain message. The constructor reads the style
 * attribute and hands it to setAlertStyle, which does all the recoloring.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import eu.quatavan.R;
import eu.quatavan.util.ViewHelper;

public class AlertTextView extends TextView {

    public AlertTextView(Context context) {
        this(context, null);
    }

    public AlertTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AlertTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing defStyleAttr lets a theme-level textViewStyle also supply the alert style when
        // the XML does not.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlertTextView, defStyleAttr, 0);

        final int indexCount = a.getIndexCount();
        int index;
        for (int i = 0; i < indexCount; i++) {
            index = a.getIndex(i);

            // Index 0 is the first attribute of the AlertTextView styleable. Its integer is used
            // as an ordinal into AlertStyle, so 2 selects WARNING, and a value outside 0 to 3
            // makes the array lookup throw.
            switch (index) {
            // alert style attribute
            case 0:
                setAlertStyle(AlertStyle.values()[a.getInt(index, 0)]);
                break;
            }
        }

        // The TypedArray must be recycled once read, and nothing reads it after this point.
        a.recycle();
    }

    public enum AlertStyle {
        SUCCESS, INFO, WARNING, DANGER;
    }

    /**
     * Each style sets both the background and the text color, so switching styles fully replaces
     * the previous look.
     */
    public void setAlertStyle(AlertStyle style) {
        switch (style) {
        case SUCCESS:
            ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_success));
            setTextColor(getResources().getColor(R.color.alert_success_text));
            break;
        case INFO:
            ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_info));
            setTextColor(getResources().getColor(R.color.alert_info_text));
            break;
        case WARNING:
            ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_warning));
            setTextColor(getResources().getColor(R.color.alert_warning_text));
            break;
        case DANGER:
            ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_danger));
            setTextColor(getResources().getColor(R.color.alert_danger_text));
            break;
        default:
            throw new IllegalArgumentException("Wrong style");
        }
    }

    public void setText(String title, String message) {
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(title);
        // The bold span covers only the title. It ends at the title's length and is exclusive at
        // that end, so the newline and message appended afterward stay plain. For the title Saved,
        // the span runs from 0 to 5.
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.append("\n");
        span.append(message);

        setText(span);
    }

    public void setText(int title, int message) {
        // Both arguments are string resource ids, resolved here before calling the String
        // overload.
        setText(getResources().getString(title), getResources().getString(message));
    }
}
