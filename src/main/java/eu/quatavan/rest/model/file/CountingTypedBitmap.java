/*
 * Wraps an already compressed bitmap as a Retrofit upload body that reports progress while it is
 * written. The constructor copies the compressed bytes into an in-memory stream and records their
 * count. fileName and mimeType both follow the compression format, and writeTo sends the bytes in
 * 4096-byte chunks, calling the listener after each one.
 */
package eu.quatavan.rest.model.file;

import android.graphics.Bitmap;

import eu.quatavan.base.Base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedOutput;

public class CountingTypedBitmap implements TypedOutput
{
    private static final String TAG = CountingTypedBitmap.class.getName();
    private static final int BUFFER_SIZE = 4096;

    /**
     * Holds its own copy of the bytes, so later writes to the source stream do not change what is
     * sent.
     */
    final ByteArrayInputStream mBai;
    final int mSize;
    final Bitmap.CompressFormat mCompressFormat;
    final ProgressListener mListener;

    public CountingTypedBitmap(ByteArrayOutputStream baos, Bitmap.CompressFormat compressFormat, ProgressListener listener)
    {
        mCompressFormat = compressFormat;

        mSize = baos.size();
        mBai = new ByteArrayInputStream(baos.toByteArray());

        mListener = listener;
    }

    /**
     * The name is the md5 of the current epoch second plus an extension taken from the format, so
     * two calls within the same second return the same name.
     */
    @Override
    public String fileName()
    {
        // note: safe for filesystem
        String fileName = Base.md5(String.valueOf(System.currentTimeMillis() / 1000));

        switch (mCompressFormat) {
            case JPEG:
                return fileName + ".jpg";

            case PNG:
                return fileName + ".png";

            // Any format other than JPEG or PNG is rejected here and in mimeType.
            default:
                throw new RuntimeException("Mime type not supported");
        }
    }

    @Override
    public String mimeType()
    {
        switch (mCompressFormat) {
            case JPEG:
                return "image/jpeg";

            case PNG:
                return "image/png";

            default:
                throw new IllegalArgumentException("Mime type not supported");
        }
    }

    @Override
    public long length()
    {
        return mSize;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];

        long current = 0;
        mBai.reset();
        try {
            int avail;
            // Reads from the start of the stream, so every call sends all the bytes.
            while ((avail = mBai.read(buffer)) != -1) {
                current += avail;

                out.write(buffer, 0, avail);

                // Example: 10000 bytes report 4096, 8192, then 10000, each out of 10000.
                mListener.onProgress(current, mSize);
            }
        } finally {
            mBai.close();
        }
    }
}
