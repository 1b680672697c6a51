/*
 * Uploads one multipart form, built by an OtoFileUrl, on an AsyncTask background thread, while a
 * horizontal progress dialog runs on the UI thread, and parses the XML reply into the requested
 * response type. The request entity is wrapped in CountingHttpEntity, whose CountingOutputStream
 * reports the running byte count. doInBackground turns that count into a percentage through
 * publishProgress, and onProgressUpdate feeds it to the dialog. Any exception is kept in mError.
 * onPostExecute then dismisses the dialog, shows the error, and passes the result, which is null
 * on failure, to the listener that was given. AsyncTask's ordering means the dialog created in
 * onPreExecute exists before any progress or result arrives.
 */
package eu.quatavan.sdk.api.provider;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.util.ObjectParser;
import com.google.api.client.xml.XmlObjectParser;

import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.api.url.OtoFileUrl;
import eu.quatavan.sdk.util.DisplayHelper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost<T extends BaseApiResponse> extends AsyncTask<OtoFileUrl, Integer, T> {

    /**
     * Decorates any HttpEntity so that every byte its writeTo produces passes through a counting
     * stream.
     */
    public static class CountingHttpEntity extends HttpEntityWrapper {
        private final ProgressListener mListener;

        public CountingHttpEntity(final HttpEntity entity, final ProgressListener listener) {
            super(entity);
            this.mListener = listener;
        }

        @Override
        public void writeTo(final OutputStream out) throws IOException {            // this.wrappedEntity -> protected field of the wrapper -> the original HttpEntity which we're decorating
            // A stream that is already counting is passed through unchanged, so the same bytes are
            // not counted twice.
            wrappedEntity.writeTo(out instanceof CountingOutputStream ? out : new CountingOutputStream(out, this.mListener));
        }

        /**
         * Receives the cumulative number of bytes written so far, not the size of the last write.
         */
        public interface ProgressListener {
            void transferred(long num);
        }

        static class CountingOutputStream extends FilterOutputStream {
            private final ProgressListener mListener;
            /**
             * Running total for this stream only, since each writeTo wraps a new stream that
             * starts at zero.
             */
            private long mTtransferred;

            CountingOutputStream(final OutputStream out, final ProgressListener listener) {
                super(out);
                this.mListener = listener;
                this.mTtransferred = 0;
            }

            /**
             * Large writes are split into slices of at most 10000 bytes so the listener fires
             * during them. For example, len 25000 writes 10000, 10000 and 5000 bytes and reports
             * totals rising by those amounts. A len of 0 writes nothing and reports nothing.
             */
            public void write(final byte[] b, final int off, final int len) throws IOException {
                final int BUFFER_SIZE = 10000; // magic number
                int currentOffset = 0;
                while (len > currentOffset) {
                    int chunk = len - currentOffset;

                    if (chunk > BUFFER_SIZE) {
                        chunk = BUFFER_SIZE;
                    }

                    out.write(b, off + currentOffset, chunk);
                    currentOffset += chunk;
                    this.mTtransferred += chunk;
                    this.mListener.transferred(this.mTtransferred);
                }
            }

            public void write(final int b) throws IOException {
                out.write(b);
                this.mTtransferred++;
                this.mListener.transferred(this.mTtransferred);
            }
        }
    }

    // Pola/Zmienne
    private final Context mContext;
    private ProgressDialog mPd;
    /**
     * -1 means not yet known. It is set once, from url.getContentLength(), and is the divisor for
     * the percentage.
     */
    private long mTotalSize = -1;
    /**
     * Written on the background thread and read in onPostExecute to decide whether to show an
     * error.
     */
    private Exception mError;
    private Class<T> mParseAsType;
    /**
     * Only one of the two listeners is set, depending on the constructor used; the other stays
     * null.
     */
    private OtoApiTask.OnApiResponseExListener<T> mExListener;
    private OtoApiTask.OnApiResponseListener mListener;

    public HttpMultipartPost(Class<T> parseAsType, OtoApiTask.OnApiResponseExListener<T> listener, Context context) {
        super();
        mParseAsType = parseAsType;
        mExListener = listener;
        mContext = context;
    }

    public HttpMultipartPost(Class<T> parseAsType, OtoApiTask.OnApiResponseListener listener, Context context) {
        super();
        mParseAsType = parseAsType;
        mListener = listener;
        mContext = context;
    }

    // Actions
    protected void onPreExecute() {
        // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
        this.mPd = new ProgressDialog(this.mContext);
        this.mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mPd.setMessage("Wysyłanie zdjęcia...");
        this.mPd.setCancelable(false);
        this.mPd.show();
    }

    protected T doInBackground(OtoFileUrl... arrUrls) {
        // Only one URL is accepted. An empty array fails at the index below, outside the try
        // block.
        if (arrUrls.length > 1) {
            throw new RuntimeException("Can`t send multiple urls at one time");
        }
        OtoFileUrl url = arrUrls[0];

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url.toString());

        try {
            MultipartEntityBuilder multipartContentBuilder = MultipartEntityBuilder.create();
            multipartContentBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The OtoFileUrl adds its own parts to the builder.
            url.fillEntity(multipartContentBuilder);

            if (this.mTotalSize == -1) {  //initialize on first run
                this.mTotalSize = url.getContentLength();
            }

            CountingHttpEntity.ProgressListener progressCallback = new CountingHttpEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Float division keeps the fraction. For example, 2500 of 10000 bytes gives
                    // 0.25 × 100, which is 25. Integer division would give 0 until the end.
                    publishProgress((int) ((num / (float) mTotalSize) * 100));
                }
            };
            httpPost.setEntity(new CountingHttpEntity(multipartContentBuilder.build(), progressCallback));

            HttpResponse response = httpClient.execute(httpPost, httpContext);

            // The reply is parsed with the namespace dictionary from OtoXmlApiClient, not with a
            // client's parser.
            ObjectParser parser = new XmlObjectParser(OtoXmlApiClient.DICTIONARY);

            HttpEntity responseEntity = response.getEntity();

            Charset charset;
            // The charset comes from the entity's Content-Type header when present, otherwise
            // from the platform default.
            String charsetName = EntityUtils.getContentCharSet(responseEntity);
            if (charsetName != null) {
                charset = Charset.forName(charsetName);
            } else {
                charset = Charset.defaultCharset();
            }

            // Parsing happens inside the try block, before the finally clause shuts the
            // connections down. parseAndClose closes the content stream.
            return parser.parseAndClose(responseEntity.getContent(),
                    charset,
                    mParseAsType);
        } catch (final Exception ex) {
            // Any failure, including a parse error, ends with a null result and the stored cause.
            this.mError = ex;
        } finally {
            // This runs on success and failure alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the percentage computed in the progress callback.
        this.mPd.setProgress(values[0]);
    }

    protected void onPostExecute(T result) {
        this.mPd.dismiss();
        // A failed upload shows its cause, as OtoApiTask does; the listeners then get null.
        if (this.mError != null) {
            DisplayHelper.showErrorDialog(this.mContext, this.mError.getMessage());
        }
        // Both listeners are checked, but each constructor sets only one, so one callback runs.
        if (this.mExListener != null) {
            this.mExListener.onApiResponse(result);
        }
        if (this.mListener != null) {
            this.mListener.onApiResponse(result);
        }
    }

    /**
     * The static factories let U be inferred from parseAsType.
     */
    public static <U extends BaseApiResponse> HttpMultipartPost<U> factory(Class<U> parseAsType, OtoApiTask.OnApiResponseExListener<U> listener,
                                                                           Context context) {
        return new HttpMultipartPost<U>(parseAsType, listener, context);
    }

    public static <U extends BaseApiResponse> HttpMultipartPost<U> factory(Class<U> parseAsType, OtoApiTask.OnApiResponseListener listener,
                                                                           Context context) {
        return new HttpMultipartPost<U>(parseAsType, listener, context);
    }
}
