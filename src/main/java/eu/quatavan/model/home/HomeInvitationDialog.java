/*
 * An InfoDialog whose static helper shows the current invitation once per identifier. It asks
 * UserManager for the invitation info. It shows the built dialog only when the info and its
 * identifier are present and OtoPreferences has not yet recorded that identifier, and it records
 * the identifier right after showing.
 */
package eu.quatavan.model.home;

import android.content.Context;
import android.text.TextUtils;

import eu.quatavan.model.help.InfoDialog;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.user.UserManager;

public class HomeInvitationDialog extends InfoDialog {

    public HomeInvitationDialog(final InfoDialog.Builder builder) {
        super(builder);
    }

    public static void showInvitationIfNotShown(final Context context) {
        UserManager.getInstance().getInvitationInfo(info -> {
            if (info != null && !TextUtils.isEmpty(info.identifier) && !OtoPreferences.getInstance().isDialogShown(info.identifier)) {
                info.getBuilder(context).show();
                OtoPreferences.getInstance().setDialogShown(info.identifier);
            }
        }, false);
    }
}
