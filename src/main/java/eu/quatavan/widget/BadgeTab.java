/*
 * A tab view inflated from the tab item layout, with a badge that stays hidden until a value is
 * given.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.readystatesoftware.viewbadger.BadgeView;

import eu.quatavan.R;

public class BadgeTab extends FrameLayout {

    BadgeView mBadge;

    public BadgeTab(Context context) {
        super(context);

        View.inflate(getContext(), R.layout.ride__tab__item, this);

        mBadge = (BadgeView) findViewById(R.id.badge);
        setBadgeValue((String) null);
    }

    /**
     * Null hides the badge and keeps its old text. Any other value replaces the text and shows the
     * badge, so the Integer overload turns 3 into a visible 3.
     */
    public void setBadgeValue(String value) {
        if (value != null) {
            mBadge.setText(value);
        }

        mBadge.setVisibility(value != null ? View.VISIBLE : View.GONE);
    }

    public void setBadgeValue(Integer i) {
        setBadgeValue(i != null ? String.valueOf(i) : null);
    }
}
