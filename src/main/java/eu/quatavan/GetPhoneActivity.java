/*
 * Asks for a two-character prefix and a phone number and checks both through a Form of per-field
 * validators. On a valid submit it returns both as digit-only strings in the result intent, under
 * KEY_PRE_PHONE and KEY_PHONE. While validation fails, nothing is returned and the screen stays
 * open.
 */
package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evtenex.android.common.libs.validator.Form;
import com.evtenex.android.common.libs.validator.Validate;
import com.evtenex.android.common.libs.validator.validator.MaxLengthValidator;
import com.evtenex.android.common.libs.validator.validator.MinLengthValidator;
import com.evtenex.android.common.libs.validator.validator.NotEmptyValidator;

import eu.quatavan.util.DisplayHelper;

public class GetPhoneActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each key is the class's canonical name plus a suffix, e.g.
     * eu.quatavan.GetPhoneActivity.KEY_PHONE; callers read the result extras with these constants.
     */
    public static final String KEY_PRE_PHONE = GetPhoneActivity.class.getCanonicalName() + ".KEY_PRE_PHONE";
    public static final String KEY_PHONE = GetPhoneActivity.class.getCanonicalName() + ".KEY_PHONE";

    private Form mForm;

    private EditText mPhone;

    private EditText mPrePhone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_phone__activity);

        mPrePhone = (EditText) findViewById(R.id.get_phone_pre_phone);
        mPhone = (EditText) findViewById(R.id.get_phone_phone);
        // The formatting watcher inserts separators as the user types, and the length validators
        // count them too. For example, a field showing 12 345 678 has 10 characters and passes the
        // minimum of 9, though it holds only 8 digits.
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        findViewById(R.id.get_phone_submit).setOnClickListener(this);

        mForm = new Form();
        Validate phoneField = new Validate(mPhone);
        phoneField.addValidator(new NotEmptyValidator(this));
        phoneField.addValidator(new MinLengthValidator(this, 9));

        Validate prePhoneField = new Validate(mPrePhone);
        prePhoneField.addValidator(new NotEmptyValidator(this));
        prePhoneField.addValidator(new MinLengthValidator(this, 2));
        // With both the minimum and the maximum set to 2, the prefix must be exactly two
        // characters long.
        prePhoneField.addValidator(new MaxLengthValidator(this, 2));

        mForm.addValidates(prePhoneField);
        mForm.addValidates(phoneField);

        TextView title = (TextView) findViewById(R.id.get_phone_title);
        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.fa_mobile_phone).colorRes(R.color.white).sizeDp(30);
        title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        title.setCompoundDrawablePadding(DisplayHelper.dip(5));

        IconDrawable iconPhone = new IconDrawable(this, Iconify.IconValue.fa_phone).colorRes(R.color.text_muted).sizeDp(25);
        mPhone.setCompoundDrawablesWithIntrinsicBounds(iconPhone, null, null, null);
        mPhone.setCompoundDrawablePadding(DisplayHelper.dip(5));

    }

    @Override
    public void onClick(View v) {
        if(mForm.validate()) {
            Intent data = new Intent();
            // Non-digits are stripped only at this point, so a prefix typed as +4 passes
            // validation but is returned as 4.
            data.putExtra(KEY_PRE_PHONE, mPrePhone.getText().toString().replaceAll("[^0-9]", ""));
            data.putExtra(KEY_PHONE, mPhone.getText().toString().replaceAll("[^0-9]", ""));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
