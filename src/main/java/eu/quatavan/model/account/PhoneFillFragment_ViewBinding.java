/*
 * Binds the title, phone input, loader and submit button of PhoneFillFragment from the inflated
 * layout, and sets them back to null in unbind. Each lookup uses findRequiredViewAsType, so a
 * missing id or a view of another type fails during binding rather than later. The instance is the
 * Unbinder that the fragment stores and calls from onDestroyView. A second unbind throws
 * IllegalStateException because target is cleared on the first.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.IntlPhoneInput;
import eu.quatavan.widget.OtoButton;

public class PhoneFillFragment_ViewBinding implements Unbinder {
  private PhoneFillFragment target;

  @UiThread
  public PhoneFillFragment_ViewBinding(PhoneFillFragment target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.get_phone_title, "field 'mTitle'", TextView.class);
    target.mFullPhone = Utils.findRequiredViewAsType(source, R.id.get_phone_full_phone, "field 'mFullPhone'", IntlPhoneInput.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mBtnSubmit = Utils.findRequiredViewAsType(source, R.id.get_phone_submit, "field 'mBtnSubmit'", OtoButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneFillFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mFullPhone = null;
    target.mLoader = null;
    target.mBtnSubmit = null;
  }
}
