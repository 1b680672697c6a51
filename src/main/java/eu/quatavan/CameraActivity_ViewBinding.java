/*
 * Binds the camera screen's views into fields of CameraActivity: the constructor looks up nine
 * views by id under the given root and assigns them, and unbind() clears the same fields again.
 * The one-argument constructor uses the window's decor view as the root, so it must run after the
 * activity's layout has been set, or the lookups fail. Each binding object serves one bind and one
 * unbind.
 */
package eu.quatavan;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CameraActivity_ViewBinding implements Unbinder {
  private CameraActivity target;

  public CameraActivity_ViewBinding(CameraActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CameraActivity_ViewBinding(CameraActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class; the quoted field name goes into that error message.
    target.mCameraPreviewStack = Utils.findRequiredViewAsType(source, R.id.camera_container, "field 'mCameraPreviewStack'", FrameLayout.class);
    target.mOverlayLayout = Utils.findRequiredViewAsType(source, R.id.overlay_layout, "field 'mOverlayLayout'", FrameLayout.class);
    target.mDisplayContainer = Utils.findRequiredViewAsType(source, R.id.display_container, "field 'mDisplayContainer'", FrameLayout.class);
    target.mBtnTakePhoto = Utils.findRequiredViewAsType(source, R.id.btn_take_photo, "field 'mBtnTakePhoto'", Button.class);
    target.mBtnSwitchCamera = Utils.findRequiredViewAsType(source, R.id.btn_switch_camera, "field 'mBtnSwitchCamera'", Button.class);
    target.mBtnRotate = Utils.findRequiredViewAsType(source, R.id.btn_rotate, "field 'mBtnRotate'", Button.class);
    target.mBtnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'mBtnSubmit'", Button.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.zoomSlider = Utils.findRequiredViewAsType(source, R.id.camera_zoom, "field 'zoomSlider'", SeekBar.class);
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    // A second unbind() throws rather than running again without effect.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCameraPreviewStack = null;
    target.mOverlayLayout = null;
    target.mDisplayContainer = null;
    target.mBtnTakePhoto = null;
    target.mBtnSwitchCamera = null;
    target.mBtnRotate = null;
    target.mBtnSubmit = null;
    target.mLoader = null;
    target.zoomSlider = null;
  }
}
