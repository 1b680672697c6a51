/*
 * Finds and clears the three view fields of `MatchMeTimeFragment`. The constructor looks up each
 * required view by id and type, and `unbind` releases them a single time.
 */
package eu.quatavan.model.matchme;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

public class MatchMeTimeFragment_ViewBinding implements Unbinder {
  private MatchMeTimeFragment target;

  /**
   * A missing view or a wrong widget type fails at bind time, and the quoted field name appears in
   * the error.
   */
  public MatchMeTimeFragment_ViewBinding(MatchMeTimeFragment target, View source) {
    this.target = target;

    target.mTimePicker = Utils.findRequiredViewAsType(source, R.id.time_picker_wheel, "field 'mTimePicker'", WheelTimeView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", OtoButton.class);
  }

  @Override
  public void unbind() {
    MatchMeTimeFragment target = this.target;
    // Unbinding twice throws, because `target` is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTimePicker = null;
    target.mTitle = null;
    target.mBtnNext = null;
  }
}
