/*
 * Runs one API request as an Android AsyncTask, parses the reply into a chosen BaseApiResponse
 * subtype and hands it to listeners on the UI thread. Fluent setters configure client, POST body,
 * OAuth, loader and context before execute is called. A watchdog timer started in onPreExecute
 * cancels the task after TIMEOUT ms. The background step signs the URL, waits for connectivity,
 * then sends POST or GET. Errors are shown as dialogs, and every cancellation goes through
 * onCancelled to onPostExecute with null, so listeners then receive null.
 */
package eu.quatavan.sdk.api.provider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import eu.quatavan.sdk.api.oauth.OAuth;
import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.LU;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.Validate;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class OtoApiTask<T extends BaseApiResponse>
	extends
		AsyncTask<OtoApiUrl, Void, T>
{
	private static final String		TAG					= "OtoApiTask";
	private static final boolean	logEnabled			= false;

	/**
	 * Created on the UI thread by startLoader; dismissed and set to null in both onPostExecute and
	 * onCancelled.
	 */
	private ProgressDialog			mProgress;
	/**
	 * Filled lazily by getClient when no client was set.
	 */
	private BaseParserApiClient		mClient;
	/**
	 * When both listeners are set, both are called, this one first.
	 */
	private OnApiResponseExListener<T>	mExListener;
	private OnApiResponseListener	mListener;
	/**
	 * Used for the loader, where it must be an Activity, and as the owner of error dialogs.
	 */
	private Context					mContext;
	private CountDownTimer			mWatchdog;
	private int						mTaskId;
	/**
	 * When set, takes priority over any POST data carried by the URL.
	 */
	private AbstractHttpContent		mPost;
	private boolean					mShowLoader;
	private Class<T>				mParseAsType;

	/**
	 * Task-wide switch; each URL can also opt out through its own getDisableOAuth flag.
	 */
	private boolean					mOAuthEnabled		= true;

	/**
	 * Read only in init, so a change affects only tasks constructed afterwards; 30 * 1000 gives
	 * 30000 ms.
	 */
	public static int				TIMEOUT				= 30 * 1000;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask()
	{
		// Leaves parse type and listeners unset; supply them through the setters before execute.
		init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask(Class<T> parseAsType)
	{
		mParseAsType = parseAsType;
		init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask(Class<T> parseAsType, OnApiResponseExListener<T> listener)
	{
		mParseAsType = parseAsType;
		mExListener = listener;
		init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask(Class<T> parseAsType, OnApiResponseExListener<T> listener, Context context)
	{
		mParseAsType = parseAsType;
		mExListener = listener;
		mContext = context;
		init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask(Class<T> parseAsType, OnApiResponseListener listener)
	{
		mParseAsType = parseAsType;
		mListener = listener;
		init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OtoApiTask(Class<T> parseAsType, OnApiResponseListener listener, Context context)
	{
		mParseAsType = parseAsType;
		mListener = listener;
		mContext = context;
		init();
	}

	/**
	 * Called by every constructor to build the watchdog; if construction throws, mWatchdog stays
	 * null and the task runs without a time limit.
	 */
	protected void init()
	{
		try
		{
			// Counts TIMEOUT ms in 1000 ms ticks; the ticks do nothing and only onFinish matters.
			mWatchdog = new CountDownTimer(TIMEOUT, 1000) {
				public void onTick(long millisUntilFinished)
				{
				}

				public void onFinish()
				{
					try
					{
						// Interrupts the worker, which ends the connectivity wait with null, and
						// routes the result through onCancelled.
						OtoApiTask.this.cancel(true);
					}
					catch (Exception e)
					{
					}
				}
			};
		}
		catch (Exception e)
		{}
	}

	public OtoApiTask<T> setParseAsType(Class<T> type)
	{
		mParseAsType = type;
		return this;
	}

	public OtoApiTask<T> setOnApiResponseExListener(OnApiResponseExListener<T> listener)
	{
		mExListener = listener;
		return this;
	}

	public OtoApiTask<T> setOnApiResponseListener(OnApiResponseListener listener)
	{
		mListener = listener;
		return this;
	}

	public OtoApiTask<T> setPost(AbstractHttpContent post)
	{
		mPost = post;
		return this;
	}

	public OtoApiTask<T> disableOAuth()
	{
		this.mOAuthEnabled = false;
		return this;
	}

	public OtoApiTask<T> setClient(BaseParserApiClient client)
	{
		mClient = client;
		return this;
	}

	public OtoApiTask<T> setContext(Context context)
	{
		mContext = context;
		return this;
	}

	public OtoApiTask<T> showLoader(boolean flag)
	{
		mShowLoader = flag;
		return this;
	}

	/**
	 * Defaults to an OtoXmlApiClient over a fresh NetHttpTransport; the instance is cached, so
	 * later calls reuse it.
	 */
	public BaseParserApiClient getClient()
	{
		if (mClient == null)
		{
			HttpRequestFactory factory = new NetHttpTransport().createRequestFactory();
			mClient = new OtoXmlApiClient(factory);
		}

		return mClient;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if (mWatchdog != null)
		{
			mWatchdog.start();
		}

		if (mShowLoader)
		{
			// Throws when no context was given.
			startLoader();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T doInBackground(OtoApiUrl... urls)
	{
		// Exactly one URL is handled per task; a second one is rejected rather than ignored.
		if (urls.length > 1)
		{
			throw new RuntimeException("Can`t make multiple requests at one time");
		}

		OtoApiUrl url = urls[0];
		Validate.notNull(url, "url");

		if (mOAuthEnabled)
		{
			// Runs before the connectivity wait, so an OAuth failure shows its dialog but the
			// request still proceeds.
			addOAuth(url);
		}

		OtoConnection conn = new OtoConnection(SdkSession.getStaticContext().getApplicationContext());
		// The loop exits once a connection is reported. An interrupt from cancel(true) ends the
		// task with a null result.
		while (!conn.isInternetConnection())
		{
			//Wait for internet
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}

		// Returns null on any request failure, since execute swallows exceptions.
		return execute(url);
	}

	@Override
	protected void onPostExecute(T result)
	{
		super.onPostExecute(result);

		if (mWatchdog != null)
		{
			mWatchdog.cancel();
		}

		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}

		// Runs before the listeners, so they see the task id already stamped and any failure
		// dialog already raised.
		handleResult(result);

		if (mExListener != null)
		{
			mExListener.onApiResponse(result);
		}

		if (mListener != null)
		{
			mListener.onApiResponse(result);
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();

		if (mProgress != null)
		{
			mProgress.dismiss();
			mProgress = null;
		}

		// Listeners are notified with null; the watchdog is cancelled there too.
		onPostExecute(null);
	};

	/**
	 * Null results, from cancellation or a failed request, skip both the task id and the failure
	 * check.
	 */
	protected void handleResult(T result)
	{
		if (result == null)
		{
			return;
		}

		result.setTaskId(mTaskId);

		if (result.isFailed())
		{
			// The failed response still reaches the listeners after this dialog.
			OtoApiResponseException exception = OtoApiResponseException.factory(result);
			handleException(exception);

			//No return to not break whole flow
		}
	}

	/**
	 * Chooses the body in this order: explicit mPost, then the URL's own map sent form-encoded,
	 * otherwise GET.
	 */
	protected T execute(OtoApiUrl url)
	{
		BaseParserApiClient client = getClient();
		T response = null;

		try
		{
			if (mPost != null)
			{
				response = client.executePost(url, mPost, mParseAsType);
			}
			else
			{
				if (url.isPost())
				{
					Map<String, Object> o = url.getPost();
					response = client.executePost(url, new UrlEncodedContent(o), mParseAsType);
				}
				else
				{
					response = client.executeGet(url, mParseAsType);
				}
			}
		}
		catch (UnknownHostException e)
		{
			LU.e(e);
			// No dialog for an unreachable host; cancelling makes onCancelled deliver null to the
			// listeners.
			OtoApiTask.this.cancel(true);
		}
		catch (EOFException e)
		{
			handleException(e);
		}
		catch (HttpResponseException e)
		{
			handleException(e);
		}
		catch (Exception e)
		{
			handleException(e);
		}

		return response;
	}

	private void addOAuth(OtoApiUrl url)
	{
		if (!url.getDisableOAuth())
		{
			try
			{
				OAuth.getInstance().setUrl(url);
			}
			catch (InvalidKeyException e)
			{
				handleException(e);
			}
			catch (UnsupportedEncodingException e)
			{
				handleException(e);
			}
			catch (NoSuchAlgorithmException e)
			{
				handleException(e);
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	}

	public void setTaskId(int id)
	{
		this.mTaskId = id;
	}

	/**
	 * @return ID nadany taskowi
	 */
	public int getTaskId()
	{
		return mTaskId;
	}

	/**
	 * Shows only the exception message, through mContext.
	 */
	private void handleException(Exception e)
	{
		DisplayHelper.showErrorDialog(mContext, e.getMessage());
	}

	/**
	 * Casts mContext to Activity; the dialog is not cancelable, so it stays until the task ends.
	 */
	private void startLoader()
	{
		if (mContext == null)
		{
			throw new RuntimeException("Can`t start loader when context is null");
		}

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run()
			{
				mProgress = new ProgressDialog(mContext);
				mProgress.setMessage("Proszę czekać ...");
				mProgress.setCancelable(false);
				mProgress.show();
			}
		});
	}

	public static interface OnApiResponseExListener<T>
	{
		public void onApiResponse(T api);
	}

	/**
	 * Narrows the generic listener to BaseApiResponse, so it accepts results of any parse type.
	 */
	public static interface OnApiResponseListener extends OnApiResponseExListener<BaseApiResponse>
	{
		public void onApiResponse(BaseApiResponse api);
	}

	/**
	 * Static shortcuts to the constructors that infer U from the parse type.
	 */
	public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAsType, OnApiResponseExListener<U> listener)
	{
		return new OtoApiTask<U>(parseAsType, listener);
	}

	public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAsType, OnApiResponseListener listener)
	{
		return new OtoApiTask<U>(parseAsType, listener);
	}

	public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAsType, OnApiResponseExListener<U> listener, Context context)
	{
		return new OtoApiTask<U>(parseAsType, listener, context);
	}

	public static <U extends BaseApiResponse> OtoApiTask<U> factory(Class<U> parseAsType, OnApiResponseListener listener, Context context)
	{
		return new OtoApiTask<U>(parseAsType, listener, context);
	}
}
