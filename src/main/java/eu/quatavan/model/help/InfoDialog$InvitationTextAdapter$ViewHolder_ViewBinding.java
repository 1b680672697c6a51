/*
 * Fills the badge and text fields of one row holder in InfoDialog's item adapter, looking both up
 * by id in the row view. Unbind nulls them, and a second unbind throws IllegalStateException
 * because the target is already cleared.
 */
package eu.quatavan.model.help;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class InfoDialog$InvitationTextAdapter$ViewHolder_ViewBinding implements Unbinder {
    private InfoDialog.InvitationTextAdapter.ViewHolder target;

    @UiThread
    public InfoDialog$InvitationTextAdapter$ViewHolder_ViewBinding(InfoDialog.InvitationTextAdapter.ViewHolder target, View source) {
        this.target = target;

        // The $ separators in the class name follow the holder's nested binary name, which
        // ButterKnife uses to find this class.
        target.badge = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badge'", TextView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        InfoDialog.InvitationTextAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.badge = null;
        target.text = null;
    }
}
