/*
 * Shows a live camera preview through a CameraController and lets the user take a picture, rotate
 * it, and return it as a JPEG file under KEY_FILE in the result intent. Intent extras choose the
 * camera facing, a circle or rectangle overlay with its ratio, and whether the picture is cropped
 * from the center. Controller and engine events arrive over EventBus, which is registered only
 * between onStart and onStop. mBitmap decides the screen mode: when it is null the screen shows
 * the preview and capture buttons, and when it is set it shows the picture with rotate and submit
 * buttons. Across recreation, mBitmap is kept as PNG bytes in the saved state.
 */
package eu.quatavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.commonsware.cwac.cam2.CameraController;
import com.commonsware.cwac.cam2.CameraEngine;
import com.commonsware.cwac.cam2.CameraSelectionCriteria;
import com.commonsware.cwac.cam2.CameraView;
import com.commonsware.cwac.cam2.Facing;
import com.commonsware.cwac.cam2.FocusMode;
import com.commonsware.cwac.cam2.PictureTransaction;
import com.commonsware.cwac.cam2.ZoomStyle;

import de.greenrobot.event.EventBus;

import eu.quatavan.base.BaseAppCompatActivity;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class CameraActivity extends BaseAppCompatActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = CameraActivity.class.getName();
    /**
     * Selects the overlay to draw. It also sets the center-crop ratio on submit: CIRCLE crops
     * square, and anything else uses mOverlayRectangleRatio.
     */
    public enum OverlayType {
        CIRCLE,
        RECTANGLE,
    }

    /**
     * Only used for the saved-instance bundle, where it holds the shown picture as PNG bytes.
     */
    private final static String KEY_SAVED_BITMAP = CameraActivity.class.getCanonicalName() + ".KEY_SAVED_BITMAP";
    public static final String KEY_USE_FFC = CameraActivity.class.getCanonicalName() + ".KEY_USE_FFC";
    public static final String KEY_OVERLAY_TYPE = CameraActivity.class.getCanonicalName() + ".KEY_OVERLAY_TYPE";
    /**
     * A float read as width divided by height: the rectangle overlay computes height as width /
     * ratio.
     */
    public static final String KEY_OVERLAY_RECTANGLE_RATIO = CameraActivity.class.getCanonicalName() + ".KEY_ORERLAY_RECTANGLE_RATIO";
    /**
     * When false, submitPicture saves the whole bitmap with no crop.
     */
    public static final String KEY_CROP_RECTANGLE_FROM_CENTER = CameraActivity.class.getCanonicalName() + ".KEY_CROP_RECTANGLE_FROM_CENTER";
    /**
     * The result extra holding the saved File, stored as a Serializable.
     */
    public static final String KEY_FILE = CameraActivity.class.getCanonicalName() + ".KEY_FILE";
    @BindView(R.id.btn_take_photo)
    Button mBtnTakePhoto;
    @BindView(R.id.btn_switch_camera)
    Button mBtnSwitchCamera;
    @BindView(R.id.btn_rotate)
    Button mBtnRotate;
    @BindView(R.id.btn_submit)
    Button mBtnSubmit;
    @BindView(R.id.camera_container)
    FrameLayout mCameraPreviewStack;
    @BindView(R.id.display_container)
    FrameLayout mDisplayContainer;
    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.overlay_layout)
    FrameLayout mOverlayLayout;
    @BindView(R.id.camera_zoom)
    SeekBar zoomSlider;
    /**
     * Created in onCreate, started in onStart, stopped in onStop and destroyed in onDestroy. It is
     * also restarted when back leaves the picture review.
     */
    private CameraController mCtrl;
    private ScaleGestureDetector mScaleDetector;
    private ImageProcessor mImageProcessor;
    /**
     * The captured or restored picture. Null means the live-preview mode, and updateGui and
     * onBackPressed branch on it.
     */
    private Bitmap mBitmap;


    private OverlayType mOverlayType;
    /**
     * The default ratio, used unless the intent supplies KEY_OVERLAY_RECTANGLE_RATIO.
     */
    private float mOverlayRectangleRatio = 1.481f;
    private boolean mUseFFC = true;
    private boolean mCropCenter = true;
    /**
     * Set when a pinch zoom step is accepted and cleared by SmoothZoomCompletedEvent. While set,
     * further pinch steps are dropped.
     */
    private boolean mInSmoothPinchZoom = false;

    //region zoom
    private static final int PINCH_ZOOM_DELTA = 20;
    /**
     * Acts only when a pinch ends and applies one fixed step whatever the size of the gesture: a
     * factor of 1.8 gives +20, 0.6 gives -20, and exactly 1 changes nothing.
     */
    private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            int delta;
            if (factor > 1) {
                delta = PINCH_ZOOM_DELTA;
            } else if (factor < 1) {
                delta = -PINCH_ZOOM_DELTA;
            } else {
                return;
            }
            // The flag is set only when changeZoom returns true, so a rejected step does not block
            // later pinches.
            if (!mInSmoothPinchZoom && mCtrl.changeZoom(delta)) {
                mInSmoothPinchZoom = true;
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by code rather than by the user's drag is ignored.
            if (fromUser) {
                if (mCtrl.setZoom(progress)) {
                    // The slider stays disabled until SmoothZoomCompletedEvent re-enables it, so
                    // drags made during a zoom are dropped.
                    seekBar.setEnabled(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    //endregion
    private static final int OVERLAY_MARGIN_DP = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera__activity);
        ButterKnife.bind(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(KEY_OVERLAY_TYPE)) {
                mOverlayType = (OverlayType) extras.getSerializable(KEY_OVERLAY_TYPE);
            }
            if (extras.containsKey(KEY_CROP_RECTANGLE_FROM_CENTER)) {
                mCropCenter = extras.getBoolean(KEY_CROP_RECTANGLE_FROM_CENTER);
            }
            if (extras.containsKey(KEY_USE_FFC)) {
                mUseFFC = extras.getBoolean(KEY_USE_FFC);
            }
            if (extras.containsKey(KEY_OVERLAY_RECTANGLE_RATIO)) {
                mOverlayRectangleRatio = extras.getFloat(KEY_OVERLAY_RECTANGLE_RATIO);
            }
        }
        mBtnTakePhoto.setOnClickListener(this);
        mBtnSwitchCamera.setOnClickListener(this);
        mBtnRotate.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);

        // Receives touches only if OpenedEvent attaches it to the preview container in the pinch
        // branch.
        mScaleDetector = new ScaleGestureDetector(getApplicationContext(), mScaleListener);


        mCtrl = new CameraController(FocusMode.CONTINUOUS, null, true, false);

        CameraSelectionCriteria selectionCriteria =
                new CameraSelectionCriteria.Builder()
                        .facing(mUseFFC ? Facing.FRONT : Facing.BACK)
                        .facingExactMatch(false)
                        .build();

        CameraEngine mEngine = CameraEngine.buildInstance(this, null);
        mCtrl.setEngine(mEngine, selectionCriteria);
        // onGlobalLayout switches on mOverlayType, so the listener is registered only when an
        // overlay type was given.
        if (mOverlayType != null) {
            getWindow().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        // Restores the picture after recreation. If decoding yields null, the activity stays in
        // preview mode.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SAVED_BITMAP)) {
            byte[] bytes = savedInstanceState.getByteArray(KEY_SAVED_BITMAP);
            mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (mBitmap != null) {
                ViewHelper.setBackground(mDisplayContainer, new BitmapDrawable(getResources(), mBitmap));
                updateGui();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mBitmap != null) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // PNG is lossless, and its quality argument is ignored. The whole encoded picture goes
            // into the bundle.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
            outState.putByteArray(KEY_SAVED_BITMAP, bs.toByteArray());
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first means the overlay is added once, even though later layout
        // passes, including the one caused by adding it, fire the callback again. By this point
        // the content view has a measured size.
        getWindow().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        switch (mOverlayType) {
            case CIRCLE:
                showCircleOverlay();
                break;

            case RECTANGLE:
                showRectangleOverlay(mOverlayRectangleRatio);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus delivers onEventMainThread methods on the main thread, and only while the
        // activity is registered between onStart and onStop.
        EventBus.getDefault().register(this);
        if (mCtrl != null) {
            mCtrl.start();
        }
    }

    @Override
    protected void onStop() {
        if (mCtrl != null) {
            try {
                // Exceptions from stop are swallowed so that unregistering and super.onStop still
                // run.
                mCtrl.stop();
            } catch (Exception e) {
                // ignored
            }
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mCtrl != null) {
            mCtrl.destroy();
        }
        super.onDestroy();
    }

    /**
     * Back leaves the activity only in preview mode. Otherwise it cancels any decode, drops the
     * picture, and returns to the live preview.
     */
    @Override
    public void onBackPressed() {
        boolean isShowBitmap = mBitmap != null;
        boolean isImageProcessing = mImageProcessor != null;
        if (!isShowBitmap && !isImageProcessing) {
            super.onBackPressed();
        } else {
            if (isImageProcessing) {
                mImageProcessor.cancel(true);
                mImageProcessor = null;
            }
            if (isShowBitmap) {
                // The background still refers to this bitmap, but it is cleared two lines later in
                // the same call, before any redraw.
                mBitmap.recycle();
                mBitmap = null;
            }
            ViewHelper.setBackground(mDisplayContainer, null);
            mCtrl.start();
            updateGui();
        }

    }
//region eventbus
    public void onEventMainThread(CameraEngine.PictureTakenEvent event) {
        if (event.exception == null) {
            mBitmap = event.getImageContext().getBitmap(true, true);
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), mBitmap);
            ViewHelper.setBackground(mDisplayContainer, backgroundImage);
            updateGui();
        } else {
            // A capture failure finishes without setResult, so the caller receives
            // RESULT_CANCELED.
            finish();
        }
    }

    public void onEventMainThread(CameraController.ControllerReadyEvent event) {
        // Events for other controllers are ignored.
        if (event.isEventForController(mCtrl)) {
            prepController();
            // The switch button is shown only when more than one camera exists.
            mBtnSwitchCamera.setVisibility(mCtrl.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void onEventMainThread(CameraEngine.OpenedEvent event) {
        if (event.exception == null) {
            // Without zoom support, touch handling is removed and the slider is hidden.
            if (mCtrl.supportsZoom()) {
                if (getZoomStyle() == ZoomStyle.PINCH) {
                    mCameraPreviewStack.setOnTouchListener((view, motionEvent) -> mScaleDetector.onTouchEvent(motionEvent));
                } else if (getZoomStyle() == ZoomStyle.SEEKBAR) {
                    zoomSlider.setVisibility(View.VISIBLE);
                    zoomSlider.setOnSeekBarChangeListener(mSeekListener);
                }
            } else {
                mCameraPreviewStack.setOnTouchListener(null);
                zoomSlider.setVisibility(View.GONE);
            }
        }
    }

    public void onEventMainThread(CameraEngine.SmoothZoomCompletedEvent event) {
        // Both zoom paths unlock here: pinch steps are allowed again and the slider is re-enabled.
        mInSmoothPinchZoom = false;
        zoomSlider.setEnabled(true);
    }
//endregion
    private void prepController() {
        // Gives the controller one view per camera. The layout's own CameraView is used first, and
        // an invisible view is added for each further camera. Mirroring is opposite between the
        // first view and the rest. For example, with two cameras and mUseFFC true, view 0 is
        // mirrored and view 1 is not.
        LinkedList<CameraView> cameraViews = new LinkedList<CameraView>();
        CameraView cameraView = (CameraView) mCameraPreviewStack.getChildAt(0);
        cameraView.setMirror(mUseFFC);
        cameraViews.add(cameraView);
        // Starts at 1 because index 0 reuses the existing child.
        for (int i = 1; i < mCtrl.getNumberOfCameras(); i++) {
            cameraView = new CameraView(this);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setMirror(!mUseFFC);
            mCameraPreviewStack.addView(cameraView);
            cameraViews.add(cameraView);
        }

        mCtrl.setCameraViews(cameraViews);
        mCtrl.setQuality(1);
    }

    /**
     * Fixed to SEEKBAR, so OpenedEvent takes the slider branch whenever zoom is supported.
     */
    private ZoomStyle getZoomStyle() {
        return ZoomStyle.SEEKBAR;
    }

    public void updateGui() {
        if (mBitmap != null) {
            mBtnTakePhoto.setVisibility(View.GONE);
            mBtnSwitchCamera.setVisibility(View.GONE);

            mBtnRotate.setVisibility(View.VISIBLE);
            mBtnSubmit.setVisibility(View.VISIBLE);
        } else {
            mBtnTakePhoto.setVisibility(View.VISIBLE);
            // Re-enabled here because a capture tap disables the button.
            mBtnTakePhoto.setEnabled(true);
            mBtnSwitchCamera.setVisibility(mCtrl.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
            mBtnRotate.setVisibility(View.GONE);
            mBtnSubmit.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_take_photo:
                PictureTransaction.Builder builder = new PictureTransaction.Builder();
                builder.toUri(this, null, false, false);
                mCtrl.takePicture(builder.build());
                // Disabled to block repeat taps while the capture is pending. PictureTakenEvent
                // then hides the button, or finishes the activity on error.
                v.setEnabled(false);
                break;
            case R.id.btn_switch_camera:
                try {
                    // Exceptions from switching cameras are ignored, and the current camera stays
                    // in use.
                    mCtrl.switchCamera();
                } catch (Exception e) {
                    // ignored
                }
                break;

            case R.id.btn_rotate:
                rotatePicture();
                break;

            case R.id.btn_submit:
                submitPicture();
                break;

            default:
                break;
        }
    }

    private void rotatePicture() {
        if (mBitmap != null) {
            // Each tap adds a further 90 degrees and swaps the picture's sides, so 1080x1920
            // becomes 1920x1080.
            mBitmap = rotate(mBitmap, 90);
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), mBitmap);
            ViewHelper.setBackground(mDisplayContainer, backgroundImage);
        }
    }

    private void submitPicture() {
        if (mBitmap != null) {
            // The crop ratio is 1 for a circle. Otherwise it is the rectangle ratio, even when no
            // overlay was requested.
            float ratio = mOverlayType == OverlayType.CIRCLE ? 1f : mOverlayRectangleRatio;
            // The margin is converted from dp to pixels before cropping.
            Bitmap cropped = mCropCenter ? DisplayHelper.cropBitmapCenter(mBitmap, ratio, DisplayHelper.dip(OVERLAY_MARGIN_DP)) : mBitmap;
            Intent i = new Intent();
            File file = savePicture(cropped);
            // If saving fails, the caller gets RESULT_CANCELED with no file.
            if (file == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            i.putExtra(KEY_FILE, file);
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Submitting with no picture also cancels.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns the target path, or null when writing fails; the failure is logged.
     */
    private File savePicture(Bitmap bmp) {
        // The file goes in an app-named folder under the external cache directory.
        File mediaStorageDir = new File(getExternalCacheDir(), getString(R.string.app_identifier));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                // A failure to create the folder is only logged. The FileOutputStream below then
                // throws a FileNotFoundException, which is an IOException, so the method returns
                // null.
                Log.d("MyCameraApp", "failed to create directory");
            }
        }
        // The name has one-second resolution, and Locale.US keeps the digits ASCII. A second save
        // within the same second reuses the name, so the old file is deleted and overwritten.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File res = new File(mediaStorageDir, "Photo_" + timeStamp + ".jpg");
        if (res.exists()) {
            res.delete();
        }
        // try-with-resources closes the buffered stream and then the file stream, even when a
        // write throws.
        try (FileOutputStream fos = new FileOutputStream(res.getPath());
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            // The picture is encoded to JPEG at quality 100 in memory and then written in one
            // call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos2);
            bos.write(bos2.toByteArray());
            bos.flush();
            // Syncs the descriptor so the bytes reach storage before the file is handed to the
            // caller.
            fos.getFD().sync();
            bos.close();
        } catch (java.io.IOException e) {
            Log.d(TAG, "Could`t save picture");
            return null;
        }

        return res;
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering. The caller replaces its
     * reference with it.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Decodes JPEG bytes off the main thread while the loader is shown. The result becomes
     * mBitmap, and the field reference is cleared so onBackPressed no longer sees processing in
     * progress.
     */
    private class ImageProcessor extends AsyncTask<byte[], Void, Bitmap> {

        protected void onPreExecute() {
            mLoader.setVisibility(View.VISIBLE);
        }

        protected Bitmap doInBackground(byte[]... data) {
            // Only the first argument is decoded.
            Bitmap bmp = imageByteToBitmap(data[0]);

            Log.d(TAG, "saveImage: bytes=" + data[0].length + ", bmp[w=" + bmp.getWidth() + ", h=" + bmp.getHeight() + ", s=" + bmp.getByteCount() + "]");
            return bmp;
        }


        protected void onPostExecute(Bitmap result) {
            mLoader.setVisibility(View.GONE);
            mBitmap = result;
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), mBitmap);
            ViewHelper.setBackground(mDisplayContainer, backgroundImage);
            updateGui();
            mImageProcessor = null;
        }

        public Bitmap imageByteToBitmap(byte[] b) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so 4000x3000 bytes decode to a 2000x1500
            // bitmap, about a quarter of the pixels.
            options.inSampleSize = 2;
            options.inTempStorage = new byte[16 * 1024];
            options.inPurgeable = true;

            return BitmapFactory.decodeByteArray(b, 0, b.length, options);
        }
    }

    /**
     * Centers the circle on the content view, with a radius of half the shorter side minus the
     * margin. For example, at 1080x1920 with a 30 px margin, the center is (540, 960) and the
     * radius is min(540, 960) - 30 = 510.
     */
    private void showCircleOverlay() {
        int margin = DisplayHelper.dip(OVERLAY_MARGIN_DP);

        Point size = new Point();
        size.x = getWindow().findViewById(android.R.id.content).getWidth();
        size.y = getWindow().findViewById(android.R.id.content).getHeight();
        int screenCenterX = size.x / 2;
        int screenCenterY = size.y / 2;
        int radius = (Math.min(size.x / 2, size.y / 2)) - margin;

        // No overlay is added if the content has no size yet or the margin is at least half the
        // shorter side.
        if (screenCenterX > 0 && screenCenterY > 0 && radius > 0) {
            CircleOverlay overlay = new CircleOverlay(this, screenCenterX, screenCenterY, radius);
            mOverlayLayout.addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

    }

    private void showRectangleOverlay(float ratio) {
        int margin = DisplayHelper.dip(OVERLAY_MARGIN_DP);
        Point size = new Point();
        size.x = getWindow().findViewById(android.R.id.content).getWidth();
        size.y = getWindow().findViewById(android.R.id.content).getHeight();

        int width;
        int height;

        // In portrait, the rectangle spans the width minus the margins. For example, at 1080x1920
        // with a 30 px margin and ratio 1.481: width 1020, height (int)(1020/1.481) = 688, left
        // 30, top 616. In landscape, the height spans instead: at 1920x1080, height 1020, width
        // (int)(1020*1.481) = 1510, left 205, top 30.
        if (size.x < size.y) {
            width = size.x - margin * 2;
            height = (int) (width / ratio);
        } else {
            height = size.y - margin * 2;
            width = (int) (height * ratio);

        }
        int left = (size.x - width) / 2;
        int top = (size.y - height) / 2;
        int right = left + width;
        int bottom = top + height;
        Log.d(TAG, "showRectangleOverlay: size=" + size + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
        RectangleOverlay overlay = new RectangleOverlay(this, left, top, right, bottom);
        mOverlayLayout.addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    }

    /**
     * Draws a tinted layer over the whole view with a transparent circular hole and a thin outline
     * around it.
     */
    static class CircleOverlay extends View {

        int screenCenterX = 0;
        int screenCenterY = 0;

        final int radius;

        public CircleOverlay(Context context, int centerX, int centerY, int radius) {
            super(context);
            screenCenterX = centerX;
            screenCenterY = centerY;
            this.radius = radius;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Bitmap.createBitmap throws on a zero width or height, so drawing waits until the
            // view is measured.
            if (getWidth() != 0 && getHeight() != 0) {
                // make the entire canvas bitmap to a specified color
                int backgroundColor = Color.parseColor("#80219fc0");
                // An offscreen layer is needed because CLEAR erases this bitmap's pixels to full
                // transparency, letting the preview show through the hole once it is composited.
                Bitmap workingBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas overlay = new Canvas(workingBitmap);

                Paint outerPaint = new Paint();
                outerPaint.setColor(backgroundColor);
                overlay.drawRect(0, 0, getWidth(), getHeight(), outerPaint);

                Paint transparentPaint = new Paint();
                Paint strokePaint = new Paint();
                transparentPaint.setColor(getResources().getColor(
                        android.R.color.transparent));
                strokePaint.setColor(Color.parseColor("#219fc0"));
                transparentPaint.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.CLEAR));
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(2f);
                // The hole is cleared before the outline is stroked, so the outline stays visible
                // on its edge.
                overlay.drawCircle(screenCenterX, screenCenterY, radius,
                        transparentPaint);
                overlay.drawCircle(screenCenterX, screenCenterY, radius, strokePaint);
                canvas.drawBitmap(workingBitmap, 0, 0, new Paint());
                super.onDraw(canvas);
                //GC
                System.gc();
                // A new layer bitmap is created on every draw and recycled once it has been copied
                // onto the canvas.
                if(!workingBitmap.isRecycled()){workingBitmap.recycle();
                }
            }
        }
    }

    /**
     * Same layering as CircleOverlay, but the hole is the rectangle given in view coordinates. The
     * layer is sized to the view.
     */
    static class RectangleOverlay extends View {

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;


        public RectangleOverlay(Context context, int left, int top, int right, int bottom) {
            super(context);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // make the entire canvas bitmap to a specified color
            int backgroundColor = Color.parseColor("#80219fc0");
            Bitmap workingBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas overlay = new Canvas(workingBitmap);

            Paint outerPaint = new Paint();
            outerPaint.setColor(backgroundColor);
            overlay.drawRect(0, 0, getWidth(), getHeight(), outerPaint);

            Paint transparentPaint = new Paint();
            Paint strokePaint = new Paint();
            transparentPaint.setColor(getResources().getColor(
                    android.R.color.transparent));
            strokePaint.setColor(Color.parseColor("#219fc0"));
            transparentPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2f);
            // The rectangle is cleared first and then outlined with the same bounds.
            overlay.drawRect(left, top, right, bottom, transparentPaint);
            overlay.drawRect(left, top, right, bottom, strokePaint);
            canvas.drawBitmap(workingBitmap, 0, 0, new Paint());
            super.onDraw(canvas);
            //GC
            System.gc();
            if(!workingBitmap.isRecycled()){workingBitmap.recycle();
            }
        }
    }

}
