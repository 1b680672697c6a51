/*
 * Shows a web page in a dialog of about 90% of the visible screen, with a progress bar and a close
 * button. newInstance stores the URL in the arguments. onViewCreated configures the WebView and
 * its clients, and onActivityCreated then reads the URL back and loads it, so the clients are in
 * place before the first request. Only links whose host belongs to the support domain are followed
 * inside the dialog.
 */
package eu.quatavan.model.help;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

public class WebViewDialogFragment extends DialogFragment {

    private static final String TAG = "eu.quatavan.model.help.WebViewDialogFragment";

    @BindView(R.id.progressbar)
    ProgressBar mPBar;
    @BindView(R.id.webview)
    WebView mWebView;
    @BindView(R.id.btn_close)
    OtoButton mBtnClose;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.webview_dialog__fragment, container, false);
        ButterKnife.bind(this, result);

        // Resize dialog to be 90% of screen height and width
        final Rect screen = new Rect();
        // The visible frame of the activity window sets the size. For example, a frame 1080 pixels
        // wide gives a minimum width of (int)(1080 * 0.9) = 972.
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(screen);
        result.setMinimumWidth((int) (screen.width() * 0.9f));
        result.setMinimumHeight((int) (screen.height() * 0.9f));

        return result;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initWebView();

        mBtnClose.setOnClickListener((v) -> dismiss());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The URL is read from the arguments written by newInstance under Base.KEY_URL, and is
        // checked with Validate.notNull before it is loaded.
        String url = BundleUtils.with(this).get(Base.KEY_URL, null);
        Validate.notNull(url, "url");
        loadUrl(url);
    }

    /**
     * Clears back history and the cache, including disk files, before loading, so a new URL does
     * not reuse content or back navigation from an earlier page.
     */
    public void loadUrl(String url) {
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.loadUrl(url);
    }

    private void initWebView() {
        // Remote debugging of web contents is turned on only for debuggable builds, and only on
        // KitKat and later, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w(TAG, "onReceivedError: "
                        + "errorCode=" + errorCode
                        + ", description=" + description
                        + ", failingUrl=" + failingUrl);
                // The callback can arrive after the fragment is detached, and then getActivity()
                // is not available for the toast.
                if (isAdded()) {
                    Toast.makeText(getActivity(), "HTTP Error " + errorCode + " at " + failingUrl + ": " + description, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted: url=" + url);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: url=" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: url=" + url);
                // Only pages on the support domain are loaded in the WebView
                return !isSupportUrl(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(final WebView view, final int progress) {
                Log.d(TAG, "onProgressChanged: progress=" + progress);
                // The bar is shown while a load is below 100 and hidden at 100. INVISIBLE keeps
                // its layout space, so the page does not shift.
                boolean progressVisible = mPBar.getVisibility() == View.VISIBLE;
                if (progress < 100 && !progressVisible) {
                    mPBar.setVisibility(View.VISIBLE);
                }

                mPBar.setProgress(progress);

                if (progress == 100) {
                    mPBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    /**
     * Compares the host with the support_domain string, ignoring case, either exactly or as a
     * subdomain. With domain d, the hosts d and x.d match, but xd does not, because a dot is
     * required before the suffix. A null URL, or one with no host, never matches.
     */
    private boolean isSupportUrl(final String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String domain = getString(R.string.support_domain).toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static WebViewDialogFragment newInstance(String url) {
        WebViewDialogFragment f = new WebViewDialogFragment();
        Bundle args = BundleUtils.create().put(Base.KEY_URL, url).get();
        f.setArguments(args);
        return f;
    }

    public static void showUrl(FragmentManager fragmentManager, String url) {
        newInstance(url).show(fragmentManager, "web_view_dialog");
    }
}
