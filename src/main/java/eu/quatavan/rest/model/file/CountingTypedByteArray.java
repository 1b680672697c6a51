/*
 * Sends a byte array as a Retrofit body in chunks of at most 4096 bytes, reporting the running
 * byte count after each chunk.
 */
package eu.quatavan.rest.model.file;

import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedByteArray;

public class CountingTypedByteArray extends TypedByteArray
{
    private final ProgressListener mListener;
    public static final int DEFAULT_BUFFER_SIZE = 4096;

    public CountingTypedByteArray(String mimeType, byte[] bytes, ProgressListener listener)
    {
        super(mimeType, bytes);

        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] bytes = getBytes();
        int offset = 0;
        int bytesToCopy;

        // The loop stops only after a zero-length write, so 10000 bytes are sent as 4096, 4096,
        // 1808 and 0 and report 10000 twice; an empty array reports 0 of 0 once.
        do {
            bytesToCopy = Math.min(DEFAULT_BUFFER_SIZE, bytes.length - offset);
            out.write(bytes, offset, bytesToCopy);
            offset += bytesToCopy;
            mListener.onProgress(offset, bytes.length);
        } while (bytesToCopy > 0);
    }
}
