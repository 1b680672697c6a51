/*
 * Connects HelpExternFragment's five view fields to the inflated layout and clears them again
 * later. ButterKnife.bind(fragment, view) finds this class by the target's class name plus
 * _ViewBinding. The constructor looks up each view by id and casts it, and unbind nulls the same
 * fields. The target reference is cleared first, so only one unbind succeeds and a second call
 * throws.
 */
package eu.quatavan.model.help;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import eu.quatavan.R;

public class HelpExternFragment_ViewBinding implements Unbinder {
    private HelpExternFragment target;

    @UiThread
    public HelpExternFragment_ViewBinding(HelpExternFragment target, View source) {
        this.target = target;

        // Each lookup raises an exception naming the field if the id is absent from source or the
        // view has the wrong type.
        target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mScroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'mScroll'", NestedScrollView.class);
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
        target.mPBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mPBar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HelpExternFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAppBar = null;
        target.mSwipeRefreshLayout = null;
        target.mScroll = null;
        target.mWebView = null;
        target.mPBar = null;
    }
}
