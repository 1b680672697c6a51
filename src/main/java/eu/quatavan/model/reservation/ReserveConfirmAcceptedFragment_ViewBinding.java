/*
 * Connects the confirmation fragment's view fields to the inflated layout and clears them again.
 * The constructor looks up each of the eight views by id, checks its type and stores it in the
 * matching field. unbind() nulls every field and drops the target, so one binding can be released
 * only once.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class ReserveConfirmAcceptedFragment_ViewBinding implements Unbinder {
  private ReserveConfirmAcceptedFragment target;

  public ReserveConfirmAcceptedFragment_ViewBinding(ReserveConfirmAcceptedFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing from the layout or the view has a
    // different type. The error names the field, such as 'mLoader'.
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mInfoIcon = Utils.findRequiredViewAsType(source, R.id.info_icon, "field 'mInfoIcon'", ImageView.class);
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'mInfoText'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
    target.mUserPhoto = Utils.findRequiredViewAsType(source, R.id.user_photo, "field 'mUserPhoto'", UrlImageView.class);
    target.mBtnCall = Utils.findRequiredViewAsType(source, R.id.btn_call, "field 'mBtnCall'", OtoButton.class);
    target.mBtnMessage = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'mBtnMessage'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ReserveConfirmAcceptedFragment target = this.target;
    // A second unbind() throws instead of silently doing nothing. The target is cleared before the
    // fields, so this check trips on any repeat.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoader = null;
    target.mTitle = null;
    target.mInfoIcon = null;
    target.mInfoText = null;
    target.mBtnNext = null;
    target.mUserPhoto = null;
    target.mBtnCall = null;
    target.mBtnMessage = null;
  }
}
