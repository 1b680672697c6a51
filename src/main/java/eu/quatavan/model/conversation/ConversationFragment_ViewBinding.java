/*
 * Wires the views of ConversationFragment's layout into its fields when constructed, and nulls the
 * same twelve fields again in unbind. The constructor looks each id up under the given root view
 * and casts the view to the field's type. unbind can run only once, and after it the fragment must
 * not touch these fields.
 */
package eu.quatavan.model.conversation;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconButton;

import eu.quatavan.R;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

/**
 * Binds the message list, the reservation footer and context panel, and the send row of
 * ConversationFragment. Every id is required; the list uses the framework id android.R.id.list.
 */
public class ConversationFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; null once unbind has run, which is how a second unbind is detected.
   */
  private ConversationFragment target;

  public ConversationFragment_ViewBinding(ConversationFragment target, View source) {
    this.target = target;

    // Each lookup fails during construction when the id is missing from source or its view has
    // another class. A layout change that drops or retypes one of these views therefore breaks the
    // binding at once rather than later.
    target.mList = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mList'", RecyclerView.class);
    target.mResButtons = Utils.findRequiredViewAsType(source, R.id.footer, "field 'mResButtons'", LinearLayout.class);
    target.mResBtnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'mResBtnAccept'", OtoButton.class);
    // The decline button is looked up under the id btn_cancel, so the field name and the id name
    // differ here.
    target.mResBtnDecline = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mResBtnDecline'", OtoButton.class);
    target.mResStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mResStatus'", IconTextView.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.conversation_edit_message, "field 'mEdit'", EditText.class);
    target.mBtnSend = Utils.findRequiredViewAsType(source, R.id.conversation_btn_send, "field 'mBtnSend'", IconButton.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mContextResPanel = Utils.findRequiredViewAsType(source, R.id.conv_ctx_res_set, "field 'mContextResPanel'", RelativeLayout.class);
    target.mContextResPhoto = Utils.findRequiredViewAsType(source, R.id.conv_ctx_res_set_photo, "field 'mContextResPhoto'", UrlImageView.class);
    target.mContextResText = Utils.findRequiredViewAsType(source, R.id.conv_ctx_res_set_text, "field 'mContextResText'", TextView.class);
    target.mContextResBtn = Utils.findRequiredViewAsType(source, R.id.conv_ctx_res_btn, "field 'mContextResBtn'", OtoButton.class);
  }

  @Override
  public void unbind() {
    ConversationFragment target = this.target;
    // unbind may run only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The fragment reference is dropped first, so a second unbind throws even if clearing the
    // fields below were interrupted.
    this.target = null;

    // Every view field is nulled, so the fragment keeps no references to its views; any use of
    // them after this point sees null.
    target.mList = null;
    target.mResButtons = null;
    target.mResBtnAccept = null;
    target.mResBtnDecline = null;
    target.mResStatus = null;
    target.mEdit = null;
    target.mBtnSend = null;
    target.mLoader = null;
    target.mContextResPanel = null;
    target.mContextResPhoto = null;
    target.mContextResText = null;
    target.mContextResBtn = null;
  }
}
