/*
 * Lets the user enter a bank account number, formats it while typing, validates it with annotation
 * rules, and saves it through PaymentApi.saveIban under the token from the arguments.
 * onCreateDialog binds the layout, attaches the formatter and pre-fills any KEY_IBAN argument;
 * onShow rewires the buttons; onStart builds the validator and reads the token. The save button
 * runs submit, then validation, then the REST call. A successful call dismisses the dialog and
 * returns the saved text to the target fragment with RESULT_OK, while cancel paths return
 * RESULT_CANCELED.
 */
package eu.quatavan.model.payment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.lib.rule.IbanValid;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.lib.text.IbanNumberFormattingTextWatcher;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.payment.PaymentApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class IbanDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, Validator.ValidationListener {

    /**
     * KEY_TOKEN is a required argument. KEY_IBAN is both an optional argument that pre-fills the
     * field and the result extra holding the saved text.
     */
    public static final String KEY_TOKEN = IbanDialogFragment.class.getCanonicalName() + ".KEY_TOKEN";
    public static final String KEY_IBAN = IbanDialogFragment.class.getCanonicalName() + ".KEY_IBAN";

    /**
     * Rules run by sequence: NotEmpty, Pattern, MinLength, MaxLength, IbanValid. Pattern allows an
     * optional two-letter prefix, then only digits and spaces. The 16 to 32 length limits count
     * spaces too, so a 26-digit account number grouped by the watcher (32 characters) fits.
     */
    @BindView(R.id.edit)
    @Order(1)
    @MaxLength(sequence = 4, value =  32)
    @MinLength(sequence = 3, value = 16)
    @NotEmpty(sequence = 1)
    @Pattern(regex = "^([a-zA-Z]{2})?[0-9 ]+$", messageResId = R.string.iban_contains_illegal_characters, sequence = 2)
    @IbanValid(sequence = 5)
    EditText        mEdit;

    @BindView(R.id.loader)
    FrameLayout     mLoader;

    private Validator               mValidator;
    private String                  mToken;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.payment_iban__dialog, null, false);

        ButterKnife.bind(this, rootView);

        // The watcher is attached before the pre-fill so the initial text also passes through it.
        mEdit.addTextChangedListener(new IbanNumberFormattingTextWatcher());
        Bundle args = getArguments();
        // The field is pre-filled only when the arguments contain the key; otherwise it starts
        // empty.
        if (args != null && args.containsKey(IbanDialogFragment.KEY_IBAN)) {
            mEdit.setText(args.getString(KEY_IBAN));
        }

        //Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Listeners are left null here and attached in onShow, so the save button does not close
        // the dialog by itself.
        builder.setView(rootView)
                .setTitle(R.string.bank_account_no)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null);

        //Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        //Override the positive button listener
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> submit());
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
            // dismiss does not trigger the cancel listener, hence the explicit RESULT_CANCELED.
            dialog.dismiss();

            //Notify target fragment
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        // Back press and outside touch cancel the dialog and also report RESULT_CANCELED.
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

        // No rules are added at runtime; all of them come from the annotations on mEdit.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);

        Bundle bundle = getArguments();
        // The token is read only when the key is present; otherwise mToken keeps its value and the
        // null check below reports it.
        if (bundle != null && bundle.containsKey(IbanDialogFragment.KEY_TOKEN)) {
            mToken = bundle.getString(KEY_TOKEN);
        }


        Validate.notNull(mToken, "mToken");
    }

    private void submit() {
        // The loader stays on and the save button off until the outcome is known. A failed
        // validation or request restores both, and success dismisses the dialog.
        mLoader.setVisibility(View.VISIBLE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        // The text is sent exactly as shown, including the spaces the watcher inserted and any
        // two-letter prefix.
        PaymentApi.saveIban(mToken, mEdit.getText().toString(), new RestCallback<BooleanResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                mLoader.setVisibility(View.GONE);
                restError.show();
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public void success(BooleanResponse booleanResponse, Response response2) {
                mLoader.setVisibility(View.GONE);
                IbanDialogFragment.this.dismiss();

                Bundle data = new Bundle();
                // The result holds the same text that was sent, read from the field again after
                // dismiss.
                data.putString(KEY_IBAN, mEdit.getText().toString());

                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(data));
                }
            }
        });
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        mLoader.setVisibility(View.GONE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        // All errors go to ValidationUtils.showErrorsOnePerField, rather than only the first
        // message in a snackbar as in the other dialogs here.
        ValidationUtils.showErrorsOnePerField(errors);
    }
}
