/*
 * Connects ChooseLocationFragment's four view fields to views in its inflated layout, and clears
 * them again. The constructor looks up each id as a required view of the given type. unbind nulls
 * the fields and can run only once.
 */
package eu.quatavan.model;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class ChooseLocationFragment_ViewBinding implements Unbinder {
  private ChooseLocationFragment target;

  public ChooseLocationFragment_ViewBinding(ChooseLocationFragment target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mList'", ListView.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", EditText.class);
    target.mClear = Utils.findRequiredViewAsType(source, R.id.btn_clear, "field 'mClear'", Button.class);
    target.mGps = Utils.findRequiredViewAsType(source, R.id.btn_gps, "field 'mGps'", Button.class);
  }

  @Override
  public void unbind() {
    ChooseLocationFragment target = this.target;
    // Nulling target first means a second unbind call hits this check and throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
    target.mEdit = null;
    target.mClear = null;
    target.mGps = null;
  }
}
