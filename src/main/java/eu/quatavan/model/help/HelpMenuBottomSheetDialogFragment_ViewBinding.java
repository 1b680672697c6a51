/*
 * Connects the five buttons of HelpMenuBottomSheetDialogFragment to the sheet layout by id, and
 * nulls them on unbind. ButterKnife.bind locates this class through the fragment's class name plus
 * _ViewBinding.
 */
package eu.quatavan.model.help;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.quatavan.R;

public class HelpMenuBottomSheetDialogFragment_ViewBinding implements Unbinder {
    private HelpMenuBottomSheetDialogFragment target;

    @UiThread
    public HelpMenuBottomSheetDialogFragment_ViewBinding(HelpMenuBottomSheetDialogFragment target, View source) {
        this.target = target;

        // A missing id, or a view that is not a Button, raises an exception naming the field.
        target.btnFaq = Utils.findRequiredViewAsType(source, R.id.btn_faq, "field 'btnFaq'", Button.class);
        target.btnSupportUser = Utils.findRequiredViewAsType(source, R.id.btn_support_user, "field 'btnSupportUser'", Button.class);
        target.btnSupportPhone = Utils.findRequiredViewAsType(source, R.id.btn_support_phone, "field 'btnSupportPhone'", Button.class);
        target.btnSupportEmail = Utils.findRequiredViewAsType(source, R.id.btn_support_email, "field 'btnSupportEmail'", Button.class);
        target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HelpMenuBottomSheetDialogFragment target = this.target;
        // The target is cleared before the fields, so only the first unbind succeeds and any later
        // call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnFaq = null;
        target.btnSupportUser = null;
        target.btnSupportPhone = null;
        target.btnSupportEmail = null;
        target.btnClose = null;
    }
}
