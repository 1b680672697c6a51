/*
 * Shows the user's wallet balance and a paged transaction history, and runs the deposit,
 * withdrawal, IBAN and promo-code flows through dialogs. loadWallet fetches the wallet into
 * mWallet, and initialize draws the balance from it, loading the wallet first if it is missing.
 * Most actions do nothing until mWallet is set, because its token goes to every dialog and API
 * call. Each dialog reports back through onActivityResult under a request code hashed from its
 * class; the wallet is then reloaded, the balance redrawn and, mostly, the list reloaded. A
 * deposit continues into a Tpay activity, and a push callback that is registered only while
 * resumed refreshes everything when a transaction finishes.
 */
package eu.quatavan.model.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.ThrowableFunction;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalAdapter;
import com.tpay.android.library.TpayActivity;
import com.tpay.android.library.TpayPayment;

import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.recycler.endless.BaseRecyclerEndlessAdapter;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.model.payment.dialog.DepositDialogFragment;
import eu.quatavan.model.payment.dialog.IbanDialogFragment;
import eu.quatavan.model.payment.dialog.PaymentInfoDialog;
import eu.quatavan.model.payment.dialog.PromoCodeDialogFragment;
import eu.quatavan.model.payment.dialog.TransactionDetailsDialogFragment;
import eu.quatavan.model.payment.dialog.WithdrawDialogFragment;
import eu.quatavan.model.routeadd.RouteAdd2Fragment;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.api.MqttTransactionFinishedPush;
import eu.quatavan.rest.model.StringResponse;
import eu.quatavan.rest.model.payment.PaymentApi;
import eu.quatavan.rest.model.payment.PaymentVendor;
import eu.quatavan.rest.model.payment.Transaction;
import eu.quatavan.rest.model.payment.Wallet;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.OtoButton;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentListFragment extends BaseToolbarFragment implements
        View.OnClickListener, Validator.ValidationListener {

    private static final String TAG = PaymentListFragment.class.getName();

    /**
     * Deposit bounds passed to the deposit dialog as floats.
     */
    private static final int MIN_DEPOSIT_AMOUNT = 10;
    private static final int MAX_DEPOSIT_AMOUNT = 1000;
    /**
     * Passed as the withdraw dialog's minimum and also used as the balance threshold in
     * openWithdrawDialog.
     */
    private static final int MIN_WITHDRAW_AMOUNT = 20;

    /**
     * Used both as the saved-state key for mPaymentBuilder and as the intent extra that carries
     * the built payment to TpayActivity.
     */
    private static final String EXTRA_TPAY_PAYMENT = "extraTpayPayment";
    /**
     * Request code for TpayActivity; matched in onActivityResult apart from the hashed dialog
     * codes.
     */
    private static final int REQUEST_CODE_TPAY = 73;

    /**
     * Rules are checked in sequence order, and onValidationFailed shows only the message of the
     * first failed rule.
     */
    @Order(1)
    @NotEmpty(sequence = 1)
    @MinLength(value = 4, sequence = 2)
    @MaxLength(value = 16, sequence = 3)
    @Pattern(regex = "^[A-Za-z0-9]+$", sequence = 4)
    @BindView(R.id.promo_edit)
    EditText mPromoEdit;
    @BindView(R.id.promo_btn)
    OtoButton mPromoBtn;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.balance)
    TextView mBalance;
    @BindView(R.id.btn_withdraw)
    OtoButton mBtnWithdraw;
    @BindView(R.id.btn_deposit)
    OtoButton mBtnDeposit;
    @BindView(R.id.recycler_view)
    RecyclerView mRecycler;

    /**
     * Null until the first successful loadWallet; onClick, the dialog openers and the swipe
     * refresh all check it before acting.
     */
    Wallet mWallet;

    /**
     * Set when the withdraw button found no IBAN, so the withdraw dialog opens once the IBAN
     * dialog returns OK.
     */
    boolean mOpenWithdraw = false;

    /**
     * Survives recreation through onSaveInstanceState, because a Tpay payment may be under way
     * while the fragment is rebuilt.
     */
    private TpayPayment.Builder mPaymentBuilder = null;

    private Validator mValidator;

    /**
     * Gives snackbars the fragment's root view; assigned in onCreateView.
     */
    private SnackbarFactory.ParentProvider mParentProvider;

    /**
     * Transaction whose details should open once after the wallet is first drawn; 0 means none.
     */
    private int mTransactionId;

    /**
     * Fires on a finished-transaction push: reloads the wallet, redraws the balance without
     * restarting paging, and then reloads the list from the start.
     */
    OtoSession.MqttCallback mMqttCallback = message -> loadWallet(wallet -> {
        initialize(false);
        this.mAdapterEndless.reload(true);
    });

    /**
     * mAdapter holds the rows, mAdapterConverter adapts it to RecyclerView, and mAdapterEndless
     * wraps the converter to fetch pages.
     */
    TransactionsRecyclerEndlessAdapter mAdapterEndless;
    TransactionsRecyclerConverter mAdapterConverter;
    TransactionsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh start gets a new builder; after recreation the saved builder is restored.
        if (savedInstanceState == null) {
            mPaymentBuilder = new TpayPayment.Builder();
        } else {
            mPaymentBuilder = savedInstanceState.getParcelable(EXTRA_TPAY_PAYMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.payment_list__fragment, container, false);
        ButterKnife.bind(this, result);

        // The lambda captures the inflated root, so snackbars attach to this fragment's view.
        mParentProvider = () -> result;

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        mPromoBtn.setOnClickListener(this);
        mPromoBtn.setEnabled(false);
        // The button is enabled only with at least 4 characters, matching MinLength: "AB1" keeps
        // it disabled, "AB12" enables it.
        mPromoEdit.addTextChangedListener(new RouteAdd2Fragment.TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPromoBtn.setEnabled(s.length() >= 4);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_TPAY_PAYMENT, mPaymentBuilder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Falls back to 0 when the arguments have no transaction id, so no details dialog opens.
        mTransactionId = BundleUtils.with(this).get(Base.KEY_TRANSACTION_ID, 0);

        mAdapter = new TransactionsAdapter();
        mAdapterConverter = new TransactionsRecyclerConverter(mAdapter);
        // Created with autoLoad false; initialize(true) calls restartAppending after the wallet
        // exists, and cacheInBackground dereferences mWallet.token, so pages must not be requested
        // earlier.
        mAdapterEndless = new TransactionsRecyclerEndlessAdapter(mAdapterConverter, false);

        // Tapping a row opens the details dialog for that row's transaction id.
        mAdapterConverter.setItemClickedListener((universalAdapter, o, viewHolder, i) -> {

            openDetailsDialog(o.id);
        });

        // The recycler gets the endless wrapper, not the converter, so paging surrounds the rows
        // the converter produces.
        mAdapterConverter.bindToRecyclerView(mRecycler);

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapterEndless);

        mBtnWithdraw.setOnClickListener(this);
        mBtnDeposit.setOnClickListener(this);

        mSwipeRefresh.setOnRefreshListener(() -> {

            // The wallet reload and the list reload run in parallel; the spinner is stopped by the
            // transactions callback, on success or on failure.
            if (mWallet != null) {

                loadWallet(wallet -> initialize(false));

                mAdapterEndless.reload(true);
            } else {
                // With no wallet there is nothing to reload, so the spinner is stopped at once.
                mSwipeRefresh.setRefreshing(false);
            }
        });

        mValidator = new Validator(this);
        mValidator.setValidationListener(this);

        // true so that paging restarts once the balance has been drawn.
        initialize(true);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registered here and removed in onPause, so pushes that arrive while paused trigger no
        // reloads.
        OtoSession.getInstance().addCallback(mMqttCallback, MqttTransactionFinishedPush.class);

        // Delayed by 500 ms before asking PaymentInfoDialog to show itself if it has not been
        // shown.
        new Handler().postDelayed(() -> PaymentInfoDialog.showIfNotShown(getContext()), 500);
    }

    @Override
    public void onPause() {

        super.onPause();

        OtoSession.getInstance().removeCallback(mMqttCallback);
    }

    /**
     * Without a wallet this loads one and then calls itself again with the same flag; on that
     * second pass mWallet is set and the drawing branch runs.
     */
    private void initialize(final boolean restartAppend) {

        if (!isAdded()) {
            return;
        }

        if (mWallet == null) {
            loadWallet(wallet -> initialize(restartAppend));
        } else {

            // A negative balance is drawn in red; zero or more is white, so -5 is red and 0 is
            // white.
            final int color = mWallet.balance.value < 0
                    ? R.color.text_red
                    : R.color.white;

            final SpannableStringBuilder sb = new SpannableStringBuilder();

            sb.append(mWallet.balance.toString(),
                    new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(getResources().getColor(color)));

            // The locked amount is added on a second line at 40% size only when it is positive.
            if (mWallet.locks.value > 0) {

                sb.append("\n");
                sb.append(getString(R.string._locks), new RelativeSizeSpan(0.4f));
                sb.append(": ", new RelativeSizeSpan(0.4f));
                sb.append(mWallet.locks.toString(), new RelativeSizeSpan(0.4f));
            }

            mBalance.setText(sb);

            if (restartAppend) {
                mAdapterEndless.restartAppending();
            }

            // The pending details dialog opens once, and the id is reset so later initialize calls
            // do not reopen it.
            if (mTransactionId > 0) {

                openDetailsDialog(mTransactionId);

                mTransactionId = 0;
            }
        }
    }

    /**
     * Shows progress and fetches the wallet. On success it caches the wallet and calls the
     * listener; on failure it only shows the error, so the listener never runs.
     */
    private void loadWallet(final OnWalletLoaded onCompleteListener) {

        if (!isAdded()) {
            return;
        }

        setProgressBarVisibility(View.VISIBLE);

        PaymentApi.getWallet(new RestCallback<PaymentApi.WalletResponse>() {

            @Override
            public void failure(RestError error, RetrofitError retrofitError) {

                setProgressBarVisibility(View.GONE);

                error.show();
            }

            @Override
            public void success(PaymentApi.WalletResponse walletResponse, Response response) {

                setProgressBarVisibility(View.GONE);

                mWallet = walletResponse.wallet;

                // A null listener just caches the wallet.
                if (onCompleteListener != null) {
                    onCompleteListener.onWalletLoaded(mWallet);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_withdraw:

                if (mWallet != null) {

                    // A null or empty IBAN sends the user to the IBAN dialog first; mOpenWithdraw
                    // then chains the withdraw dialog.
                    if (TextUtils.isEmpty(mWallet.iban)) {
                        mOpenWithdraw = true;
                        openIbanDialog();
                    } else {
                        openWithdrawDialog();
                    }
                }

                break;

            case R.id.btn_deposit:

                if (mWallet != null) {
                    openDepositDialog();
                }

                break;

            case R.id.promo_btn:

                if (mWallet != null) {
                    applyPromoCode();
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // These codes must match the ones passed to setTargetFragment in the open*Dialog methods,
        // which hash the same dialog classes.
        if (requestCode == Base.getClass16BitHashCode(IbanDialogFragment.class)) {

            if (resultCode == Activity.RESULT_OK) {

                loadWallet(wallet -> {

                    initialize(false);

                    // Reset before opening, so a later IBAN change from the menu does not also
                    // open the withdraw dialog.
                    if (mOpenWithdraw) {
                        mOpenWithdraw = false;
                        openWithdrawDialog();
                    }
                });
            }

        } else if (requestCode == Base.getClass16BitHashCode(WithdrawDialogFragment.class)) {

            if (resultCode == Activity.RESULT_OK) {

                loadWallet(wallet -> {

                    initialize(false);
                    mAdapterEndless.reload(true);
                });
            }
        } else if (requestCode == Base.getClass16BitHashCode(PromoCodeDialogFragment.class)) {

            if (resultCode == Activity.RESULT_OK) {

                loadWallet(wallet -> {

                    initialize(false);
                    mAdapterEndless.reload(true);
                });
            }

        } else if (requestCode == Base.getClass16BitHashCode(DepositDialogFragment.class)) {

            if (resultCode == Activity.RESULT_OK) {

                loadWallet(wallet -> {

                    initialize(false);
                    mAdapterEndless.reload(true);

                    // The vendor comes from the deposit dialog's result intent; the payment starts
                    // only after the wallet reload succeeds.
                    startPayment((PaymentVendor) data.getSerializableExtra(DepositDialogFragment.KEY_PAYMENT_VENDOR));
                });
            }

        } else if (requestCode == REQUEST_CODE_TPAY) {

            // Any result other than OK, including a cancel, shows the cancelled-or-error dialog.
            if (resultCode == Activity.RESULT_OK) {
                showPaymentOKDialog();
            } else {
                showPaymentErrorDialog();
            }

        } else {
            // Codes that match none of the above go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.payment_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Stops before getActivity is used to build the icon while detached.
        if (!isAdded()) {
            return;
        }

        menu
                .findItem(R.id.action_help)
                .setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_question_circle)
                        .colorRes(android.R.color.white)
                        .sizeDp(28)
                        .actionBarSize());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_help:

                HelpActivity.startUrl(getContext(), R.string.category_payments);

                return true;

            case R.id.action_iban:

                openIbanDialog();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openDetailsDialog(final int transactionId) {

        // The details dialog gets the wallet token, the transaction id and an empty hash; nothing
        // happens without a wallet.
        Log.d(TAG, "openDetailsDialog: id=" + transactionId);

        if (mWallet != null) {

            final Bundle extras = new Bundle();

            extras.putString(TransactionDetailsDialogFragment.KEY_TOKEN, mWallet.token);
            extras.putInt(TransactionDetailsDialogFragment.KEY_TRANSACTION_ID, transactionId);
            extras.putString(TransactionDetailsDialogFragment.KEY_TRANSACTION_HASH, "");

            final TransactionDetailsDialogFragment fragment = new TransactionDetailsDialogFragment();

            fragment.setArguments(extras);
            fragment.setTargetFragment(this, Base.getClass16BitHashCode(TransactionDetailsDialogFragment.class));
            fragment.show(getFragmentManager(), "transaction_details_dialog");
        }
    }

    private void openIbanDialog() {

        if (mWallet != null) {

            final Bundle extras = new Bundle();

            extras.putString(IbanDialogFragment.KEY_TOKEN, mWallet.token);
            extras.putString(IbanDialogFragment.KEY_IBAN, mWallet.iban);

            final IbanDialogFragment fragment = new IbanDialogFragment();

            fragment.setArguments(extras);
            fragment.setTargetFragment(this, Base.getClass16BitHashCode(IbanDialogFragment.class));
            fragment.show(getFragmentManager(), "iban_dialog");
        }
    }

    private void openWithdrawDialog() {

        if (mWallet != null) {

            // Withdrawal needs both the server flag and a balance strictly above 20: a balance of
            // 20 gives false and 20.5 gives true. The whole balance is the upper limit.
            final boolean canWithdraw = mWallet.canWithdraw && mWallet.balance.value > MIN_WITHDRAW_AMOUNT;
            final float maxAmount = mWallet.balance.value;

            final Bundle extras = new Bundle();

            extras.putString(WithdrawDialogFragment.KEY_TOKEN, mWallet.token);
            extras.putBoolean(WithdrawDialogFragment.KEY_CAN_WITHDRAW, canWithdraw);
            extras.putFloat(WithdrawDialogFragment.KEY_MIN_AMOUNT, MIN_WITHDRAW_AMOUNT);
            extras.putFloat(WithdrawDialogFragment.KEY_MAX_AMOUNT, maxAmount);

            final WithdrawDialogFragment fragment = new WithdrawDialogFragment();

            fragment.setArguments(extras);
            fragment.setTargetFragment(this, Base.getClass16BitHashCode(WithdrawDialogFragment.class));
            fragment.show(getFragmentManager(), "withdraw_dialog");
        }
    }

    private void openDepositDialog() {

        if (mWallet != null) {

            final Bundle extras = new Bundle();

            extras.putString(DepositDialogFragment.KEY_TOKEN, mWallet.token);
            extras.putFloat(DepositDialogFragment.KEY_MIN_AMOUNT, MIN_DEPOSIT_AMOUNT);
            extras.putFloat(DepositDialogFragment.KEY_MAX_AMOUNT, MAX_DEPOSIT_AMOUNT);

            final DepositDialogFragment fragment = new DepositDialogFragment();

            fragment.setArguments(extras);
            fragment.setTargetFragment(this, Base.getClass16BitHashCode(DepositDialogFragment.class));
            fragment.show(getFragmentManager(), "withdraw_dialog");
        }
    }

    private void showPaymentOKDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_started)
                .setMessage(R.string.payment_waiting_for_finalization_info)
                .setPositiveButton(R.string._ok,
                        (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showPaymentErrorDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_cancelled)
                .setMessage(R.string.payment_cancelled_or_error_info)
                .setPositiveButton(R.string._ok,
                        (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void startPayment(final PaymentVendor vendorData) {

        // A null vendor or any vendor other than TPAY starts nothing.
        if (vendorData.vendor != null) {
            switch (vendorData.vendor) {
                case TPAY:
                    startPaymentTpay(vendorData);
                    break;
                default:
                    break;
            }
        }
    }

    private void startPaymentTpay(final PaymentVendor vendorData) {

        // return URLs are left out of the query string
        final List<String> exceptionList = Arrays.asList("pow_url", "pow_url_blad");

        final String str = Stream.of(vendorData.data.entrySet())
                .filter(o -> !(exceptionList.contains(o.getKey())))
                .flatMap(Function.Util.safe(new ThrowableFunction<Map.Entry<String, String>, Stream<String>, Throwable>() {
                    @Override
                    public Stream<String> apply(Map.Entry<String, String> o) throws Throwable {
                        return Stream.of(URLEncoder.encode(o.getKey(), "UTF-8") + "=" + URLEncoder.encode(o.getValue(), "UTF-8"));
                    }
                }))
                .collect(Collectors.joining("&"));

        // With an empty map the URL ends in a bare "?".
        final String url = vendorData.vendorUrl + "?" + str;

        Log.w(TAG, "Payment started url: " + url);

        mPaymentBuilder.setPaymentLink(url);

        final Intent intent = new Intent(getActivity(), TpayActivity.class);
        // The built payment travels under the same key used for saved state; TpayActivity's result
        // returns with REQUEST_CODE_TPAY.
        intent.putExtra(EXTRA_TPAY_PAYMENT, mPaymentBuilder.create());

        startActivityForResult(intent, REQUEST_CODE_TPAY);
    }

    /**
     * The button stays disabled until onValidationSucceeded's request finishes or
     * onValidationFailed runs, so a code cannot be sent twice at once.
     */
    private void applyPromoCode() {

        showProgressBar();

        mPromoBtn.setEnabled(false);

        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        if (!isAdded()) {
            return;
        }

        // The code is trimmed before sending, so surrounding spaces are not submitted.
        final String code = mPromoEdit.getText().toString().trim();

        // mWallet is non-null here because onClick calls applyPromoCode only when a wallet is
        // loaded.
        PaymentApi.applyCoupon(mWallet.token, code, new RestCallback<StringResponse>() {

            @Override
            public void failure(RestError error, RetrofitError retrofitError) {

                // Progress and button state are restored before the isAdded check, so they recover
                // even if the fragment was detached meanwhile.
                hideProgressBar();

                mPromoBtn.setEnabled(true);

                if (!isAdded()) {
                    return;
                }

                // Silent errors are still shown, as a snackbar with their message; others use
                // their own display.
                if (error.isSilent()) {
                    SnackbarFactory.with(mParentProvider).makeError(error.getMessage(), 0).show();
                } else {
                    error.show();
                }
            }

            @Override
            public void success(StringResponse stringResponse, Response response) {

                hideProgressBar();

                mPromoEdit.setText("");

                mPromoBtn.setEnabled(true);

                if (!isAdded()) {
                    return;
                }

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string._code_successfully_applied)
                        .setMessage(stringResponse.result)
                        .setPositiveButton(R.string._ok, (dialog, which) -> dialog.dismiss())
                        .setOnDismissListener(dialog -> {

                            mPromoEdit.clearFocus();

                            loadWallet(wallet -> {

                                initialize(false);

                                mAdapterEndless.reload(true);
                            });
                        })
                        .show();
            }
        });
    }

    @Override
    public void onValidationFailed(final List<ValidationError> errors) {

        hideProgressBar();
        mPromoBtn.setEnabled(true);

        // Only the first error's first failed rule is shown, for example the Pattern message for
        // "AB-12".
        final String msg = errors.get(0).getFailedRules().get(0).getMessage(getContext());

        SnackbarFactory.with(mParentProvider).makeError(msg, 0).show();
    }

    /**
     * Adapts the list adapter to a RecyclerView adapter; the second constructor argument is passed
     * as null.
     */
    static class TransactionsRecyclerConverter extends RecyclerViewAdapterConverter<Transaction, TransactionsAdapter.ViewHolder> {

        public TransactionsRecyclerConverter(UniversalAdapter<Transaction, TransactionsAdapter.ViewHolder> adapter) {
            super(adapter, null);
        }
    }

    /**
     * Draws each transaction as a timeline row with a date header, description, signed amount and
     * status.
     */
    static class TransactionsAdapter extends ListBasedAdapter<Transaction, TransactionsAdapter.ViewHolder> {

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.date_container)
            LinearLayout dateContainer;
            @BindView(R.id.weekday)
            TextView weekday;
            @BindView(R.id.day)
            TextView day;
            @BindView(R.id.date)
            TextView date;
            @BindView(R.id.description)
            TextView description;
            @BindView(R.id.amount)
            TextView amount;
            @BindView(R.id.status)
            TextView status;

            @BindView(R.id.line_top)
            View lineTop;
            @BindView(R.id.line_bottom)
            View lineBottom;
            @BindView(R.id.dot_blue)
            View dot;
            @BindView(R.id.dot_blue_first)
            View dotFirst;

            public ViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
            }
        }

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflateView(parent, R.layout.payment_list__item));
        }

        @Override
        protected void onBindViewHolder(final ViewHolder holder, final Transaction item, final int position) {

            // the date header is shown only for the first transaction of a day
            final boolean showDate = position == 0
                    || !get(position - 1).date.format(DateUtils.Format.SQL_DATE).equals(item.date.format(DateUtils.Format.SQL_DATE));

            // The last row ends the timeline: no bottom line, and the first-dot view replaces the
            // regular dot.
            final boolean lastOne = position == size() - 1;

            if (showDate) {

                holder.weekday.setText(DateUtils.format("EEEE", item.date));
                holder.day.setText(DateUtils.format("dd", item.date));
                holder.date.setText(DateUtils.format("MM.yyyy", item.date));

                holder.dateContainer.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, not GONE, keeps the date column's width, so rows without a header
                // stay aligned with those that have one.
                holder.dateContainer.setVisibility(View.INVISIBLE);
            }

            if (lastOne) {

                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottom.setVisibility(View.GONE);
                holder.dot.setVisibility(View.GONE);
                holder.dotFirst.setVisibility(View.VISIBLE);

            } else {

                holder.lineTop.setVisibility(View.VISIBLE);
                holder.lineBottom.setVisibility(View.VISIBLE);
                holder.dot.setVisibility(View.VISIBLE);
                holder.dotFirst.setVisibility(View.GONE);
            }

            holder.description.setText(item.description);
            holder.amount.setText(item.amount.toString());
            // The status text comes from the string resource chosen by the status value.
            holder.status.setText(holder.getContext().getString(item.status.getLabelResId()));

            // Negative amounts are red, and zero or positive amounts are green.
            final int color = item.amount.value < 0
                    ? R.color.text_red
                    : R.color.text_green;

            holder.amount.setTextColor(holder.getContext().getResources().getColor(color));
        }
    }

    /**
     * An inner class, so it can reach mWallet, mAdapter and mSwipeRefresh of the fragment.
     */
    class TransactionsRecyclerEndlessAdapter extends BaseRecyclerEndlessAdapter {

        public TransactionsRecyclerEndlessAdapter(RecyclerView.Adapter adapter, boolean autoLoad) {
            super(adapter, autoLoad);
        }

        @Override
        protected void cacheInBackground(final BaseRecyclerEndlessAdapter adapter, final int offset, int limit) throws Exception {

            // Needs mWallet to be loaded; the token selects which wallet's transactions are
            // fetched, offset rows in, up to limit.
            PaymentApi.getTransactions(mWallet.token, offset, limit, new RestCallback<PaymentApi.TransactionsResponse>() {

                @Override
                public void failure(RestError error, RetrofitError retrofitError) {

                    // A failure stops the spinner and shows the error without calling onDataReady.
                    mSwipeRefresh.setRefreshing(false);

                    error.show();
                }

                @Override
                public void success(PaymentApi.TransactionsResponse resp, Response response) {

                    if (!isAdded()) {
                        return;
                    }

                    // Offset 0 marks a fresh load, as after reload(true), so old rows are dropped;
                    // a later page with offset above 0 is appended.
                    if (offset == 0) {
                        mAdapter.clear();
                    }

                    mAdapter.addAll(resp.transactions);
                    // The server's total row count is passed to onDataReady along with this page's
                    // rows.
                    adapter.onDataReady(resp.foundRows);

                    mSwipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Callback run by loadWallet after a successful fetch, receiving the wallet just cached in
     * mWallet.
     */
    public interface OnWalletLoaded {

        void onWalletLoaded(final Wallet w);
    }
}
