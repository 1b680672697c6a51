package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.internal.HasOnViewAttachListener;

/**
 * Radio button that shows Iconify icons written in its text, such as "{fa-car} Driver", in the way
 * Iconify's own IconButton does for a button.
 */
public class IconRadioButton extends RadioButton implements HasOnViewAttachListener {

    private HasOnViewAttachListenerDelegate mDelegate;

    public IconRadioButton(Context context) {
        super(context);
        init();
    }

    public IconRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // An all-caps transformation would break the icon keys.
        setTransformationMethod(null);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(Iconify.compute(getContext(), text, this), type);
    }

    /**
     * Iconify sets this listener to run spinning icons while the view is attached.
     */
    @Override
    public void setOnViewAttachListener(OnViewAttachListener listener) {
        if (mDelegate == null) {
            mDelegate = new HasOnViewAttachListenerDelegate(this);
        }
        mDelegate.setOnViewAttachListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mDelegate != null) {
            mDelegate.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDelegate != null) {
            mDelegate.onDetachedFromWindow();
        }
    }
}
