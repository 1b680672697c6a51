/*
 * Edits the user's department and position within a carnet group and saves only the fields the
 * user changed. The fields are filled from the stored user, and each then gets a ChangesWatcher
 * whose shared set drives everything after. Back press asks to save while the set is non-empty,
 * save validates only the changed fields, and a successful validation sends only those fields to
 * the profile API. Once the server accepts, the set is cleared, the session cache is flushed and
 * the screen closes.
 */
package eu.quatavan.model.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileCarnetFragment extends BaseToolbarFragment implements View.OnClickListener,
        BaseFragment.OnBackPressedFragment, Validator.ValidationListener {

    private static final String TAG = "eu.quatavan.model.profile.ProfileCarnetFragment";

    @BindView(R.id.profile_user_carnet_department)
    @Order(1)
    @MinLength(value = 2, sequence = 1)
    @MaxLength(value = 64, sequence = 2)
    @Pattern(regex = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]*$", sequence = 3)
    EditText mCarnetDepartment;

    /**
     * Same rules as the department field, validated second.
     */
    @BindView(R.id.profile_user_carnet_position)
    @Order(2)
    @MinLength(value = 2, sequence = 1)
    @MaxLength(value = 64, sequence = 2)
    @Pattern(regex = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]*$", sequence = 3)
    EditText mCarnetPosition;

    @BindView(R.id.profile_info_message)
    TextView mInfoMessage;
    @BindView(R.id.profile_user_carnet_title)
    TextView mCarnetTitle;
    @BindView(R.id.profile_user_btn_save)
    OtoButton mBtnSave;

    /**
     * Read once when the fragment is built; the constructor rejects a null user.
     */
    private OtoPreferences.User mUser = OtoPreferences.getInstance().getUser();

    private Validator mValidator;

    public ProfileCarnetFragment() {

        Validate.notNull(mUser, "null user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.profile_carnet__fragment,
                container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mBtnSave.setOnClickListener(this);
        mBtnSave.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without a carnet context the title and both fields are hidden, and the info text keeps
        // its layout value.
        mCarnetTitle.setVisibility((mUser.carnetContext != null) ? View.VISIBLE : View.GONE);
        mCarnetDepartment.setVisibility((mUser.carnetContext != null) ? View.VISIBLE : View.GONE);
        mCarnetPosition.setVisibility((mUser.carnetContext != null) ? View.VISIBLE : View.GONE);

        if (mUser.carnetContext != null) {
            // The string resources hold [group] and [name] placeholders, each replaced with the
            // context's name.
            mInfoMessage.setText(getString(R.string.profile_carnet_info).
                    replace("[group]", mUser.carnetContext.name));
            mCarnetTitle.setText(getString(R.string.profile_user_carnet_title).
                    replace("[name]", mUser.carnetContext.name));
            if (mUser.carnetPosition != null) {
                mCarnetDepartment.setText(mUser.carnetPosition.department);
                mCarnetPosition.setText(mUser.carnetPosition.position);
            }
        }

        // Watchers are attached only after the stored values are set, so filling the fields does
        // not count as a user change.
        mCarnetDepartment.addTextChangedListener(new ChangesWatcher(mCarnetDepartment));
        mCarnetPosition.addTextChangedListener(new ChangesWatcher(mCarnetPosition));
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.profile_user_btn_save) {
            save();
        }
    }

    /**
     * Consumes the back press by returning true while changes are pending, and shows a dialog
     * instead. Choosing no clears the set and calls the activity's onBackPressed again; with the
     * set now empty, a further call here returns false.
     */
    @Override
    public boolean onBackPressed() {

        // check if unsaved changes
        if (ChangesWatcher.hasChanged()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.profile_unsaved_changes)
                    .setMessage(R.string.profile_save_now)
                    .setPositiveButton(R.string._yes, (dialog, which) -> {

                        // yes trigger validation/save
                        save();
                    })
                    .setNegativeButton(R.string._no, (dialog, which) -> {

                        // no force back
                        ChangesWatcher.clear();
                        getActivity().onBackPressed();
                    });
            builder.show();

            return true;
        }

        return false;
    }

    /**
     * With nothing changed, save just leaves the screen. Otherwise a new Validator is built on
     * every call and rules are stripped from fields whose ids ChangesWatcher has not recorded. An
     * untouched department is therefore not checked when only the position changed.
     */
    private void save() {

        if (!ChangesWatcher.hasChanged()) {
            getActivity().onBackPressed();
            return;
        }

        mValidator = new Validator(this);
        mValidator.setValidationListener(this);

        // revalidate only changed fields
        int [] fieldIds = {R.id.profile_user_carnet_department, R.id.profile_user_carnet_position};
        // Without a view the removal is skipped and both fields are validated.
        if (getView() != null) {
            for (int id : fieldIds) {
                if (!ChangesWatcher.isChanged(id)) {
                    mValidator.removeRules(getView().findViewById(id));
                }
            }
        }

        mValidator.validate(true);
    }

    @Override
    public void onValidationSucceeded() {

        final ProfileApi.Builder.UpdateProfile task = new ProfileApi.Builder.UpdateProfile();

        // only set changed
        Integer [] changes = ChangesWatcher.getChanged();
        // Only ids recorded by ChangesWatcher are sent; ids left in the shared set by other
        // screens match no case and are ignored.
        for (Integer id : changes) {
            switch (id) {
                case R.id.profile_user_carnet_department:
                    task.setDepartment(mCarnetDepartment.getText().toString());
                    break;

                case R.id.profile_user_carnet_position:
                    task.setPosition(mCarnetPosition.getText().toString());
                    break;
            }
        }

        // tell rest service to save profile data
        setProgressBarVisibility(View.VISIBLE);
        // Disabled during the request so a second tap cannot send it twice; both callbacks enable
        // it again.
        mBtnSave.setEnabled(false);

        task.execute(new RestCallback<BooleanResponse>() {

            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {

                setProgressBarVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                restError.show();
            }

            @Override
            public void success(BooleanResponse result, Response response) {

                setProgressBarVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                // Cleared before the flush, so hasChanged is already false when onBackPressed runs
                // in the flush callback.
                ChangesWatcher.clear();

                // flush cache
                if (ProfileCarnetFragment.this.isAdded()) {
                    OtoSession.getInstance().flush(success -> {

                        final InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard before leaving the screen.
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 2);
                        getActivity().onBackPressed();

                        // notify back new data available (server data has changed!)
                        NotificationsManager.getInstance().setExpired();
                    });
                }
            }
        });
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        ValidationUtils.showErrorsOnePerField(errors);
    }
}
