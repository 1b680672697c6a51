/*
 * Uploads a bitmap to the file endpoint as a multipart POST. upload compresses the bitmap on a new
 * background thread through bitmapToByteArray. It then posts the Retrofit call to the main thread,
 * wrapping the bytes in a CountingTypedBitmap so the listener sees write progress. The compression
 * format is a shared static set to PNG, read both when compressing and when building the body.
 */
package eu.quatavan.rest.model.file;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DisplayHelper;

import java.io.ByteArrayOutputStream;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedOutput;

public class FileApi
{
    static final int MAX_WIDTH = 1200;
    static final int MAX_HEIGHT = 1200;

    /**
     * Set to the latest compressed buffer on each upload, so concurrent uploads overwrite it.
     */
    static ByteArrayOutputStream mBaos;
    static Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;

    static FileApiInterface api = ServiceFactory.create(FileApiInterface.class);

    private interface FileApiInterface
    {
        @Multipart
        @POST("/api/rest/v2/file/upload?disableOAuth=1")
        void upload(
                @Part("filename_upload") TypedOutput avatarImage,
                @Part("fileName") String fileName,
                @Part("fileTypeExts") String fileTypeExts,
                @Part("fileSizeLimit") int fileSizeLimitMB,
                @Part("getUrl") Integer returnServingUrl,
                @Part("width") Integer urlWidth,
                @Part("height") Integer urlHeight,
                RestCallback<FileUploadResponse> callback);
    }

    public static void upload(Bitmap bitmap, ProgressListener listener, Integer width, Integer height, RestCallback<FileUploadResponse> callback)
    {
        // The lambda uses the buffer produced for this call by the background thread.
        // getUrl is 1 only when both width and height are given, otherwise null.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread threadBackground = new Thread(() -> {
            final ByteArrayOutputStream baos = bitmapToByteArray(bitmap);
            mBaos = baos;

            // The fileSizeLimit part receives the 4096 buffer-size constant.
            final Runnable runnableUi = () -> api.upload(new CountingTypedBitmap(baos, mCompressFormat, listener), "upload", "jpg|png|jpeg", CountingTypedByteArray.DEFAULT_BUFFER_SIZE, width != null && height != null ? 1 : null, width, height, callback);

            handler.post(runnableUi);
        });
        threadBackground.start();
    }

    public static ByteArrayOutputStream bitmapToByteArray(Bitmap bitmap)
    {
        // Either side over 1200 triggers a resize, for example 2400x800; a bitmap of exactly
        // 1200x1200 is kept as it is.
        if (bitmap.getWidth() > MAX_WIDTH || bitmap.getHeight() > MAX_HEIGHT) {
            bitmap = DisplayHelper.resize(bitmap, MAX_WIDTH, MAX_HEIGHT);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 90 is only a hint; PNG compression is lossless and ignores it.
        bitmap.compress(mCompressFormat, 90, baos);

        return baos;
    }

    /**
     * Its fields map to the idFile and url keys of the upload response.
     */
    public static class FileUploadResponse extends BaseApiResponse
    {
        public String idFile;
        public String url;
    }
}
