/*
 * Looks up the spinner, text and button views by id in a source view and stores them in a
 * DropdownLoadingToast's fields, then clears them again on unbind.
 */
package eu.quatavan.model.ride;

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
    // The toast itself serves as the source, so lookups search its own hierarchy.
    this(target, target);
  }

  public DropdownLoadingToast_ViewBinding(DropdownLoadingToast target, View source) {
    this.target = target;

    target.spinnerView = Utils.findRequiredViewAsType(source, R.id.dropdown_spinner, "field 'spinnerView'", ProgressBar.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.dropdown_text, "field 'textView'", TextView.class);
    target.buttonView = Utils.findRequiredViewAsType(source, R.id.dropdown_button, "field 'buttonView'", Button.class);
  }

  @Override
  public void unbind() {
    DropdownLoadingToast target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinnerView = null;
    target.textView = null;
    target.buttonView = null;
  }
}
