/*
 * Connects PhotoPickerDialogFragment's view fields to a layout. The constructor finds each view by
 * id in source and casts it to the field's type; it fails, naming the field in the message, if a
 * view is missing or has another type. unbind nulls the same five fields and drops the target, so
 * calling unbind a second time throws IllegalStateException.
 */
package eu.quatavan.model.profile;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class PhotoPickerDialogFragment_ViewBinding implements Unbinder {
  private PhotoPickerDialogFragment target;

  public PhotoPickerDialogFragment_ViewBinding(PhotoPickerDialogFragment target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.photo_dialog_preview, "field 'mImage'", UrlImageView.class);
    target.mCameraLayout = Utils.findRequiredViewAsType(source, R.id.photo_dialog_camera_container, "field 'mCameraLayout'", FrameLayout.class);
    target.mGalleryLayout = Utils.findRequiredViewAsType(source, R.id.photo_dialog_gallery_container, "field 'mGalleryLayout'", FrameLayout.class);
    target.mCameraBtn = Utils.findRequiredViewAsType(source, R.id.photo_dialog_camera_btn, "field 'mCameraBtn'", OtoButton.class);
    target.mGalleryBtn = Utils.findRequiredViewAsType(source, R.id.photo_dialog_gallery_btn, "field 'mGalleryBtn'", OtoButton.class);
  }

  @Override
  public void unbind() {
    PhotoPickerDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the next unbind call sees the bindings as already
    // cleared.
    this.target = null;

    target.mImage = null;
    target.mCameraLayout = null;
    target.mGalleryLayout = null;
    target.mCameraBtn = null;
    target.mGalleryBtn = null;
  }
}
