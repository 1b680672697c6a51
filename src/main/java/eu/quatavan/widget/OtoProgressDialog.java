/*
 * Progress dialog with a preset message that is always shown non-cancelable and is dismissed
 * instead of hidden.
 */
package eu.quatavan.widget;

import android.app.ProgressDialog;
import android.content.Context;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;

public class OtoProgressDialog extends ProgressDialog {

    public OtoProgressDialog(Context context) {
        this(context, R.string.please_wait);
    }

    public OtoProgressDialog(Context context, int textId) {
        super(context);
        // The message is resolved through the application context rather than the given one.
        setMessage(IocApplication.getAppContext().getResources().getString(textId));
    }

    public OtoProgressDialog(Context context, String text) {
        super(context);
        setMessage(text);
    }

    @Override
    public void show() {
        // This is set on each show, overriding any earlier `setCancelable(true)`.
        setCancelable(false);
        super.show();
    }

    @Override
    public void hide() {
        dismiss();
    }


}
