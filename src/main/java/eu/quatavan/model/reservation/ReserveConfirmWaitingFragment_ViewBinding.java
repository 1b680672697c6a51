/*
 * Connects the waiting fragment's four view fields to the inflated layout and clears them again.
 * The constructor looks up each view by id with a type check; unbind() nulls the fields and drops
 * the target.
 */
package eu.quatavan.model.reservation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class ReserveConfirmWaitingFragment_ViewBinding implements Unbinder {
  private ReserveConfirmWaitingFragment target;

  public ReserveConfirmWaitingFragment_ViewBinding(ReserveConfirmWaitingFragment target,
      View source) {
    this.target = target;

    // Each lookup fails with the named field if the layout lacks the id or holds another view
    // type.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mInfoIcon = Utils.findRequiredViewAsType(source, R.id.info_icon, "field 'mInfoIcon'", ImageView.class);
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'mInfoText'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ReserveConfirmWaitingFragment target = this.target;
    // Releasing a second time throws, because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mInfoIcon = null;
    target.mInfoText = null;
    target.mBtnNext = null;
  }
}
