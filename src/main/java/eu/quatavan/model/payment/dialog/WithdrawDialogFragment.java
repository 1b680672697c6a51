/*
 * Lets the user choose an amount to withdraw and submits it. The arguments supply a token, a
 * starting amount, the minimum and maximum, and whether withdrawal is allowed. Plus and minus move
 * the amount within those bounds. The withdraw button runs the validator on the amount text and
 * then calls the withdraw endpoint. Success closes the dialog and sends RESULT_OK with the amount
 * to the target fragment, while close and cancel send RESULT_CANCELED. A validation or request
 * failure hides the loader, re-enables the button and shows a message.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.base.BaseAlertDialogFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.rule.CanWithdrawQuickRule;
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

public class WithdrawDialogFragment extends BaseAlertDialogFragment implements DialogInterface.OnShowListener, Validator.ValidationListener, View.OnClickListener {

    public static final String KEY_TOKEN        = WithdrawDialogFragment.class.getCanonicalName() + ".KEY_TOKEN";
    public static final String KEY_AMOUNT       = WithdrawDialogFragment.class.getCanonicalName() + ".KEY_AMOUNT";
    public static final String KEY_MIN_AMOUNT   = WithdrawDialogFragment.class.getCanonicalName() + ".KEY_MIN_AMOUNT";
    public static final String KEY_MAX_AMOUNT   = WithdrawDialogFragment.class.getCanonicalName() + ".KEY_MAX_AMOUNT";
    public static final String KEY_CAN_WITHDRAW = WithdrawDialogFragment.class.getCanonicalName() + ".KEY_CAN_WITHDRAW";

    private static final int STEP = 5;

    @BindView(R.id.info) TextView mInfo;
    @BindView(R.id.plus) OtoButton mBtnPlus;
    @BindView(R.id.minus) OtoButton mBtnMinus;
    @BindView(R.id.loader) FrameLayout mLoader;
    @BindView(R.id.warning_impossible) IconTextView mWarningMsg;
    /**
     * NotEmpty with sequence 1 comes first. The quick rules added in onStart use sequences 2 to 4,
     * for the minimum, the maximum and the withdraw check in that order.
     */
    @BindView(R.id.amount) @Order(1) @NotEmpty(sequence = 1) IconTextView mAmountText;

    private String mToken;
    private float mAmount;
    private float mMinAmount;
    private float mMaxAmount;
    private boolean mCanWithdraw;
    /**
     * This currency formats every amount shown and is handed to the minimum and maximum rules.
     */
    private Currency mCurrency = Currency.factory("PLN");

    private Validator mValidator;
    private SnackbarFactory.ParentProvider mParentProvider;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.payment_withdraw__dialog, null, false);

        ButterKnife.bind(this, view);

        // Snackbars are anchored to the dialog's own view, so messages appear on the dialog
        // content.
        mParentProvider = () -> view;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.withdraw_funds)
                .setPositiveButton(R.string._withdraw, null)
                .setNegativeButton(R.string._cancel, null);

        // Both buttons are created with null listeners, and onShow installs handlers so that a
        // withdraw press does not close the dialog before the request returns.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {

        // The dialog stays open here; only a successful withdrawal dismisses it.
        getPositiveButton().setOnClickListener((view) -> {
            submit();
        });

        getNegativeButton().setOnClickListener((view) -> {
            // Dismissing does not fire the cancel listener, so a close is reported only once.
            dialog.dismiss();
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        getDialog().setOnCancelListener((inner) -> {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public void onStart() {

        super.onStart();

        Bundle arguments = getArguments();

        if (arguments != null) {
            mToken = arguments.getString(KEY_TOKEN);
            mCanWithdraw = arguments.getBoolean(KEY_CAN_WITHDRAW, false);
            // Missing amounts default to -1, the value the minimum and maximum checks below
            // compare against.
            mAmount = arguments.getFloat(KEY_AMOUNT, -1f);
            mMinAmount = arguments.getFloat(KEY_MIN_AMOUNT, -1f);
            mMaxAmount = arguments.getFloat(KEY_MAX_AMOUNT, -1f);
        }

        Validate.notNull(mToken, "mToken");
        Validate.If(mMinAmount == -1, "mMinAmount");
        Validate.If(mMaxAmount == -1, "mMaxAmount");

        // Raises the starting amount to the minimum when it is below it. With a minimum of 20, a
        // missing amount (-1) starts at 20, while 50 stays 50. The maximum is not applied here.
        mAmount = Math.max(mAmount, mMinAmount);

        mAmountText.setText(mCurrency.format(mAmount));
        mInfo.setText(getString(R.string.payment_withdraw_info).replace("[minAmount]", mCurrency.format(mMinAmount)));

        // When withdrawal is not allowed, the amount is greyed out, the warning is shown, and the
        // step and withdraw buttons are disabled. The step listeners are also cleared, so no press
        // changes the amount.
        final int textColor = getResources().getColor(mCanWithdraw ? R.color.text_regular : R.color.text_muted);
        final int infoVisibility = mCanWithdraw ? View.GONE : View.VISIBLE;
        final boolean topUpEnabled = mCanWithdraw;

        mWarningMsg.setVisibility(infoVisibility);
        mBtnPlus.setOnClickListener(topUpEnabled ? this : null);
        mBtnPlus.setEnabled(topUpEnabled);
        mBtnMinus.setOnClickListener(topUpEnabled ? this : null);
        mBtnMinus.setEnabled(topUpEnabled);
        mAmountText.setTextColor(textColor);

        setPositiveButtonEnabled(mCanWithdraw);

        // A new validator is built on each start, with rules tied to the current bounds and token.
        mValidator = new Validator(this);
        mValidator.put(mAmountText, new MinAmountQuickRule(2, mMinAmount, mCurrency));
        mValidator.put(mAmountText, new MaxAmountQuickRule(3, mMaxAmount, mCurrency));
        mValidator.put(mAmountText, new CanWithdrawQuickRule(4, mToken));
        mValidator.setValidationListener(this);
    }

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {

            case R.id.plus:

                // Asks getNextStep for the amount one step up (direction 1), kept within the
                // minimum and maximum, and shows it formatted.
                mAmount = OtoLocale.getNextStep(mAmount, STEP, 1, mMinAmount, mMaxAmount);
                mAmountText.setText(mCurrency.format(mAmount));
                break;

            case R.id.minus:

                mAmount = OtoLocale.getNextStep(mAmount, STEP, -1, mMinAmount, mMaxAmount);
                mAmountText.setText(mCurrency.format(mAmount));
                break;
        }
    }

    private void submit()
    {
        // Showing the loader and disabling the button first stops a second press from starting
        // another run; every outcome below undoes both.
        mLoader.setVisibility(View.VISIBLE);
        setPositiveButtonEnabled(false);

        // The true flag runs Saripaar validation asynchronously, and the result arrives through
        // onValidationSucceeded or onValidationFailed.
        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        // Sends mAmount, not the text the rules checked; onStart and onClick always update the two
        // together.
        PaymentApi.withdraw(mToken, mAmount, new RestCallback<PaymentApi.NewOperationResponse>() {

            @Override
            public void failure(final RestError restError, final RetrofitError error)
            {
                mLoader.setVisibility(View.GONE);
                restError.show();
                setPositiveButtonEnabled(true);
            }

            @Override
            public void success(final PaymentApi.NewOperationResponse newOperationResponse, final Response response)
            {
                mLoader.setVisibility(View.GONE);

                // The dialog is dismissed before reporting, and the amount travels to the target
                // under KEY_AMOUNT in the intent extras.
                dismiss();

                Bundle bundle = new Bundle();
                bundle.putFloat(KEY_AMOUNT, mAmount);

                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(bundle));
                }
            }
        });
    }

    @Override
    public void onValidationFailed(final List<ValidationError> errors) {

        mLoader.setVisibility(View.GONE);
        setPositiveButtonEnabled(true);

        // Only the first failed rule of the first error is shown, as a long error snackbar.
        ValidationError error = errors.get(0);
        String message = error.getFailedRules().get(0).getMessage(getContext());

        SnackbarFactory.with(mParentProvider).makeError(message, Snackbar.LENGTH_LONG).show();
    }
}
