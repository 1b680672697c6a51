/*
 * Shows an external login page for a carnet in a WebView and turns the page's final result into a
 * session login. onViewCreated reads the carnet from the arguments, sets up the WebView, clears
 * session cookies and only then loads the carnet's login URL. When a page finishes loading on the
 * login URL's scheme and host with the result path, the fragment sets mAwaitingResult and injects
 * a script. That script hands the page HTML to the JavaScriptInterface bridge, which reads JSON
 * between result tags and passes the email and password to OtoSession. The volatile flag is shared
 * between the WebView callbacks and the bridge, which Android calls off the UI thread.
 */
package eu.quatavan.model.account;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.internal.Validate;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.Gson;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginExternFragment extends BaseLoginFragment implements BaseFragment.OnBackPressedFragment {
    private static final String TAG = LoginExternFragment.class.getSimpleName();
    /**
     * Script URL that calls processHTML on the object registered as "HTMLOUT", passing the html
     * element's inner HTML wrapped in head tags; it is loaded only from onPageFinished on a result
     * page.
     */
    private static final String HTMLOUT = "javascript:window.HTMLOUT.processHTML(" +
            "'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
    /**
     * Matched with contains against the page path, so any path holding this text counts, not only
     * an exact path.
     */
    private static final String LOGIN_RESULT_URL = "front-auth/login-mobile-result";
    /**
     * The JSON result is read between the first occurrence of the open tag and the first
     * occurrence of the close tag.
     */
    private static final String RESULT_TAG_OPEN = "<result>";
    private static final String RESULT_TAG_CLOSE = "</result>";

    @BindView(R.id.webview) WebView mWebView;

    private Carnet mCarnet;
    /**
     * True only between the script injection on a result page and the first bridge call after it;
     * a new page start also clears it.
     */
    private volatile boolean mAwaitingResult;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_extern__fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The caller stores the carnet under LoginFragment.KEY_CARNET.
            mCarnet = (Carnet) args.getSerializable(LoginFragment.KEY_CARNET);
        }

        // Both checks throw at once if there is no carnet or no login URL, since the URL is loaded
        // below and compared in isLoginResultUrl.
        Validate.notNull(mCarnet, "You must pass carnet");
        Validate.notNullOrEmpty(mCarnet.loginUrl, "Empty loginUrl");

        initWebView();

        // Loads the login URL with an Accept-Language header from the default locale, such as
        // "fr_FR"; the Boolean argument is ignored.
        ValueCallback<Boolean> callback = value -> {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Language",
                    Locale.getDefault().toString());

            mWebView.loadUrl(mCarnet.loginUrl, headers);
        };

        CookieManager manager = CookieManager.getInstance();
        // On API 21 and later, cookie removal is asynchronous and the load waits for its callback;
        // older APIs remove cookies synchronously, so the callback is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.removeSessionCookies(callback);
        } else {
            manager.removeSessionCookie();
            callback.onReceiveValue(true);
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        // Remote WebView debugging is turned on only on API 19 or later and only when the app is
        // built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getActivity() != null
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);

        // The name must match the window.HTMLOUT object that the HTMLOUT script calls.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.w(TAG, "onReceivedError: errorCode=" + errorCode
                        + ", description=" + description
                        + ", failingUrl=" + failingUrl);

                // Errors can arrive after the fragment is detached, so the toast is shown only
                // while it is added.
                if (isAdded()) {
                    Toast.makeText(getActivity(),
                            "HTTP Error " + errorCode + " at " + failingUrl + ": " + description,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.d(TAG, "onPageStarted: url=" + url);

                // Any new navigation cancels a pending result, so a late bridge call from an
                // earlier page is ignored.
                mAwaitingResult = false;

                showLoader();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d(TAG, "onPageFinished: url=" + url);

                hideLoader();

                // The flag is set before the script is loaded, so processHTML accepts the call
                // that follows.
                if (isLoginResultUrl(url)) {
                    //parse result
                    mAwaitingResult = true;
                    view.loadUrl(HTMLOUT);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * A page counts as the result page only if its path contains the result path, its host equals
     * the login host ignoring case, and its scheme matches exactly. A page on the same host in
     * other letter case passes; one served over another scheme fails.
     */
    private boolean isLoginResultUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri login = Uri.parse(mCarnet.loginUrl);
        String path = page.getPath();
        return path != null && path.contains(LOGIN_RESULT_URL)
                && page.getHost() != null && page.getHost().equalsIgnoreCase(login.getHost())
                && TextUtils.equals(page.getScheme(), login.getScheme());
    }

    @Override
    public boolean onBackPressed() {
        // Back steps through the WebView history first; false lets the caller handle back once
        // there is no history.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private class JavaScriptInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html) {
            // Clearing the flag before parsing lets only one call go through for each injection.
            if (!mAwaitingResult) {
                return;
            }
            mAwaitingResult = false;

            if (html != null) {
                int startPos = html.indexOf(RESULT_TAG_OPEN);
                int endPos = html.indexOf(RESULT_TAG_CLOSE);

                // If either tag is missing, nothing happens and no message is shown.
                if (startPos > -1 && endPos > -1) {
                    String json = html.substring(startPos + RESULT_TAG_OPEN.length(), endPos);

                    LoginResult result = Gson.getInstance().fromJson(json, LoginResult.class);
                    if (result != null) {
                        // The endpoint's carnet reference is set to this carnet before the session
                        // login starts.
                        ServiceFactory.getEndpoint().setCarnetReference(mCarnet.ref);

                        // The fragment is added as a status callback before login() is called, so
                        // it is registered when the session reports.
                        OtoSession.getInstance().addCallback((OtoSession.StatusCallback) LoginExternFragment.this);
                        OtoSession.getInstance().login(result.email, result.password, false);
                    } else {
                        Toast.makeText(getActivity(), "Empty result", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean hasOwnControls() {
        return false;
    }

    /**
     * Gson fills these fields by matching JSON keys; idUser is parsed but not read here.
     */
    private class LoginResult {
        public int idUser;
        public String email;
        public String password;
    }
}
