/*
 * Drives one bitmap upload from UI code with a modal horizontal progress dialog. The dialog is
 * built in the constructor, shown when upload starts and fed percentages by the progress listener.
 * A callback proxy dismisses it before the caller's success or failure handler runs. getPictureUrl
 * must be called before upload to request a sized URL; otherwise width and height are sent as
 * null.
 */
package eu.quatavan.rest.model.file;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FileUpload
{
    private static final String TAG = FileUpload.class.getName();

    private Bitmap mBitmap;
    private ProgressDialog mProgressDialog;

    private Integer mUrlWidth;
    private Integer mUrlHeight;

    private ProgressListener mListener = new ProgressListener()
    {
        @Override
        public void onProgress(long current, long max)
        {
            // Example: 2048 of 8192 bytes gives 25; a max of 0 gives NaN, which casts to 0.
            final int percent = (int) ((current / (double) max) * 100);
            Log.d(TAG, "onProgress: percent=" + percent + ", current=" + current + ", max=" + max);

            mProgressDialog.setProgress(percent);
        }
    };

    public FileUpload(Context context, Bitmap bitmap)
    {
        mBitmap = bitmap;

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(Base.getString(R.string._sending));
        // Not cancelable, so it stays on screen until one of the proxy callbacks dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
    }

    public void getPictureUrl(int width, int height)
    {
        mUrlWidth = width;
        mUrlHeight = height;
    }

    public void upload(RestCallback<FileApi.FileUploadResponse> callback)
    {
        mProgressDialog.show();

        RestCallback<FileApi.FileUploadResponse> callbackProxy = new RestCallback<FileApi.FileUploadResponse>()
        {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError)
            {
                // Dismissing first means the caller's handler runs with the dialog already gone.
                mProgressDialog.dismiss();

                callback.failure(restError, retrofitError);
            }

            @Override
            public void success(FileApi.FileUploadResponse fileUploadResponse, Response response)
            {
                mProgressDialog.dismiss();

                callback.success(fileUploadResponse, response);
            }
        };

        FileApi.upload(mBitmap, mListener, mUrlWidth, mUrlHeight, callbackProxy);
    }
}
