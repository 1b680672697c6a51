/*
 * Binds the three child views of a DropdownLoadingToast from a source view by id and type, and
 * clears them again on unbind. With one argument the toast itself is searched.
 */
package eu.quatavan.widget;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class DropdownLoadingToast_ViewBinding implements Unbinder {
    private DropdownLoadingToast target;

    public DropdownLoadingToast_ViewBinding(DropdownLoadingToast target) {
        this(target, target);
    }

    public DropdownLoadingToast_ViewBinding(DropdownLoadingToast target, View source) {
        this.target = target;

        // Fails if a view with this id is missing or has another type, naming the field in the
        // message.
        target.spinnerView = Utils.findRequiredViewAsType(source,
                R.id.dropdown_spinner,
                "field 'spinnerView'",
                ProgressBar.class);
        target.textView = Utils.findRequiredViewAsType(source,
                R.id.dropdown_text,
                "field 'textView'",
                TextView.class);
        target.buttonView = Utils.findRequiredViewAsType(source,
                R.id.dropdown_button,
                "field 'buttonView'",
                Button.class);
    }

    @Override
    public void unbind() {
        DropdownLoadingToast target = this.target;
        // A second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.spinnerView = null;
        target.textView = null;
        target.buttonView = null;
    }
}
