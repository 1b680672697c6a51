package eu.quatavan.model.conversation;

import android.view.View;
import android.widget.IconTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;
import eu.quatavan.widget.UrlImageView;

/**
 * Fills a ConversationViewHolder's fields by view id. The required lookups throw if an id is
 * missing or has the wrong type, so both message layouts must contain all six ids.
 */
public class ConversationRecyclerAdapter$ConversationViewHolder_ViewBinding implements Unbinder {
  private ConversationRecyclerAdapter.ConversationViewHolder target;

  public ConversationRecyclerAdapter$ConversationViewHolder_ViewBinding(ConversationRecyclerAdapter.ConversationViewHolder target, View source) {
    this.target = target;

    target.photo = Utils.findRequiredViewAsType(source, R.id.conv_item_user_photo, "field 'photo'", UrlImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.conv_item_user_name, "field 'username'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.conv_item_msg_time, "field 'time'", IconTextView.class);
    target.progressBarSending = Utils.findRequiredViewAsType(source, R.id.conv_item_progress_sending, "field 'progressBarSending'", ProgressBar.class);
    target.body = Utils.findRequiredViewAsType(source, R.id.conv_item_msg_body, "field 'body'", TextView.class);
    target.quoteArrow = Utils.findRequiredView(source, R.id.conv_item_quote_arrow, "field 'quoteArrow'");
  }

  @Override
  public void unbind() {
    ConversationRecyclerAdapter.ConversationViewHolder target = this.target;
    // Unbinding works only once. A second call throws, and the holder's fields are left null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photo = null;
    target.username = null;
    target.time = null;
    target.progressBarSending = null;
    target.body = null;
    target.quoteArrow = null;
  }
}
