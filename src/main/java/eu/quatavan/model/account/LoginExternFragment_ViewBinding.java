/*
 * Binds the required WebView from the inflated layout into the fragment's mWebView and clears it
 * on unbind; a second unbind throws IllegalStateException, because the first one nulls the target.
 */
package eu.quatavan.model.account;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class LoginExternFragment_ViewBinding implements Unbinder {
  private LoginExternFragment target;

  public LoginExternFragment_ViewBinding(LoginExternFragment target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    LoginExternFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
  }
}
