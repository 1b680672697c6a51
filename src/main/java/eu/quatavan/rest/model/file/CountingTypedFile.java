/*
 * Streams a file as a Retrofit body through a 4096-byte buffer, reporting the bytes written so far
 * against the file length after each read.
 */
package eu.quatavan.rest.model.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

public class CountingTypedFile extends TypedFile
{
    private static final int BUFFER_SIZE = 4096;

    private final ProgressListener mListener;

    public CountingTypedFile(String mimeType, File file, ProgressListener listener)
    {
        super(mimeType, file);

        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        // A fresh stream is opened for each call and closed in finally, so every call sends the
        // whole file from its start.
        FileInputStream in = new FileInputStream(super.file());
        long total = 0;
        try
        {
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                total += read;
                out.write(buffer, 0, read);
                mListener.onProgress(total, length());
            }
        }
        finally
        {
            in.close();
        }
    }
}
