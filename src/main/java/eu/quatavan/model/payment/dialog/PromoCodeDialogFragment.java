/*
 * Lets the user type a promo code, optionally pre-filled from the KEY_CODE argument, validates it,
 * and applies it through PaymentApi.applyCoupon with the token from the arguments. onCreateDialog
 * binds the views and builds the AlertDialog, onShow attaches the button handlers, and onStart
 * reads the arguments and builds the validator used by submit. On success the dialog is dismissed,
 * the trimmed code goes back to the target fragment with RESULT_OK, and a separate dialog shows
 * the server's message. Cancel paths return RESULT_CANCELED, and failures re-enable the apply
 * button.
 */
package eu.quatavan.model.payment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.rest.model.StringResponse;
import eu.quatavan.rest.model.payment.PaymentApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PromoCodeDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, Validator.ValidationListener {

    public static final String KEY_TOKEN = PromoCodeDialogFragment.class.getCanonicalName() + ".KEY_TOKEN";
    public static final String KEY_CODE = PromoCodeDialogFragment.class.getCanonicalName() + ".KEY_CODE";

    /**
     * Rules run in sequence: not empty, 4 to 16 characters, then letters and digits only. For
     * example, "AB12" passes, while "AB 12" passes the length rules but fails the pattern.
     */
    @BindView(R.id.edit)
    @Order(1)
    @NotEmpty(sequence = 1)
    @MinLength(sequence = 2, value = 4)
    @MaxLength(sequence = 3, value = 16)
    @Pattern(regex = "^[A-Za-z0-9]+$", sequence = 4)
    EditText        mEdit;

    @BindView(R.id.loader)
    FrameLayout     mLoader;

    private Validator                    mValidator;
    private String                       mToken;
    /**
     * Holds the pre-fill argument first and, after a valid submit, the trimmed code sent to the
     * server and returned under KEY_CODE.
     */
    private String                       mCode;
    private SnackbarFactory.ParentProvider mParentProvider;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.payment_promo_code__dialog, null, false);

        ButterKnife.bind(this, rootView);

        // Error snackbars attach to the dialog's root view so they show inside the dialog.
        mParentProvider = () -> rootView;

        //Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Listeners are null here; onShow installs view listeners so the apply button does not
        // close the dialog before the request completes.
        builder.setView(rootView)
                .setTitle(R.string._apply_promo_code)
                .setPositiveButton(R.string._apply, null)
                .setNegativeButton(R.string._cancel, null);

        //Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        //Override the positive button listener
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            // dismiss skips the cancel listener, so RESULT_CANCELED is sent here directly.
            dialog.dismiss();

            //Notify target fragment
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        // Back press or outside touch cancels the dialog and reports RESULT_CANCELED too.
        getDialog().setOnCancelListener(iface -> {
            //Notify target fragment
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            mToken = arguments.getString(KEY_TOKEN);
            mCode = arguments.getString(KEY_CODE);
        }

        // The token is required; the code is optional.
        Validate.notNull(mToken, "mToken");

        // An empty or missing code leaves the field as it is.
        if (!TextUtils.isEmpty(mCode)) {
            mEdit.setText(mCode);
        }

        // Rules come only from the annotations on mEdit.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    private void submit() {
        // The loader goes on and the apply button off to block repeat submits until validation or
        // the request reports back.
        mLoader.setVisibility(View.VISIBLE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        // The trimmed text is stored before the call so success can return exactly what was sent.
        mCode = mEdit.getText().toString().trim();

        PaymentApi.applyCoupon(mToken, mCode, new RestCallback<StringResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                mLoader.setVisibility(View.GONE);
                restError.show();
                // The dialog may already be gone when the failure arrives, so the button is
                // touched only if the dialog still exists.
                if (getDialog() != null) {
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void success(StringResponse response, Response response2) {
                // A cancel while the request ran has removed the dialog and told the target.
                if (!isAdded()) {
                    return;
                }
                mLoader.setVisibility(View.GONE);
                // The field is cleared before dismiss.
                mEdit.setText("");
                PromoCodeDialogFragment.this.dismiss();

                Bundle data = new Bundle();
                // The result carries the applied code under KEY_CODE, the same key used for the
                // pre-fill argument.
                data.putString(KEY_CODE, mCode);

                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(data));
                }

                // After the result is sent, a separate confirmation dialog shows the server's
                // result string, with a single OK button that closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string._code_successfully_applied)
                        .setMessage(response.result)
                        .setPositiveButton(R.string._ok, (dialog, which) -> dialog.dismiss());

                builder.show();
            }
        });
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        mLoader.setVisibility(View.GONE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

        // Only the message of the first failing rule of the first error is shown, as a long
        // snackbar inside the dialog.
        List<Rule> rules = errors.get(0).getFailedRules();
        String errorMessage = rules.get(0).getMessage(getContext());

        SnackbarFactory.with(mParentProvider)
                .makeError(errorMessage, Snackbar.LENGTH_LONG)
                .show();
    }
}
