/*
 * Binds ProfileVehicleFragment's five view fields to views in an inflated layout and releases
 * them. The constructor looks each view up by id as a required view of the expected type, and
 * unbind sets every field back to null.
 */
package eu.quatavan.model.profile;

import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class ProfileVehicleFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as released.
   */
  private ProfileVehicleFragment target;

  public ProfileVehicleFragment_ViewBinding(ProfileVehicleFragment target, View source) {
    this.target = target;

    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.profile_vehicle_photo, "field 'mPhoto'", UrlImageView.class);
    target.mPhotoChangeBtn = Utils.findRequiredViewAsType(source, R.id.profile_vehicle_photo_change_btn, "field 'mPhotoChangeBtn'", FloatingActionButton.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.profile_vehicle_btn_save, "field 'mBtnSave'", OtoButton.class);
    target.mMarkModelAutocomplete = Utils.findRequiredViewAsType(source, R.id.profile_vehicle_mark_model, "field 'mMarkModelAutocomplete'", AppCompatAutoCompleteTextView.class);
    target.mColorAutocomplete = Utils.findRequiredViewAsType(source, R.id.profile_vehicle_color, "field 'mColorAutocomplete'", AppCompatAutoCompleteTextView.class);
  }

  @Override
  public void unbind() {
    ProfileVehicleFragment target = this.target;
    // A second unbind call finds target already null and throws IllegalStateException instead of
    // clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoto = null;
    target.mPhotoChangeBtn = null;
    target.mBtnSave = null;
    target.mMarkModelAutocomplete = null;
    target.mColorAutocomplete = null;
  }
}
