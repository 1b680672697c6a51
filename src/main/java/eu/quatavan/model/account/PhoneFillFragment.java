/*
 * Collects a phone number in an international phone input, validates it, and reports its country
 * code and national number. A submit click shows a loader and runs the validator, and both
 * validation callbacks hide it again. The number counts as verified when its national digits equal
 * the digits of the number read from the SIM. The result goes to the host when it implements
 * OnPhoneListener; otherwise it is set as the activity's result and the activity finishes.
 * Arguments may pre-fill the input with a country code and a number.
 */
package eu.quatavan.model.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.rule.PhoneRequired;
import eu.quatavan.lib.rule.PhoneUnique;
import eu.quatavan.lib.rule.PhoneValid;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.widget.IntlPhoneInput;
import eu.quatavan.widget.OtoButton;

import java.util.List;

public class PhoneFillFragment extends BaseFragment implements View.OnClickListener, Validator.ValidationListener {

    /**
     * These keys serve both for the optional pre-fill arguments and for the extras of the result
     * Intent.
     */
    public static final String KEY_PRE_PHONE = PhoneFillFragment.class.getCanonicalName() + ".KEY_PRE_PHONE";
    public static final String KEY_PHONE = PhoneFillFragment.class.getCanonicalName() + ".KEY_PHONE";
    public static final String KEY_VERIFIED = PhoneFillFragment.class.getCanonicalName() + ".KEY_VERIFIED";

    private Validator mValidator;
    /**
     * SIM number read when the view is created; only its second element is compared, after
     * stripping non-digits.
     */
    private Pair<String, String> mSimPhone;
    private OnPhoneListener mListener;
    private Unbinder mUnbinder;

    @BindView(R.id.get_phone_title) TextView mTitle;
    /**
     * Rules run in sequence: required, then well-formed, then unique.
     */
    @BindView(R.id.get_phone_full_phone) @Order(1) @PhoneRequired(sequence = 1) @PhoneValid(sequence = 2) @PhoneUnique(sequence = 3) IntlPhoneInput mFullPhone;
    @BindView(R.id.loader) FrameLayout mLoader;
    @BindView(R.id.get_phone_submit) OtoButton mBtnSubmit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing OnPhoneListener gets direct callbacks; otherwise mListener
        // stays null and the result travels through setResult.
        if( context instanceof OnPhoneListener ) {
            mListener = (OnPhoneListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_fill__fragment, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the view fields once the view is gone; resetting to null stops a later
        // call from unbinding twice, which would throw.
        if( mUnbinder != null ) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnSubmit.setOnClickListener(this);
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        // May be null or have an empty second element, and then no number is ever marked verified.
        mSimPhone = new OtoConnection(getActivity()).getPhoneFromSim();
        Bundle args = getArguments();
        // Both keys must be present; pre "44" and phone "7700900123" give "+447700900123".
        if( args != null && args.containsKey(KEY_PRE_PHONE) && args.containsKey(KEY_PHONE) ) {
            mFullPhone.setNumber("+" + args.getString(KEY_PRE_PHONE, "") + args.getString(KEY_PHONE, ""));
        }

    }

    @Override
    public void onClick(View view) {
        // validate(true) runs the rules asynchronously; the loader and disabled button stay until
        // a callback below restores them.
        mLoader.setVisibility(View.VISIBLE);
        mBtnSubmit.setEnabled(false);
        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {
        mLoader.setVisibility(View.GONE);
        mBtnSubmit.setEnabled(true);
        Phonenumber.PhoneNumber fullPhone = mFullPhone.getPhoneNumber();
        // Both parts come from the parsed number as digits only: +44 7700 900123 gives pre "44"
        // and phone "7700900123".
        String pre = String.valueOf(fullPhone.getCountryCode());
        String phone = String.valueOf(fullPhone.getNationalNumber());

        Log.d("PhoneFillFragment", "onValidationSucceeded: pre=" + pre + ", phone=" + phone);

        // A SIM value "770-090-0123" strips to "7700900123" and matches phone "7700900123", so
        // verified is true; any other digit string gives false.
        boolean verified = mSimPhone != null && !TextUtils.isEmpty(mSimPhone.second) && phone.equalsIgnoreCase(mSimPhone.second.replaceAll("[^0-9]", ""));
        if( mListener != null ) {
            mListener.onPhoneFilled(pre, phone, verified);
        } else {
            Intent data = new Intent();
            data.putExtra(KEY_PRE_PHONE, pre);
            data.putExtra(KEY_PHONE, phone);
            data.putExtra(KEY_VERIFIED, verified);
            NotificationsManager.getInstance().setExpired();
            // finish follows setResult so the caller receives the number as soon as this screen
            // closes.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> list) {
        mLoader.setVisibility(View.GONE);
        mBtnSubmit.setEnabled(true);
        // The button is already re-enabled above, so the user can correct the number and submit
        // again.
        ValidationUtils.showErrorsOnePerField(list);
    }

    public interface OnPhoneListener {
        void onPhoneFilled(String pre, String phone, boolean verified);
    }
}
