/*
 * Wires the views of one autocomplete row into its ViewHolder fields and clears them again. The
 * constructor looks up each of the five views by id and type, failing with the field's name if a
 * view is missing or has the wrong type. unbind nulls the fields and may run only once.
 */
package eu.quatavan.widget;

import android.view.View;
import android.widget.IconTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class AutoCompleteListView$AutoCompleteAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AutoCompleteListView.AutoCompleteAdapter.ViewHolder target;

  public AutoCompleteListView$AutoCompleteAdapter$ViewHolder_ViewBinding(AutoCompleteListView.AutoCompleteAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.autocomplete_icon, "field 'mIcon'", IconTextView.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.autocomplete_text, "field 'mEdit'", TextView.class);
    target.mBtnGps = Utils.findRequiredViewAsType(source, R.id.autocomplete_btn_gps, "field 'mBtnGps'", TextView.class);
    target.mBtnClear = Utils.findRequiredViewAsType(source, R.id.autocomplete_btn_clear, "field 'mBtnClear'", TextView.class);
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.autocomplete_info, "field 'mInfo'", IconTextView.class);
  }

  @Override
  public void unbind() {
    AutoCompleteListView.AutoCompleteAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first one cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mEdit = null;
    target.mBtnGps = null;
    target.mBtnClear = null;
    target.mInfo = null;
  }
}
