/*
 * Lets the user pick a deposit amount with plus and minus buttons, checks it against a minimum and
 * maximum passed in the arguments, and sends it through PaymentApi.deposit. The outcome goes back
 * to the target fragment through onActivityResult. onCreateDialog inflates and binds the layout
 * and builds the AlertDialog, onShow replaces the button handlers, and onStart reads the
 * arguments, fills the views and builds the validator that submit relies on. The deposit button
 * leads to submit, then the validator, then onValidationSucceeded or onValidationFailed. The REST
 * callback either re-enables the button or dismisses the dialog with RESULT_OK.
 */
package eu.quatavan.model.payment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.TextView;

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
import eu.quatavan.lib.rule.MaxAmountQuickRule;
import eu.quatavan.lib.rule.MinAmountQuickRule;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.payment.PaymentApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DepositDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, Validator.ValidationListener, View.OnClickListener {

    /**
     * Step size handed to OtoLocale.getNextStep on every plus or minus tap, together with the
     * direction and the min and max bounds.
     */
    private static final int STEP = 5;

    /**
     * Argument keys, prefixed with the canonical class name so they cannot clash with other
     * entries in the same Bundle. KEY_TOKEN, KEY_MIN_AMOUNT and KEY_MAX_AMOUNT must be supplied,
     * while KEY_AMOUNT is optional and is reused as a result extra.
     */
    public static final String KEY_TOKEN   = DepositDialogFragment.class.getCanonicalName() + ".KEY_TOKEN";
    public static final String KEY_AMOUNT  = DepositDialogFragment.class.getCanonicalName() + ".KEY_AMOUNT";
    public static final String KEY_MIN_AMOUNT  = DepositDialogFragment.class.getCanonicalName() + ".KEY_MIN_AMOUNT";
    public static final String KEY_MAX_AMOUNT  = DepositDialogFragment.class.getCanonicalName() + ".KEY_MAX_AMOUNT";
    /**
     * Result-only key carrying the payment object of the deposit response back to the target
     * fragment.
     */
    public static final String KEY_PAYMENT_VENDOR = DepositDialogFragment.class.getCanonicalName() + ".KEY_PAYMENT_VENDOR";

    @BindView(R.id.info)
    TextView      mInfo;

    @BindView(R.id.plus)
    OtoButton     mBtnPlus;

    @BindView(R.id.minus)
    OtoButton     mBtnMinus;

    @BindView(R.id.loader)
    FrameLayout   mLoader;

    /**
     * Only the NotEmpty rule is declared here; the minimum and maximum rules need the argument
     * values and are added in onStart as sequences 2 and 3.
     */
    @BindView(R.id.amount)
    @Order(1)
    @NotEmpty(sequence = 1)
    IconTextView  mAmountText;

    private String mToken;

    /**
     * The amount actually submitted; the text view only displays it, formatted by mCurrency.
     */
    private float mAmount;
    /**
     * Both bounds stay at -1 when their argument is missing, which the checks in onStart then
     * report.
     */
    private float mMinAmount;
    private float mMaxAmount;
    /**
     * Every amount in this dialog, whether shown or validated, uses this fixed currency.
     */
    private Currency mCurrency = Currency.factory("PLN");

    private Validator                    mValidator;
    private SnackbarFactory.ParentProvider mParentProvider;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.payment_deposit__dialog, null, false);

        ButterKnife.bind(this, rootView);

        // Error snackbars are anchored to the dialog's own root view so they appear inside the
        // dialog.
        mParentProvider = () -> rootView;

        //Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Button listeners are null here; onShow attaches real ones to the button views, which
        // stops the deposit button from closing the dialog before validation and the request
        // finish.
        builder.setView(rootView)
                .setTitle(R.string.deposit_funds)
                .setPositiveButton(R.string._deposit, null)
                .setNegativeButton(R.string._cancel, null);

        //Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // getButton only returns the buttons once the dialog is shown, so the listeners are wired
        // in onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        //Override the positive button listener
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            // dismiss does not run the cancel listener, so the target is told about the cancel
            // explicitly here.
            dialog.dismiss();

            //Notify target fragment
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        // Covers back press and outside touch, which cancel rather than dismiss, and reports
        // RESULT_CANCELED as well.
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
            // Missing values fall back to -1; an absent amount is then raised to the minimum
            // below.
            mAmount = arguments.getFloat(KEY_AMOUNT, -1);
            mMinAmount = arguments.getFloat(KEY_MIN_AMOUNT, -1);
            mMaxAmount = arguments.getFloat(KEY_MAX_AMOUNT, -1);
        }

        Validate.notNull(mToken, "mToken");
        // Validate.If receives true when a bound was left at the -1 default.
        Validate.If(mMinAmount == -1, "mMinAmount");
        Validate.If(mMaxAmount == -1, "mMaxAmount");

        // Raises the start amount to at least the minimum: with no KEY_AMOUNT and a minimum of 10,
        // -1 becomes 10. An amount above the maximum is not lowered here.
        mAmount = Math.max(mAmount, mMinAmount);

        // The [minAmount] placeholder in the info text is replaced by the formatted minimum.
        mInfo.setText(getString(R.string.payment_deposit_info).replace("[minAmount]", mCurrency.format(mMinAmount)));

        mBtnPlus.setOnClickListener(this);
        mBtnMinus.setOnClickListener(this);
        mAmountText.setText(mCurrency.format(mAmount));

        // Rebuilt on each onStart with rules that carry the current bounds and currency, ordered
        // after the NotEmpty annotation rule.
        mValidator = new Validator(this);
        mValidator.put(mAmountText, new MinAmountQuickRule(2, mMinAmount, mCurrency));
        mValidator.put(mAmountText, new MaxAmountQuickRule(3, mMaxAmount, mCurrency));
        mValidator.setValidationListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plus:
                // Moves mAmount one step up within the bounds and redisplays it; the minus branch
                // does the same with direction -1.
                mAmount = OtoLocale.getNextStep(mAmount, STEP, 1, mMinAmount, mMaxAmount);
                mAmountText.setText(mCurrency.format(mAmount));
                break;
            case R.id.minus:
                mAmount = OtoLocale.getNextStep(mAmount, STEP, -1, mMinAmount, mMaxAmount);
                mAmountText.setText(mCurrency.format(mAmount));
                break;
        }
    }

    private void submit() {
        // The loader and the disabled button block a second submit. onValidationFailed or the REST
        // failure callback restores them, and success dismisses the dialog.
        mLoader.setVisibility(View.VISIBLE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        // Sends the float mAmount, not the displayed text.
        PaymentApi.deposit(mToken, mAmount, new RestCallback<PaymentApi.NewDepositOperationResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                mLoader.setVisibility(View.GONE);
                restError.show();
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public void success(PaymentApi.NewDepositOperationResponse newDepositOperationResponse, Response response2) {
                mLoader.setVisibility(View.GONE);
                DepositDialogFragment.this.dismiss();

                Bundle data = new Bundle();
                // The result reuses KEY_AMOUNT for the submitted amount and adds the response's
                // payment under KEY_PAYMENT_VENDOR.
                data.putFloat(KEY_AMOUNT, mAmount);
                data.putSerializable(KEY_PAYMENT_VENDOR, newDepositOperationResponse.payment);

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

        // Only the first failing rule of the first failing view is shown, as a long error snackbar
        // inside the dialog.
        List<Rule> rules = errors.get(0).getFailedRules();
        String errorMessage = rules.get(0).getMessage(getContext());

        SnackbarFactory.with(mParentProvider)
                .makeError(errorMessage, Snackbar.LENGTH_LONG)
                .show();
    }
}
