/*
 * Shows a read-only dialog for one payment transaction. Each start reads a token, an id and a hash
 * from the arguments, fetches the transaction, then fills in a title, a status line, an amount and
 * one row per operation. A loader frame is shown while the request runs and hidden on either
 * outcome. Closing with the button or cancelling reports RESULT_CANCELED to the target fragment,
 * when one is set. The nested adapter turns each operation into a row with its description and an
 * amount coloured by sign.
 */
package eu.quatavan.model.payment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.rest.model.payment.Operation;
import eu.quatavan.rest.model.payment.PaymentApi;
import eu.quatavan.rest.model.payment.Transaction;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TransactionDetailsDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Keys are prefixed with the class's canonical name, which keeps them apart from keys that
     * other classes put in a bundle.
     */
    public static final String KEY_TOKEN = TransactionDetailsDialogFragment.class.getCanonicalName() + ".KEY_TOKEN";
    public static final String KEY_TRANSACTION_ID = TransactionDetailsDialogFragment.class.getCanonicalName() + ".KEY_TRANSACTION_ID";
    public static final String KEY_TRANSACTION_HASH = TransactionDetailsDialogFragment.class.getCanonicalName() + ".KEY_TRANSACTION_HASH";

    private String mToken;
    private int mTransactionId;
    private String mTransactionHash;

    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.list) LinearLayout mList;
    @BindView(R.id.summary_status) TextView mSummaryStatus;
    @BindView(R.id.summary_amount) TextView mSummaryAmount;
    @BindView(R.id.loader) FrameLayout mLoader;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.payment_transaction_details__dialog, null, false);

        ButterKnife.bind(this, view);
        ViewHelper.cleanPlaceholders(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.transaction_details)
                .setNegativeButton(R.string._close, null);

        final AlertDialog dialog = builder.create();
        // An AlertDialog's buttons can be fetched only once it is shown, so the close button's
        // handling is wired in onShow.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {

        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((inner) -> {
            // Setting this listener replaces the dialog's built-in close, so the handler dismisses
            // the dialog itself before it reports. A plain dismiss does not fire the cancel
            // listener below, so the target is told only once.
            dialog.dismiss();
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        // Covers cancelling, such as a back press, which does not go through the close button.
        getDialog().setOnCancelListener((inner) -> {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public void onStart() {

        super.onStart();

        // This runs on every start, so the arguments are read again and the request is repeated
        // whenever the fragment restarts.
        Bundle arguments = getArguments();

        if (arguments != null) {
            mToken = arguments.getString(KEY_TOKEN);
            // A missing id reads as 0, the value the zero check below tests for.
            mTransactionId = arguments.getInt(KEY_TRANSACTION_ID, 0);
            mTransactionHash = arguments.getString(KEY_TRANSACTION_HASH);
        }

        Validate.notNull(mToken, "mToken");
        Validate.notZero(mTransactionId, "mTransactionId");
        Validate.notNull(mTransactionHash, "mTransactionHash");

        mLoader.setVisibility(View.VISIBLE);

        PaymentApi.getTransaction(mToken, mTransactionId, mTransactionHash, new RestCallback<PaymentApi.TransactionResponse>() {

            @Override
            public void failure(final RestError restError, final RetrofitError error) {

                mLoader.setVisibility(View.GONE);

                restError.show();
            }

            @Override
            public void success(final PaymentApi.TransactionResponse transactionResponse, final Response response) {

                // The reply can arrive after the fragment has been removed, and returning here
                // keeps the callback from touching its views or resources.
                if (!isAdded()) {
                    // Fragment no longer attached
                    return;
                }

                mLoader.setVisibility(View.GONE);

                Transaction.Details transaction = transactionResponse.transaction;
                mTitle.setText(transaction.description);

                // Only a finished transaction shows money moved. A value of 12.5 gives "you
                // received", while -12.5 or exactly 0 gives "you paid". Any other status shows its
                // own label and blanks the amount.
                switch (transaction.status) {
                    case FINISHED:
                        mSummaryStatus.setText(transaction.amount.value > 0f ? R.string._you_received : R.string._you_paid);
                        mSummaryAmount.setText(transaction.amount.toString());
                        break;

                    default:
                        mSummaryStatus.setText(transaction.status.getLabelResId());
                        mSummaryAmount.setText("");
                        break;
                }

                // A fresh adapter is attached to the LinearLayout on each success, and its rows
                // are built from the operations added next.
                OperationsAdapter adapter = new OperationsAdapter();
                UniversalConverterFactory.create(adapter, mList);
                adapter.addAll(transaction.operations);
            }
        });
    }

    static class OperationsAdapter extends ListBasedAdapter<Operation, OperationsAdapter.ViewHolder> {

        @Override
        protected OperationsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            return new OperationsAdapter.ViewHolder(inflateView(parent, R.layout.payment_transaction_details__item));
        }

        @Override
        protected void onBindViewHolder(final OperationsAdapter.ViewHolder holder, final Operation operation, final int position) {

            // Zero counts as income here: 0 and 4.0 give green, and -4.0 gives red. The summary
            // above shows 0 as paid.
            final int amountTextColor = holder.getContext().getResources().getColor(operation.amount.value >= 0 ? R.color.text_green : R.color.text_red);

            holder.description.setText(operation.description);
            holder.amount.setText(operation.amount.toString());
            holder.amount.setTextColor(amountTextColor);
        }

        /**
         * Holds the two text views of one row, which ButterKnife fills from the row's root view
         * when the holder is built.
         */
        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.description) TextView description;
            @BindView(R.id.amount) TextView amount;

            public ViewHolder(final View rootView) {

                super(rootView);
                ButterKnife.bind(this, rootView);
            }
        }
    }
}
