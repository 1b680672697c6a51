/*
 * Looks up the phone-verification screen's nine views by resource id in a given root view and
 * stores each into a PhoneVerifyFragment field. The constructor sets every field at once, and
 * unbind sets every one back to null. unbind can succeed only once per binding.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class PhoneVerifyFragment_ViewBinding implements Unbinder {
  /**
   * Points at the fragment being filled. unbind sets it to null, and later unbind calls check it
   * to detect that the bindings are already gone.
   */
  private PhoneVerifyFragment target;

  public PhoneVerifyFragment_ViewBinding(PhoneVerifyFragment target, View source) {
    this.target = target;

    // The description string names the field in the exception that ButterKnife throws when the id
    // is missing from the layout or the view is not the expected type. Every lookup below works
    // the same way.
    target.mCode = Utils.findRequiredViewAsType(source, R.id.verify_phone_code, "field 'mCode'", EditText.class);
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mProgressContainer = Utils.findRequiredViewAsType(source, R.id.verify_phone_progress_container, "field 'mProgressContainer'", ViewGroup.class);
    target.mInfoMessage = Utils.findRequiredViewAsType(source, R.id.verify_phone_info_message, "field 'mInfoMessage'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.verify_phone_title, "field 'mTitle'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.verify_phone_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressText = Utils.findRequiredViewAsType(source, R.id.verify_phone_progress_text, "field 'mProgressText'", TextView.class);
    target.mProgressTimeout = Utils.findRequiredViewAsType(source, R.id.verify_phone_timeout, "field 'mProgressTimeout'", TextView.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    PhoneVerifyFragment target = this.target;
    // A second unbind fails here. Nulling the target first means a repeated call can't reach the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCode = null;
    target.mCoordinatorLayout = null;
    target.mProgressContainer = null;
    target.mInfoMessage = null;
    target.mTitle = null;
    target.mProgressBar = null;
    target.mProgressText = null;
    target.mProgressTimeout = null;
    target.mLoader = null;
  }
}
