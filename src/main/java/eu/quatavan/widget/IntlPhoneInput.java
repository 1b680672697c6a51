/*
 * Combines a country spinner and a phone number field and keeps them in sync through
 * libphonenumber. `init` inflates the layout, fills the spinner from `CountriesFetcher`, attaches
 * a formatting text watcher, then picks a default country from the SIM number or the network.
 * Typing a number whose region can be resolved moves the spinner. Choosing a spinner item swaps in
 * a watcher for that country and refreshes the example-number hint. The selected country serves as
 * the default region for every parse, and the getters report the number in E.164 form and whether
 * it is valid.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import eu.quatavan.R;
import eu.quatavan.util.ViewHelper;

import java.util.Locale;

import net.rimoto.intlphoneinput.CountriesFetcher;
import net.rimoto.intlphoneinput.Country;

public class IntlPhoneInput extends RelativeLayout {

    /**
     * This is captured once at class load, so later locale changes do not affect it.
     */
    private static final String DEFAULT_COUNTRY = Locale.getDefault().getCountry();

    private EditText mPhoneEdit;
    private Spinner mCountrySpinner;
    /**
     * The adapter is filled from this same list, so `indexOfIso` results are also valid spinner
     * positions.
     */
    private CountriesFetcher.CountryList mCountries;
    private Country mSelectedCountry;
    private CountrySpinnerAdapter mCountrySpinnerAdapter;
    private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
    private PhoneNumberWatcher mPhoneNumberWatcher;
    private IntlPhoneInputListener mIntlPhoneInputListener;

    /**
     * The formatting watcher's country is fixed when it is constructed, so each selection builds a
     * new watcher. The old watcher is removed first so that only one watcher reformats the text.
     */
    private AdapterView.OnItemSelectedListener mCountrySpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSelectedCountry = mCountrySpinnerAdapter.getItem(position);
            mPhoneEdit.removeTextChangedListener(mPhoneNumberWatcher);
            mPhoneNumberWatcher = new PhoneNumberWatcher(mSelectedCountry.getIso());
            mPhoneEdit.addTextChangedListener(mPhoneNumberWatcher);
            setHint();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public IntlPhoneInput(Context context) {
        super(context);
        init();
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout is inflated even in edit mode so previews render. Everything else is skipped
        // there, which leaves the child fields null in a preview.
        inflate(getContext(), R.layout.intl_phone_input, this);
        if (!isInEditMode()) {
            mCountrySpinner = (Spinner) findViewById(R.id.intl_phone_edit__country);
            mCountrySpinnerAdapter = new CountrySpinnerAdapter(getContext());
            mCountrySpinner.setAdapter(mCountrySpinnerAdapter);
            mCountries = CountriesFetcher.getCountries(getContext());
            mCountrySpinnerAdapter.addAll(mCountries);
            // The listener is attached only after the adapter holds the countries.
            mCountrySpinner.setOnItemSelectedListener(mCountrySpinnerListener);

            // phone number listener to detect typing of countryCode
            mPhoneNumberWatcher = new PhoneNumberWatcher(DEFAULT_COUNTRY);
            mPhoneEdit = (EditText) findViewById(R.id.intl_phone_edit__phone);
            mPhoneEdit.addTextChangedListener(mPhoneNumberWatcher);

            // select default country
            setDefault();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm =
          (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneEdit.getWindowToken(), 0);
    }

    /**
     * Reading the SIM number can throw `SecurityException` without the needed permission. In that
     * case the selection falls back to the locale's country.
     */
    public void setDefault() {
        try {
            TelephonyManager telMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // try to get number from SIM card
            String phoneNumber = telMgr.getLine1Number();
            // The network country is the default region, and a SIM number that parses takes
            // precedence over it.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                // The network region is selected first so that a SIM number in national form
                // parses against it. `setNumber` may then move the spinner to the number's own
                // region.
                setEmptyDefault(telMgr.getNetworkCountryIso());
                setNumber(phoneNumber);
            }
            // try to get country by mobile network
            else {
                setEmptyDefault(telMgr.getNetworkCountryIso());
            }
        } catch (SecurityException e) {
            setEmptyDefault();
        }
    }

    /**
     * A null or empty ISO becomes `DEFAULT_COUNTRY`, and an ISO absent from the list leaves the
     * selection unchanged. `mSelectedCountry` is assigned directly, not only through the spinner
     * callback, so that `setNumber`, called right after in `setDefault`, already parses against
     * this region.
     */
    public void setEmptyDefault(String countryIso) {
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = DEFAULT_COUNTRY;
        }
        int defaultCountryIndex = mCountries.indexOfIso(countryIso);
        if (defaultCountryIndex != -1) {
            mSelectedCountry = mCountries.get(defaultCountryIndex);
            mCountrySpinner.setSelection(defaultCountryIndex);
        }
    }

    private void setEmptyDefault() {
        setEmptyDefault(null);
    }

    /**
     * The hint is the library's example mobile number for the selected region, in national format.
     * If the library has no example, the previous hint stays.
     */
    private void setHint() {
        if (mPhoneEdit != null) {
            if (mSelectedCountry != null && mSelectedCountry.getIso() != null) {
                Phonenumber.PhoneNumber phoneNumber = mPhoneUtil.getExampleNumberForType(mSelectedCountry.getIso(),
                        PhoneNumberUtil.PhoneNumberType.MOBILE);
                if (phoneNumber != null) {
                    mPhoneEdit.setHint(mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                }
            }
        }
    }

    /**
     * Parsing uses the selected region, so national numbers resolve against it, while a number
     * starting with + and a country code resolves to that code's own region. On a parse failure,
     * both the field and the spinner are left untouched.
     */
    public void setNumber(String fullPhoneNumber) {
        try {
            String defaultCountry = mSelectedCountry != null ? mSelectedCountry.getIso() : null;
            Phonenumber.PhoneNumber phoneNumber = mPhoneUtil.parse(fullPhoneNumber, defaultCountry);
            int defaultCountryIndex = mCountries.indexOfIso(mPhoneUtil.getRegionCodeForNumber(phoneNumber));
            // A region that is not in the country list leaves the spinner as it is, but the text
            // is still set below.
            if (defaultCountryIndex != -1) {
                mCountrySpinner.setSelection(defaultCountryIndex);
            }
            // Setting the text fires the watcher's `onTextChanged`, which may reselect the country
            // and notify about validity.
            mPhoneEdit.setText(mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException ignored) {

        }
    }

    /**
     * Returns + followed by the country code and national digits with no separators, or null when
     * the current text cannot be parsed.
     */
    public String getNumber() {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber();
        if (phoneNumber == null) {
            return null;
        }
        return mPhoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getText() {
        return getNumber();
    }

    /**
     * The current text is parsed against the selected region, and any parse failure is reported as
     * null rather than thrown.
     */
    public Phonenumber.PhoneNumber getPhoneNumber() {
        try {
            String country = mSelectedCountry != null ? mSelectedCountry.getIso() : null;
            return mPhoneUtil.parse(mPhoneEdit.getText().toString(), country);
        } catch (NumberParseException ignored) {
            return null;
        }
    }

    public Country getSelectedCountry() {
        return mSelectedCountry;
    }

    /**
     * This is true only if parsing succeeds and the library considers the number valid, which is
     * stricter than merely parsing.
     */
    public boolean isValid() {
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumber();
        return phoneNumber != null && mPhoneUtil.isValidNumber(phoneNumber);
    }

    /**
     * The watcher calls this listener only when validity flips, not on every keystroke.
     */
    public void setOnValidityChange(IntlPhoneInputListener intlPhoneInputListener) {
        mIntlPhoneInputListener = intlPhoneInputListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPhoneEdit.setEnabled(enabled);
        mCountrySpinner.setEnabled(enabled);
    }

    public EditText getEditText() {
        return mPhoneEdit;
    }

    /**
     * This replaces any previous editor action listener. Returning false leaves the action
     * unconsumed, so the field's default handling of Done still runs after the listener.
     */
    public void setOnKeyboardDone(final IntlPhoneInputListener listener) {
        mPhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.done(IntlPhoneInput.this, isValid());
                }
                return false;
            }
        });
    }

    /**
     * Adapter for the country dropdown.
     */
    private class CountrySpinnerAdapter extends ArrayAdapter<Country> {

        private LayoutInflater mLayoutInflater;

        public CountrySpinnerAdapter(Context context) {
            // The resource id is 0 because both the collapsed view and the dropdown rows are built
            // in the overrides below.
            super(context, 0);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its looked-up child views in the tag, so only new rows are
            // inflated and searched.
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_country, parent, false);
                holder = new ViewHolder();
                holder.mImageView = (ImageView) convertView.findViewById(R.id.intl_phone_edit__country__item_image);
                holder.mNameView = (TextView) convertView.findViewById(R.id.intl_phone_edit__country__item_name);
                holder.mDialCode = (TextView) convertView.findViewById(R.id.intl_phone_edit__country__item_dialcode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Country country = getItem(position);
            holder.mImageView.setImageResource(getFlagResource(country));
            holder.mNameView.setText(country.getName());
            holder.mDialCode.setText(String.format("+%s", country.getDialCode()));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            if (convertView == null) {
                convertView = new ImageView(getContext());
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
                ViewHelper.setBackground(convertView, getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
            }
            ((ImageView) convertView).setImageResource(getFlagResource(country));
            return convertView;
        }

        /**
         * The flag is looked up by name at runtime, as "country_" plus the lowercase ISO code. A
         * drawable that does not exist yields id 0.
         */
        private int getFlagResource(Country country) {
            final String drawableName = "country_" + country.getIso().toLowerCase();
            return getContext().getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        }

        private class ViewHolder {
            public ImageView mImageView;
            public TextView mNameView;
            public TextView mDialCode;
        }

    }

    private class PhoneNumberWatcher extends PhoneNumberFormattingTextWatcher {

        /**
         * This starts false, so the first valid number triggers a notification, while text that is
         * invalid from the start does not.
         */
        private boolean lastValidity;

        public PhoneNumberWatcher() {
        }

        public PhoneNumberWatcher(String countryIso) {
            super(countryIso);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The superclass reformats the text as it is typed for the watcher's country.
            super.onTextChanged(s, start, before, count);

            // select country by number code
            try {
                String defaultCountry = mSelectedCountry != null ? mSelectedCountry.getIso() : null;
                // When the typed text resolves to a region in the list that differs from the
                // current one, the spinner moves. Its listener then replaces this watcher with one
                // for the new country.
                Phonenumber.PhoneNumber number = mPhoneUtil.parse(s.toString(), defaultCountry);
                String countryIso = mPhoneUtil.getRegionCodeForNumber(number);
                // choose provided countryIso when user appending a country code
                if (countryIso != null) {
                    int index = mCountries.indexOfIso(countryIso);
                    if (index != -1 && index != mCountrySpinner.getSelectedItemPosition()) {
                        mCountrySpinner.setSelection(index);
                    }
                }
            } catch (NumberParseException ignored) {

            }

            // notify about validity
            if (mIntlPhoneInputListener != null) {
                // The listener fires only on a change between valid and invalid. `lastValidity` is
                // updated afterwards so that the next keystroke compares against this result.
                boolean valid = isValid();
                if (valid != lastValidity) {
                    mIntlPhoneInputListener.done(IntlPhoneInput.this, valid);
                }
                lastValidity = valid;
            }
        }
    }

    public interface IntlPhoneInputListener {
        void done(View view, boolean isValid);
    }
}
