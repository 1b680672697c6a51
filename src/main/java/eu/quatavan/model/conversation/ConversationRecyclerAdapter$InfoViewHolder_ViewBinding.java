package eu.quatavan.model.conversation;

import android.view.View;
import android.widget.IconTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

/**
 * Fills an InfoViewHolder's fields. The info layout must contain both ids as IconTextView, or the
 * required lookup throws.
 */
public class ConversationRecyclerAdapter$InfoViewHolder_ViewBinding implements Unbinder {
  private ConversationRecyclerAdapter.InfoViewHolder target;

  public ConversationRecyclerAdapter$InfoViewHolder_ViewBinding(ConversationRecyclerAdapter.InfoViewHolder target, View source) {
    this.target = target;

    target.infoBody = Utils.findRequiredViewAsType(source, R.id.conv_info_msg_body, "field 'infoBody'", IconTextView.class);
    target.infoTimer = Utils.findRequiredViewAsType(source, R.id.conv_info_msg_time, "field 'infoTimer'", IconTextView.class);
  }

  @Override
  public void unbind() {
    ConversationRecyclerAdapter.InfoViewHolder target = this.target;
    // Unbinding works only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.infoBody = null;
    target.infoTimer = null;
  }
}
