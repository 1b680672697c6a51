/*
 * Connects a WebViewDialogFragment to its inflated view. The constructor finds the web view, the
 * progress bar and the close button by id and stores them in the fragment, and unbind sets them
 * back to null. The source must be the root that holds these ids, and unbind may run only once
 * before it throws.
 */
package eu.quatavan.model.help;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;

public class WebViewDialogFragment_ViewBinding implements Unbinder {
  private WebViewDialogFragment target;

  public WebViewDialogFragment_ViewBinding(WebViewDialogFragment target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
    target.mPBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mPBar'", ProgressBar.class);
    target.mBtnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'mBtnClose'", OtoButton.class);
  }

  @Override
  public void unbind() {
    WebViewDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mPBar = null;
    target.mBtnClose = null;
  }
}
