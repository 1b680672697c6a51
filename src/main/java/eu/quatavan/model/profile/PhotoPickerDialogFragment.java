/*
 * Lets the user pick a profile or car photo from a camera screen or the media gallery, shows it as
 * a preview, and uploads it. newInstance packs the options into arguments that onCreateDialog
 * reads. The camera and gallery buttons launch activities whose results arrive in
 * onActivityResult, which stores the image in mBitmap and enables save. Save uploads mBitmap at a
 * size chosen by mMode, then hands the file id and URL to the target fragment and the host
 * activity before dismissing.
 */
package eu.quatavan.model.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.CameraActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.rest.model.file.FileApi;
import eu.quatavan.rest.model.file.FileUpload;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhotoPickerDialogFragment extends DialogFragment implements View.OnClickListener,
        DialogInterface.OnShowListener {

    private static final String TAG = "eu.quatavan.model.profile.PhotoPickerDialogFragment";
    /**
     * Width-to-height ratio of the rectangular camera overlay in CAR mode; car uploads use
     * 740x500, a ratio of 1.48.
     */
    private static final float CAR_RATIO = 1.481f;

    @BindView(R.id.photo_dialog_preview)
    UrlImageView mImage;
    @BindView(R.id.photo_dialog_camera_container)
    FrameLayout mCameraLayout;
    @BindView(R.id.photo_dialog_gallery_container)
    FrameLayout mGalleryLayout;
    @BindView(R.id.photo_dialog_camera_btn)
    OtoButton mCameraBtn;
    @BindView(R.id.photo_dialog_gallery_btn)
    OtoButton mGalleryBtn;

    /**
     * Image from the last activity result, or null; save uploads it and is enabled only while it
     * is non-null.
     */
    private Bitmap mBitmap;
    /**
     * Chooses a round or rectangular preview, the camera overlay and the upload size; stays
     * PROFILE unless the arguments carry KEY_PHOTO_MODE.
     */
    private PhotoMode mMode = PhotoMode.PROFILE;

    public static final String KEY_FILE_ID =
            PhotoPickerDialogFragment.class.getCanonicalName() + ".KEY_FILE_ID";
    public static final String KEY_FILE_URL =
            PhotoPickerDialogFragment.class.getCanonicalName() + ".KEY_FILE_URL";
    public static final String KEY_PHOTO_MODE =
            PhotoPickerDialogFragment.class.getCanonicalName() + ".KEY_PHOTO_MODE";
    public static final String KEY_CAMERA_ENABLED =
            PhotoPickerDialogFragment.class.getCanonicalName() + ".KEY_CAMERA_ENABLED";
    public static final String KEY_MEDIA_ENABLED =
            PhotoPickerDialogFragment.class.getCanonicalName() + ".KEY_MEDIA_ENABLED";

    /**
     * Request code for the gallery pick; the camera request code is instead derived from
     * CameraActivity's class.
     */
    private final static int SELECT_IMAGE_REQUEST = 1234;
    private final static int CAMERA_PIC_REQUEST = 1111;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View viewLayout = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog__photo_picker, null);
        ButterKnife.bind(this, viewLayout);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(KEY_PHOTO_MODE)) {
                mMode = (PhotoMode) args.getSerializable(KEY_PHOTO_MODE);
            }

            // preview logic
            mImage.setRounded(mMode == PhotoMode.PROFILE);
            // newInstance leaves this key out for an empty URL, so null means there is no current
            // photo and the preview stays blank.
            String url = args.getString(KEY_FILE_URL, null);
            if (url != null) {
                mImage.load(url);
            }

            // enable/disable sections
            mCameraLayout.setVisibility(args.getBoolean(KEY_CAMERA_ENABLED, true)
                    ? View.VISIBLE : View.GONE);
            // Like the camera section, each section is shown when its flag is absent; only an
            // explicit false hides it.
            mGalleryLayout.setVisibility(args.getBoolean(KEY_MEDIA_ENABLED, true)
                    ? View.VISIBLE : View.GONE);
        }

        mCameraBtn.setOnClickListener(this);
        mGalleryBtn.setOnClickListener(this);

        builder.setView(viewLayout)
                .setTitle(R.string.photo_dialog_choode_photo)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);

        return dialog;
    }

    /**
     * Runs once the dialog is shown, the first point at which getButton returns the buttons.
     * Setting click listeners directly on them replaces AlertDialog's own handling, which would
     * dismiss on any click. Save can therefore keep the dialog open while the upload runs, and the
     * dialog closes only on success.
     */
    @Override
    public void onShow(DialogInterface dialog) {

        final AlertDialog alertDialog = (AlertDialog) dialog;

        // Save starts disabled until onActivityResult produces a bitmap.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (mMode == PhotoMode.PROFILE) {
                // Profile photos are uploaded at 500x500 and car photos at 740x500.
                uploadImage(mBitmap, 500, 500);
            } else if (mMode == PhotoMode.CAR) {
                uploadImage(mBitmap, 740, 500);
            }
        });

        // Cancel is wired by hand as well, since its replaced listener no longer closes the dialog
        // by itself.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    getDialog().cancel();
                }
        );
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.photo_dialog_camera_btn: {
                final Intent intent = new Intent(getActivity(), CameraActivity.class);
                // PROFILE gets a circular overlay; CAR gets a rectangle of CAR_RATIO with
                // KEY_USE_FFC set to false.
                if (mMode == PhotoMode.PROFILE) {
                    intent.putExtra(CameraActivity.KEY_OVERLAY_TYPE, CameraActivity.OverlayType.CIRCLE);
                }
                if (mMode == PhotoMode.CAR) {
                    intent.putExtra(CameraActivity.KEY_OVERLAY_TYPE, CameraActivity.OverlayType.RECTANGLE);
                    intent.putExtra(CameraActivity.KEY_OVERLAY_RECTANGLE_RATIO, CAR_RATIO);
                    intent.putExtra(CameraActivity.KEY_USE_FFC, false);
                }
                // The request code is computed from CameraActivity's class, and onActivityResult
                // recomputes the same value to recognise the result.
                startActivityForResult(intent, Base.getClass16BitHashCode(CameraActivity.class));
                break;
            }

            case R.id.photo_dialog_gallery_btn: {
                // Opens the system picker over external images; the result carries a content Uri
                // that onActivityResult turns into a file path.
                final Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_IMAGE_REQUEST);
                break;
            }
        }
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        // if dialogFragment is started with target fragment, startActivity methods passes from parentFragment,
        // so we need to check target first and then parent, to
        // return data to target fragment using getTargetFragment().onActivityResult

        if (getTargetFragment() != null) {
            getTargetFragment().startActivityForResult(i, requestCode);
        } else if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(i, requestCode);
        } else {
            super.startActivityForResult(i, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode="
                + resultCode + ", intent=" + data);

        // Read up front so that a cancelled or empty pick can fall back to the photo the dialog
        // opened with.
        final String url = BundleUtils.with(getArguments()).get(KEY_FILE_URL, null);
        final AlertDialog dialog = (AlertDialog) getDialog();

        // Any result other than RESULT_OK clears mBitmap, so a cancelled pick also drops an
        // earlier choice and disables save.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Base.getClass16BitHashCode(CameraActivity.class)) {
                // CameraActivity returns the captured image as a File extra, which is decoded from
                // its path.
                mBitmap = BitmapFactory.decodeFile(
                        ((File) data.getExtras().getSerializable(CameraActivity.KEY_FILE)).getPath());
            } else if (requestCode == SELECT_IMAGE_REQUEST) {
                final Uri uri = data.getData();
                // Queries the picked Uri for the DATA column to get a file path, reads the first
                // row, and closes the cursor before decoding.
                final String[] filePath = {MediaStore.Images.Media.DATA};
                final Cursor cursor = getActivity().getContentResolver()
                        .query(uri, filePath, null, null, null);

                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();

                mBitmap = BitmapFactory.decodeFile(imagePath);
            } else if (requestCode == CAMERA_PIC_REQUEST) {
                // This branch takes a bitmap carried directly in the extras under the key data,
                // instead of reading a file.
                mBitmap = (Bitmap) data.getExtras().get("data");
            }
        } else {
            mBitmap = null;
        }

        // The dialog may be gone when the result arrives; then only mBitmap is updated and the
        // views are left alone.
        if (dialog != null) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled((mBitmap != null));

            if (mBitmap != null) {
                mImage.setImageBitmap(mBitmap);
                if (mMode == PhotoMode.PROFILE) {
                    // Must follow setImageBitmap, because the rounding reads the bitmap back from
                    // the view's drawable.
                    setRoundedPreviewBitmap();
                }
            } else {
                if (url != null) {
                    mImage.load(url); // use image already set
                } else {
                    mImage.setImageDrawable(null); // no image
                }
            }
        }
    }

    /**
     * Turns the preview into a circle. It takes the bitmap now in the view, crops it through
     * DisplayHelper.cropBitmapCenter, and masks it with a corner radius of half the shorter side,
     * so a 400x300 crop gets radius 150. The halving is integer division before Math.round, so a
     * side of 301 also gives 150.
     */
    private void setRoundedPreviewBitmap() {

        final Bitmap sourceBitmap = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
        final Bitmap croppedBitmap = DisplayHelper.cropBitmapCenter(sourceBitmap, 1, 0);
        final Bitmap roundedBitmap = DisplayHelper.getRoundedCornerMaskedBitmap(croppedBitmap,
                Math.round(Math.min(croppedBitmap.getWidth(), croppedBitmap.getHeight()) / 2));

        mImage.setImageDrawable(new BitmapDrawable(mImage.getResources(), roundedBitmap));
    }

    /**
     * Uploads the bitmap through FileUpload at the requested size. On failure the error is shown
     * and the dialog stays open for another try. On success the file id and URL go to the target
     * fragment's onActivityResult under its target request code. If the fragment is still
     * attached, they also become the host activity's result and the dialog dismisses.
     */
    protected void uploadImage(Bitmap bitmap, int width, int height) {

        FileUpload task = new FileUpload(getActivity(), bitmap);
        task.getPictureUrl(width, height);
        task.upload(new RestCallback<FileApi.FileUploadResponse>() {

            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {

                restError.show();
            }

            @Override
            public void success(FileApi.FileUploadResponse result, Response response) {

                Log.d(TAG, "FileUploadResponse: idFile=" + result.idFile +
                        ", url=" + result.url);

                final Intent data = new Intent();
                data.putExtra(KEY_FILE_ID, result.idFile);
                data.putExtra(KEY_FILE_URL, result.url);
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                // The isAdded check keeps getActivity from being used after the fragment was
                // detached during the upload.
                if (PhotoPickerDialogFragment.this.isAdded()) {
                    PhotoPickerDialogFragment.this.getActivity().setResult(Activity.RESULT_OK, data);
                    dismiss();
                }
            }
        });
    }

    /**
     * Stores the options as arguments so onCreateDialog can read them back; an empty photoUrl is
     * left out rather than stored.
     */
    public static PhotoPickerDialogFragment newInstance(boolean camera,
                                                        boolean media,
                                                        String photoUrl,
                                                        PhotoMode photoMode) {
        final Bundle args = new Bundle();
        args.putBoolean(KEY_CAMERA_ENABLED, camera);
        args.putBoolean(KEY_MEDIA_ENABLED, media);
        args.putSerializable(KEY_PHOTO_MODE, photoMode);
        if (!TextUtils.isEmpty(photoUrl)) {
            args.putString(KEY_FILE_URL, photoUrl);
        }

        final PhotoPickerDialogFragment dialog = new PhotoPickerDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    public enum PhotoMode { PROFILE, CAR }
}
