/*
 * Uploads one multipart request on a background thread while a non-cancelable horizontal progress
 * dialog shows the percent sent. The entity's writeTo wraps the output in a counting stream that
 * writes in chunks of at most 10000 bytes and reports the running byte total. The task turns that
 * total into a percentage and publishes it to the dialog. The JSON reply is decoded with the
 * shared Gson instance into the requested type. Any failure becomes an OtoApiException, held in a
 * field until the UI thread reports it with a toast and hands the result and exception to
 * whichever listener was given.
 */
package eu.quatavan.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.HttpResponseException;

import eu.quatavan.R;
import eu.quatavan.api.gson.Gson;
import eu.quatavan.base.Base;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost<T extends BaseApiResponse> extends AsyncTask<OtoFileUrl, Integer, T> {
	private final static String TAG = HttpMultipartPost.class.getCanonicalName(); 
	
	private final Context mContext;
	/**
	 * Only one of the two listeners is set, depending on which constructor was used.
	 */
	private OtoApiTask.OnApiResponseListener mListener;
	private OtoApiTask.OnApiResponseExListener<T> mExListener;
	private Class<T> mParseAsType;
	/**
	 * Byte count used as the progress denominator; it is set before the transfer starts.
	 */
	private long mTotalSize;
	private ProgressDialog mPd;
	private OtoApiException mException;
	
	public HttpMultipartPost(Class<T> parseAsType, OtoApiTask.OnApiResponseExListener<T> listener, Context context) {
		mParseAsType = parseAsType;
		mExListener = listener;
		mContext = context;
	}
	
	public HttpMultipartPost(Class<T> parseAsType, OtoApiTask.OnApiResponseListener listener, Context context) {
		mParseAsType = parseAsType;
		mListener = listener;
		mContext = context;
	}

	protected void onPreExecute() {
        mPd = new ProgressDialog(mContext);
        mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPd.setMessage(Base.getString(R.string.sending));
        mPd.setCancelable(false);
        mPd.show();
        mException = null;
    }
	
	@Override 
	protected T doInBackground(OtoFileUrl... urls) {
		// One url per call; passing several throws before any network work.
		if(urls.length > 1) {
			throw new RuntimeException("Can`t send multiple urls at one time");
		}
		
		OtoFileUrl url = urls[0];
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpContext httpContext = new BasicHttpContext();
		final HttpPost httpPost = new HttpPost(url.toString());
		T response = null;
		
		try {
			final CustomMultipartEntity multipartContent = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, 
					new CustomMultipartEntity.ProgressListener() {
				
				@Override public void transferred(long num)
	            {
	                // Percent of bytes sent so far over the total; for example, 5000 of 20000
	                // gives 25.
	                final int progress = (int) ((float)num / (float)mTotalSize * 100);
	                Log.d(TAG, "transferred: " + num + "/" + mTotalSize + ", progress=" + progress);
	            	publishProgress(progress);
	            }
			});
			url.fillEntity(multipartContent);
			
			// Uses the entity length first, falling back to the url's own length when the entity
			// reports -1 for unknown.
			mTotalSize = multipartContent.getContentLength();
			if(mTotalSize == -1) mTotalSize = url.getContentLength();
	        Log.d(TAG, "startingTransfer: totalSize=" + mTotalSize + ", parseAsType=" + mParseAsType.getSimpleName());
			
			httpPost.setEntity(multipartContent);
			final HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
			final HttpEntity entity = httpResponse.getEntity();
			
			// Falls back to the platform default charset when the Content-Type header names no
			// charset.
			final String charsetName = EntityUtils.getContentCharSet(entity);
			final Charset charset = (charsetName != null) ? Charset.forName(charsetName)
					: Charset.defaultCharset();
			final InputStreamReader reader = new InputStreamReader(entity.getContent(), charset);
			response = Gson.getInstance().fromJson(reader, mParseAsType);
		} catch (UnknownHostException e) {
			// The catches put IOException subclasses first (unknown host, EOF, HTTP status error),
			// so each gets its own error kind before the general IOException and Exception
			// handlers.
			mException = new OtoApiException(OtoApiException.Error.NO_CONNECTION, e);
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute. onCancelled
			// dismisses the dialog and passes the error to the listeners.
			cancel(true);
		} catch (EOFException e) {
			mException = new OtoApiException(OtoApiException.Error.EMPTY_RESPONSE, e);
		} catch (HttpResponseException e) {
			mException = new OtoApiException(OtoApiException.Error.SERVER_ERROR, e);
		} catch (IOException e) {
			mException = new OtoApiException(e);
		} catch (IllegalArgumentException | IllegalStateException e) {
			mException = new OtoApiException(e);
		} catch (Exception e) {
			mException = new OtoApiException(e);
		} finally {
			// Shuts the connection manager down on every path, including after an exception.
			httpClient.getConnectionManager().shutdown();
		}
		
		// A missing body with no recorded error becomes EMPTY_RESPONSE. A parsed response that is
		// not successful becomes an exception built from its error list, and the response itself
		// is still returned to the listeners.
		if(response == null) {
			if(mException == null) {
				mException = new OtoApiException(OtoApiException.Error.EMPTY_RESPONSE);
			}
		} else if(response.isFailed()) {
			mException = new OtoApiException(response);
		}
		
		return response;
	}

    protected void onProgressUpdate(Integer... progress) {
    	// Moves the dialog's bar to the most recently published percent.
    	mPd.setProgress((int)progress[0]);
    }
    
    @Override protected void onPostExecute(T result) {
    	// Dismisses the dialog first, then toasts any error when a context exists, then calls the
    	// listener with the result and the exception. For a failed response, both can be non-null.
    	mPd.dismiss();
    	if(mException!= null) {
    		handleException(mException);
	    	if(mContext != null)
	    		Toast.makeText(mContext, mException.getMessage(), Toast.LENGTH_LONG).show();
    	}
    	if(mExListener != null) mExListener.onApiResponse(result, mException);
    	if(mListener != null) mListener.onApiResponse(result, mException);
    }
    
    @Override protected void onCancelled() {
    	// Cancellation reuses the normal completion path with a null result.
    	onPostExecute(null);
    }

    private void handleException(Exception e) {
	}

    public static <U extends BaseApiResponse> HttpMultipartPost<U> factory(Class<U> parseAsType, 
    		OtoApiTask.OnApiResponseExListener<U> listener, Context context) {
    	return new HttpMultipartPost<U>(parseAsType, listener, context);
    }

	public static <U extends BaseApiResponse> HttpMultipartPost<U> factory(Class<U> parseAsType,
			OtoApiTask.OnApiResponseListener listener, Context context) {
		return new HttpMultipartPost<>(parseAsType, listener, context);
	}

	public static class CustomMultipartEntity extends MultipartEntity {
		private final ProgressListener listener;

		public CustomMultipartEntity(final ProgressListener listener) {
		    super();
		    this.listener = listener;
		}

		public CustomMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
		    super(mode);
		    this.listener = listener;
		}

		public CustomMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
		    super(mode, boundary, charset);
		    this.listener = listener;
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
		    // Every byte the parent writes passes through the counting stream, so the listener
		    // sees running totals as the body goes out.
		    super.writeTo(new CountingOutputStream(outstream, this.listener));
		}

		public static class CountingOutputStream extends FilterOutputStream {
		    private final ProgressListener listener;
		    private long transferred;

		    public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
		        super(out);
		        this.listener = listener;
		        this.transferred = 0;
		    }

		    /**
		     * Splits the requested range into pieces of at most 10000 bytes and reports the
		     * running total after each one. For example, a len of 25000 is written as 10000, 10000
		     * and 5000, and the total rises by 10000, 20000 and 25000 over its starting value.
		     */
		    public void write(byte[] b, int off, int len) throws IOException {
		    	final int BUFFER_SIZE = 10000;
		    	int currentOffset = 0;
		    	
		    	// Write maximum 10k at a time
		    	while(len > currentOffset) {
		    		int chunkSize = len - currentOffset;
		    		if(chunkSize > BUFFER_SIZE) chunkSize = BUFFER_SIZE;
		    		
			        out.write(b, off + currentOffset, chunkSize);
			        currentOffset += chunkSize;
			        
			        this.transferred += chunkSize;
			        Log.d(TAG, "write: off=" + off + ", len=" + len + ", currentOffset=" + currentOffset
			        		 + ", chunkSize=" + chunkSize + ", transferred=" + transferred);
			        this.listener.transferred(this.transferred);
		    	}
		    }

		    /**
		     * Single-byte writes count and report one byte each.
		     */
		    public void write(int b) throws IOException {
		        out.write(b);
		        this.transferred++;
		        this.listener.transferred(this.transferred);
		    }
		}

		public interface ProgressListener {
		    void transferred(long num);
		}
	}
}
