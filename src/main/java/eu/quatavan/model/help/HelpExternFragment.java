/*
 * Shows help web pages in an in-app WebView with a progress bar and pull-to-refresh. onViewCreated
 * reads the support domain, styles the bar, hooks the refresh gesture and configures the WebView.
 * onActivityCreated then loads the start URL from the fragment arguments. Link navigation is
 * allowed only when the link's host is in the support domain, and back presses walk the WebView
 * history until none is left.
 */
package eu.quatavan.model.help;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.util.BundleUtils;

import java.util.Locale;

public class HelpExternFragment extends BaseToolbarFragment implements BaseFragment.OnBackPressedFragment
{
    //=========================================================================
    private static final String TAG = "HelpExternFragment";

    //=========================================================================
    @BindView(R.id.progressbar)
    ProgressBar mPBar;
    @BindView(R.id.appbar)
    AppBarLayout mAppBar;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.scroll)
    NestedScrollView mScroll;
    @BindView(R.id.webview)
    WebView mWebView;
    /**
     * A host name from R.string.support_domain, not a full URL. isSupportDomainUrl compares link
     * hosts against it.
     */
    String mSupportUrl;
    private Unbinder mUnbinder;

    //=========================================================================
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.help_extern__fragment, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSupportUrl = getString(R.string.support_domain);

        // Hidden until the first progress report below 100. INVISIBLE keeps its layout space.
        mPBar.setVisibility(View.INVISIBLE);
        // Lollipop and newer tint the bar with a ColorStateList. Older versions use a color filter
        // on the progress drawable, so both show text_red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mPBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.text_red)));
        else
            mPBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.text_red), PorterDuff.Mode.SRC_IN);

        // Pull-to-refresh reloads the current page. The spinner is switched off again in
        // onPageFinished.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mWebView.reload());

        initWebView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so mSupportUrl and the WebView clients are in place before the
        // first load. R.string.support_url is passed to BundleUtils as the fallback for the
        // KEY_URL argument.
        loadUrl(BundleUtils.with(this).get(Base.KEY_URL, getString(R.string.support_url)));
    }

    @Override
    public void onDestroyView()
    {
        // The WebView must be destroyed before unbind, because unbind sets mWebView to null and
        // the reference would be lost.
        if (mWebView != null)
            mWebView.destroy();
        if (mUnbinder != null)
        {
            mUnbinder.unbind();
            // Nulling the Unbinder stops a repeated onDestroyView from calling unbind again, which
            // would throw IllegalStateException.
            mUnbinder = null;
        }
        super.onDestroyView();
    }

    public void loadUrl(String url)
    {
        // Empties the back-forward list and, with true, the disk cache as well before loading url.
        this.mWebView.clearHistory();
        this.mWebView.clearCache(true);
        this.mWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView()
    {
        // Remote inspection of page contents is turned on only for debuggable builds on KitKat or
        // newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mWebView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        //disable file: scheme
        mWebView.getSettings().setAllowFileAccess(false);

        mWebView.setWebViewClient(new WebViewClient()
        {
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError (view, errorCode, description, failingUrl);
                Log.w(TAG, "onReceivedError: errorCode="+errorCode+", description="+description+", failingUrl="+failingUrl);
                // The toast is shown only while the fragment is attached, since getActivity() is
                // null otherwise.
                if (isAdded())
                    Toast.makeText(getActivity(), "HTTP Error "+errorCode+" at "+failingUrl+": "+description, Toast.LENGTH_LONG).show();
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap)
            {
                super.onPageStarted(view, url, bitmap);

                Log.d(TAG, "onPageStarted: url="+url);
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                Log.d(TAG, "onPageFinished: url="+url);

                // Ends the pull-to-refresh spinner. The progress bar is handled separately in
                // onProgressChanged.
                mSwipeRefreshLayout.setRefreshing(false);
            }


            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.d(TAG, "shouldOverrideUrlLoading: url="+url);

                // Returning false lets the WebView load the link itself.
                if (isSupportDomainUrl(url))
                    return false;

                return true; // links outside the support domain are not loaded
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                Log.d(TAG, "onProgressChanged: progress="+newProgress);

                boolean isPBarVisible = (mPBar.getVisibility() == View.VISIBLE);

                // For example, progress 40 while the bar is hidden shows it and sets 40. Progress
                // 100 sets 100 and then hides it, so a finished page leaves no bar.
                if ((newProgress < 100) && (!isPBarVisible))
                    mPBar.setVisibility(View.VISIBLE);

                mPBar.setProgress(newProgress);

                if (newProgress == 100)
                    mPBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private boolean isSupportDomainUrl(String url)
    {
        // A null URL, or no configured domain, rejects every link.
        if (url == null || TextUtils.isEmpty(mSupportUrl))
            return false;
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase(Locale.ROOT);
        String domain = mSupportUrl.toLowerCase(Locale.ROOT);
        // Matches the domain or any subdomain. With domain example.org, host Help.Example.org
        // becomes help.example.org and ends with .example.org, so it passes. badexample.org
        // neither equals example.org nor ends with .example.org, so it is refused.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    //=========================================================================
    @Override
    public boolean onBackPressed()
    {
        // Returns true when the press was used to go back one page. Returns false, leaving the
        // press to the caller, once the history is empty.
        if (mWebView.canGoBack())
        {
            mWebView.goBack();

            return true;
        }

        return false;
    }
}
