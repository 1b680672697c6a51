/*
 * Edits the signed-in user's profile: it fills a form from the stored user, tracks which fields
 * are touched, validates only those and sends only those in a profile update. Views are bound in
 * onCreateView, the save button is wired in onViewCreated, and onActivityCreated sets the values
 * before attaching the change watchers, so the initial fill is not counted as an edit. The static
 * ChangesWatcher state is shared by the save path, the back-press prompt and the spinner listener,
 * and it is cleared after a successful save or a declined prompt. Validation uses Saripaar's
 * Validator driven by the field annotations.
 */
package eu.quatavan.model.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.rule.EmailUnique;
import eu.quatavan.lib.rule.LoginUnique;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.lib.rule.PhoneRequired;
import eu.quatavan.lib.rule.PhoneUnique;
import eu.quatavan.lib.rule.PhoneValid;
import eu.quatavan.lib.rule.ValidationRules;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.IntlPhoneInput;
import eu.quatavan.widget.OtoButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileUserFragment extends BaseToolbarFragment implements AdapterView.OnItemSelectedListener,
    BaseFragment.OnBackPressedFragment, Validator.ValidationListener {

  private final static String TAG = ProfileUserFragment.class.getName();

  /**
   * Order ranks this field among the validated ones; it carries no rule annotations, so it never
   * fails validation.
   */
  @BindView(R.id.profile_user_about_me)
  @Order(4)
  EditText mAbout;

  @BindView(R.id.profile_user_bornyear)
  @Order(11)
  Spinner mBornYear;

  @BindView(R.id.profile_user_btn_save)
  OtoButton mBtnSave;

  @BindView(R.id.profile_user_displayName)
  @Order(10)
  Spinner mDisplayName;

  /**
   * Rules on this field are ranked by sequence: empty first, then length 6 to 64, then address
   * format, then uniqueness.
   */
  @BindView(R.id.profile_user_email)
  @Order(3)
  @NotEmpty(sequence = 1)
  @MinLength(sequence = 2, value = 6)
  @MaxLength(sequence = 3, value = 64)
  @Email(sequence = 4, messageResId = R.string.validator_email)
  @EmailUnique(sequence = 5)
  EditText mEmail;

  /**
   * The three phone rules sit on the composite input, so save() removes them from mFullPhone
   * itself, while changes are tracked on its inner edit text.
   */
  @BindView(R.id.profile_user_full_phone)
  @Order(5)
  @PhoneRequired(sequence = 1)
  @PhoneValid(sequence = 2)
  @PhoneUnique(sequence = 3)
  IntlPhoneInput mFullPhone;

  /**
   * Login has no NotEmpty rule. The pattern needs a letter or digit followed by at least one more
   * allowed character, so "a1" and "b.c@d" pass while "a" and "_ab" fail.
   */
  @BindView(R.id.profile_user_login)
  @Order(6)
  @MinLength(sequence = 2, value = 2)
  @MaxLength(sequence = 3, value = 64)
  @Pattern(sequence = 4, regex = "^[\\p{L}0-9][\\p{L}0-9_.@+\\-]+$")
  @LoginUnique(sequence = 5)
  EditText mLogin;

  /**
   * The pattern needs a letter at each end with only letters, spaces or hyphens between, so
   * "ab-cd" passes while "ab-" and any single letter fail.
   */
  @BindView(R.id.profile_user_name)
  @Order(1)
  @NotEmpty(sequence = 1)
  @MinLength(sequence = 2, value = 2)
  @MaxLength(sequence = 3, value = 64)
  @Pattern(sequence = 4, regex = "^\\p{L}[\\p{L} \\-]*\\p{L}$")
  EditText mName;

  @BindView(R.id.profile_user_surname)
  @Order(2)
  @NotEmpty(sequence = 1)
  @MinLength(sequence = 2, value = 2)
  @MaxLength(sequence = 3, value = 64)
  @Pattern(sequence = 4, regex = "^\\p{L}[\\p{L} \\-]*\\p{L}$")
  EditText mSurname;

  /**
   * This is read once when the fragment instance is created, so the form shows the stored user as
   * of that moment; the constructor requires it to be present.
   */
  private OtoPreferences.User mUser = OtoPreferences.getInstance().getUser();

  /**
   * Replaced with a new instance on each save.
   */
  private Validator mValidator;

  public ProfileUserFragment() {
    Validate.notNull(mUser, "null user");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.profile_user__fragment, container, false);
    // Binding must happen here because onViewCreated and onActivityCreated both use the bound
    // fields.
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mBtnSave.setOnClickListener(v -> save());
    // The button stays enabled even with no edits; save() then just navigates back.
    mBtnSave.setEnabled(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Each value is set before its ChangesWatcher is attached below, so filling the form is not
    // recorded as an edit; the name/surname watcher only rebuilds the display-name choices.
    mName.setText(mUser.name);
    mName.addTextChangedListener(new NameSurnameChangesWatcher());
    mSurname.setText(mUser.surname);
    mSurname.addTextChangedListener(new NameSurnameChangesWatcher());
    // The three display-name formats sit at positions 0 to 2, and the stored nameVisible value is
    // used directly as the spinner position.
    initSpinner(mDisplayName, new String[]{
        mUser.formatNameVisible(0),
        mUser.formatNameVisible(1),
        mUser.formatNameVisible(2),
    });
    mDisplayName.setSelection(mUser.nameVisible);
    // Position 0 is the placeholder; the following positions count down from BORN_YEAR_MIN.
    int range = Math.abs(ValidationRules.BORN_YEAR_MIN - ValidationRules.BORN_YEAR_MAX);
    // There is one slot per year plus the placeholder: with range 50, indices 1 to 50 hold the
    // years MIN down to MIN-49.
    String[] array = new String[range + 1];
    array[0] = getString(R.string.profile_user_age);
    for (int i = ValidationRules.BORN_YEAR_MIN; i > ValidationRules.BORN_YEAR_MIN - range; i--)
      array[ValidationRules.BORN_YEAR_MIN - i + 1] = String.valueOf(i);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.profile_spinner__item, array);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mBornYear.setAdapter(adapter);

    // A missing or non-positive year leaves the placeholder. Otherwise the year maps to MIN - year
    // + 1, clamped to 0..range, so with range 50 a year above MIN falls to the placeholder and a
    // year older than MIN-49 lands on the oldest listed year.
    if (mUser.yBorn != null && mUser.yBorn > 0)
      mBornYear.setSelection(
          Math.max(0, Math.min(range, ValidationRules.BORN_YEAR_MIN - mUser.yBorn + 1)));

    mAbout.setText(mUser.aboutMe);
    mEmail.setText(mUser.email);

    // The stored prefix and number are joined behind "+" into one international string.
    mFullPhone.setNumber("+" + mUser.prePhone + mUser.phone);
    // The watcher sits on the inner edit text, so a phone edit is recorded under that view's id,
    // which is why save() checks mFullPhone.getEditText().getId().
    mFullPhone.getEditText().addTextChangedListener(new ChangesWatcher(mFullPhone.getEditText()));
    mLogin.setText(mUser.login);

    mName.addTextChangedListener(new ChangesWatcher(mName));
    mSurname.addTextChangedListener(new ChangesWatcher(mSurname));
    mAbout.addTextChangedListener(new ChangesWatcher(mAbout));
    mEmail.addTextChangedListener(new ChangesWatcher(mEmail));
    mFullPhone.getEditText().addTextChangedListener(new ChangesWatcher(mFullPhone.getEditText()));
    mLogin.addTextChangedListener(new ChangesWatcher(mLogin));
    // Both spinners report through onItemSelected, which ignores each spinner's first callback.
    mDisplayName.setOnItemSelectedListener(this);
    mBornYear.setOnItemSelectedListener(this);
  }

  @Override
  public boolean onBackPressed() {
    // Returns true when the prompt is shown in place of leaving. Choosing No clears the recorded
    // changes first, so the repeated back press passes this check and returns false.
    if (ChangesWatcher.hasChanged()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.profile_unsaved_changes)
          .setMessage(R.string.profile_save_now)
          .setPositiveButton(R.string._yes, (dialog, which) -> save())
          .setNegativeButton(R.string._no, (dialog, which) -> {
            ChangesWatcher.clear();
            getActivity().onBackPressed();
          });
      builder.show();
      return true;
    }
    return false;
  }

  private void save() {
    // With nothing edited there is nothing to validate or send, so save simply leaves.
    if (!ChangesWatcher.hasChanged()) {
      getActivity().onBackPressed();
      return;
    }
    // A fresh Validator is built on each save because rules are removed from it below, and reusing
    // one would carry those removals into later saves.
    mValidator = new Validator(this);
    mValidator.setValidationListener(this);
    // Rules of each listed view are dropped when it was not edited, so an untouched field, such as
    // an email still holding the stored value, is not checked again for format or uniqueness.
    int[] ids = new int[] {
        R.id.profile_user_name,
        R.id.profile_user_surname,
        R.id.profile_user_email,
        R.id.profile_user_login,
        R.id.profile_user_bornyear,
    };

    // Without a view nothing can be looked up, and validation then runs with every rule in place.
    if (getView() != null) {
      for (int id : ids) {
        if (!ChangesWatcher.isChanged(id))
          mValidator.removeRules(getView().findViewById(id));
      }
      if (!ChangesWatcher.isChanged(mFullPhone.getEditText().getId()))
        mValidator.removeRules(mFullPhone);
    }
    // Passing true runs the rules asynchronously; the outcome arrives in onValidationSucceeded or
    // onValidationFailed.
    mValidator.validate(true);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Android calls onItemSelected once when a spinner first shows its initial selection. The tag
    // marks that first call per spinner, so only later selections count as edits.
    if (parent.getTag(R.id.tag_spinner_initailized) == null) {
      parent.setTag(R.id.tag_spinner_initailized, "YES");
      return;
    }
    // Each spinner records a change under its own id; other sources are ignored.
    switch (parent.getId()) {
      case R.id.profile_user_displayName:
        ChangesWatcher.notifyChange(parent.getId());
        break;
      case R.id.profile_user_bornyear:
        ChangesWatcher.notifyChange(parent.getId());
        break;
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
  private void initSpinner(Spinner $spinner, String[] $array) {
    // The fragment's own item layout is used for the closed spinner and the platform layout for
    // the dropdown.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.profile_spinner__item, $array);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    $spinner.setAdapter(adapter);
  }

  /**
   * Keeps the display-name choices in step with the typed name and surname; one instance is
   * attached to each field.
   */
  private class NameSurnameChangesWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Builds the same three formats as onActivityCreated, but from the trimmed current text
      // instead of the stored user.
      String[] vals = new String[]{
          AuthLogin.UserData.formatNameVisible(mName.getText().toString().trim(), mSurname.getText().toString().trim(), 0),
          AuthLogin.UserData.formatNameVisible(mName.getText().toString().trim(), mSurname.getText().toString().trim(), 1),
          AuthLogin.UserData.formatNameVisible(mName.getText().toString().trim(), mSurname.getText().toString().trim(), 2),
      };
      ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, vals);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // setAdapter resets the selection, so the previous position is read first and then restored;
      // each position keeps the same format index in both lists.
      int oldPos = mDisplayName.getSelectedItemPosition();
      mDisplayName.setAdapter(adapter);
      mDisplayName.setSelection(oldPos);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  }

  @Override
  public void onValidationSucceeded() {
    // Only ids recorded as changed add a value to the request, so untouched fields are not sent.
    ProfileApi.Builder.UpdateProfile profile = new ProfileApi.Builder.UpdateProfile();
    for (int id : ChangesWatcher.getChanged()) {
      switch (id) {
        case R.id.intl_phone_edit__phone:
          // Country code and national number are sent as separate decimal strings: for +33
          // 612345678 they are "33" and "612345678".
          Phonenumber.PhoneNumber phone = mFullPhone.getPhoneNumber();
          profile.setPhone(String.valueOf(phone.getCountryCode()),
              String.valueOf(phone.getNationalNumber()), false);
          break;
        case R.id.profile_user_about_me:
          profile.setAboutMe(mAbout.getText().toString());
          break;
        case R.id.profile_user_bornyear:
          // Inverse of the year-to-position mapping used when loading. If MIN were 2005, position
          // 3 would give 2003.
          // The placeholder at position 0 holds no year, so nothing is sent for it.
          if (mBornYear.getSelectedItemPosition() > 0)
            profile.setBornYear(ValidationRules.BORN_YEAR_MIN - mBornYear.getSelectedItemPosition() + 1);
          break;
        case R.id.profile_user_displayName:
          // The spinner position is sent as the display-name format index, 0 to 2.
          profile.setNameVisible(mDisplayName.getSelectedItemPosition());
          break;
        case R.id.profile_user_email:
          profile.setEmail(mEmail.getText().toString(), false);
          break;
        case R.id.profile_user_login:
          profile.setLogin(mLogin.getText().toString());
          break;
        case R.id.profile_user_name:
          profile.setName(mName.getText().toString());
          break;
        case R.id.profile_user_surname:
          profile.setSurname(mSurname.getText().toString());
          break;
      }
    }

    // The button stays disabled while the request is in flight, so a second tap cannot send the
    // update twice; both callbacks enable it again.
    setProgressBarVisibility(View.VISIBLE);
    mBtnSave.setEnabled(false);
    profile.execute(new RestCallback<BooleanResponse>() {
      @Override
      public void failure(RestError error, RetrofitError retrofitError) {
        setProgressBarVisibility(View.GONE);
        mBtnSave.setEnabled(true);
        error.show();
      }

      @Override
      public void success(BooleanResponse response, Response httpResponse) {
        setProgressBarVisibility(View.GONE);
        mBtnSave.setEnabled(true);
        // Clearing the changes means hasChanged() is false for any later back press or save.
        ChangesWatcher.clear();
        // The callback can arrive after the fragment has been detached, when getActivity() would
        // return null; isAdded guards the activity calls.
        if (isAdded()) {
          // The session flush completes before the keyboard is hidden and the screen is left.
          // Notifications are marked expired once the flush finishes, whether or not the fragment
          // is still attached.
          OtoSession.getInstance().flush(done -> {
            if (isAdded()) {
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
              getActivity().onBackPressed();
            }
            NotificationsManager.getInstance().setExpired();
          });
        }
      }
    });
  }

  @Override
  public void onValidationFailed(List<ValidationError> errors) {
    // Errors are shown one per field even when a field fails several rules.
    ValidationUtils.showErrorsOnePerField(errors);
  }
}
