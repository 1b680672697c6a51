/*
 * Builds and caches the app's blocking alert dialogs: an update-available prompt, an
 * outdated-version prompt, a missing-location-permission prompt and a location-service-disabled
 * prompt. One AlertDialog.Builder, created in the constructor, is reused by all four getters. Each
 * getter sets the title, message and buttons only on its first call and stores the created dialog,
 * so later calls return that same instance. The class wraps the given Context, so button handlers
 * start activities and show toasts through it. Every dialog is non-cancelable, so back or an
 * outside touch cannot dismiss it and a button is the only way out.
 */
package eu.quatavan.model.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import eu.quatavan.HelpActivity;
import eu.quatavan.R;

public class CommonDialog extends ContextWrapper
{
    //=========================================================================
    AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Each dialog field stays null until its getter first runs. After that the getter returns the
     * stored dialog, along with any listener captured at that time.
     */
    AlertDialog mDeprecatedDialog;
    AlertDialog mDisabledDialog;
    AlertDialog mDeniedLocationPermissionDialog;
    AlertDialog mDisabledLocationServiceDialog;
    Uri mMarketUri;

    //=========================================================================
    public CommonDialog(Context context)
    {
        super(context);

        mAlertDialogBuilder = new AlertDialog.Builder(context);

        mMarketUri = Uri.parse("market://details?id="+context.getPackageName());
    }

    //=========================================================================
    public AlertDialog getDeprecatedDialog(OnCancelListener listener)
    {
        // Only the listener passed on the first call is captured by the "No" handler. Listeners
        // passed later are ignored because the cached dialog is returned.
        if (mDeprecatedDialog==null)
        {
            mAlertDialogBuilder.setTitle(R.string.boot_dialog_update_found);
            mAlertDialogBuilder
                    .setMessage(R.string.boot_dialog_do_you_want_to_download_it_now)
                    .setCancelable(false)
                    .setPositiveButton(R.string._yes,(dialog, id) -> {
                        try
                        {
                            // Opens the store page. The dialog closes with the click; the splash
                            // shows it again when the user comes back.
                            startActivity(new Intent(Intent.ACTION_VIEW, mMarketUri));
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            // Reached when no installed activity handles the market: scheme, so
                            // startActivity throws instead of opening the store; the user gets a
                            // long toast instead.
                            Toast.makeText(this, R.string._you_have_no_google_play_market_app, Toast.LENGTH_LONG).show();
                        }
                    }).
                    setNegativeButton(R.string._no, (dialog, id) -> {
                        // The dialog is cancelled first, then the caller's listener runs with that
                        // same dialog. A null listener just closes it.
                        dialog.cancel();
                        if (listener != null)
                            listener.onCancel(dialog);
                    });

            mDeprecatedDialog = mAlertDialogBuilder.create();
        }

        return mDeprecatedDialog;
    }

    /**
     * Takes no listener. Besides the store button, the only way out is "Close", which ends the
     * whole process with System.exit(0).
     */
    public AlertDialog getDisabledDialog()
    {
        if (mDisabledDialog==null)
        {
            mAlertDialogBuilder.setTitle(R.string.boot_dialog_your_version_is_old);
            mAlertDialogBuilder
                    .setMessage(R.string.boot_dialog_continued_use_is_imposible)
                    .setCancelable(false)
                    .setPositiveButton(R.string._yes,(dialog, id) -> {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, mMarketUri));
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            Toast.makeText(this, R.string._you_have_no_google_play_market_app, Toast.LENGTH_LONG).show();
                        }
                    }).
                    setNegativeButton(R.string._close,(dialog, id) -> System.exit(0));
            mDisabledDialog = mAlertDialogBuilder.create();
        }

        return mDisabledDialog;
    }

    /**
     * Cached in mDeniedLocationPermissionDialog once built. "Again" cancels the dialog and notifies the listener,
     * "Close" exits the process.
     */
    public AlertDialog getDeniedLocationPermissionDialog(OnCancelListener listener)
    {
        if (mDeniedLocationPermissionDialog==null)
        {
            mAlertDialogBuilder.setTitle(R.string.boot_dialog_missing_permissions);
            // "More" hands R.string.post_enable_location to HelpActivity.startUrl, using this
            // wrapper as the context.
            mAlertDialogBuilder
                    .setMessage(R.string.boot_dialog_app_needs_access_location_in_order_to_proper_run)
                    .setCancelable(false)
                    .setNeutralButton(R.string._more, (dialog, id) -> HelpActivity.startUrl(this, R.string.post_enable_location))
                    .setPositiveButton(R.string._again, (dialog, id) -> {
                        dialog.cancel();
                        if (listener != null)
                            listener.onCancel(dialog);
                    }).
                    setNegativeButton(R.string._close,(dialog, id) -> System.exit(0));

            mDeniedLocationPermissionDialog = mAlertDialogBuilder.create();
        }

        return mDeniedLocationPermissionDialog;
    }

    /**
     * Cached in mDisabledLocationServiceDialog once built. "Close" exits the process.
     */
    public AlertDialog getDisabledLocationServiceDialog()
    {
        if (mDisabledLocationServiceDialog==null)
        {
            mAlertDialogBuilder.setTitle(R.string.boot_dialog_disabled_location);
            mAlertDialogBuilder
                    .setMessage(R.string.boot_dialog_app_needs_location_service)
                    .setCancelable(false)
                    .setNeutralButton(R.string._more,(dialog, id) -> HelpActivity.startUrl(this, R.string.post_enable_location))
                    .setPositiveButton(R.string._go_to_settings,(dialog, id) -> {
                        // Opens the system location-source settings screen through the wrapped
                        // context.
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }).
                    setNegativeButton(R.string._close,(dialog, id) -> System.exit(0));
            mDisabledLocationServiceDialog = mAlertDialogBuilder.create();
        }

        return mDisabledLocationServiceDialog;
    }

    //=========================================================================
    public interface OnCancelListener
    {
        /**
         * Called only by the cancel-style buttons ("No" on the update dialog, "Again" on the
         * permission dialog), after dialog.cancel(). It is separate from
         * DialogInterface.OnCancelListener.
         */
        void onCancel(DialogInterface dialog);
    }
}
