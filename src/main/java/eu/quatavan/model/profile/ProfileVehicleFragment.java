/*
 * Lets the signed-in user edit their vehicle's mark/model and color and replace its photo. Two
 * background tasks fetch suggestion lists for the text fields, and the fields are prefilled from
 * the stored user's vehicle before ChangesWatcher starts tracking edits. Saving validates only the
 * changed fields, sends just those through a ProfileApi update builder, then flushes the session
 * and leaves the screen. A photo change first requests camera and storage permissions, then opens
 * a picker dialog targeted at this fragment; its result arrives in onActivityResult, which
 * registers the new photo. Pressing back with unsaved changes asks whether to save first.
 */
package eu.quatavan.model.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.squareup.picasso.Callback;
import com.tbruyelle.rxpermissions.RxPermissions;

import eu.quatavan.R;
import eu.quatavan.base.ActivityTracker;
import eu.quatavan.base.Base;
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
import eu.quatavan.rest.model.common.Vehicle;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileVehicleFragment extends BaseToolbarFragment
        implements View.OnClickListener, BaseFragment.OnBackPressedFragment, Validator.ValidationListener {

    private static final String TAG = ProfileVehicleFragment.class.getName();
    /**
     * Read once at construction and checked with Validate.notNull, so the fragment is only built
     * for a signed-in user.
     */
    private final OtoPreferences.User mUser;
    /**
     * Null when the user has no vehicle; the fields then stay empty and no photo is loaded.
     */
    @Nullable
    private Vehicle mVehicle;
    /**
     * Built anew on every save tap, so rules removed for unchanged fields on one save start out
     * present again on the next.
     */
    private Validator mValidator;

    public ProfileVehicleFragment() {
        mUser =  OtoPreferences.getInstance().getUser();

        Validate.notNull(mUser, "null user");

        mVehicle = mUser.vehicle;
    }

    @BindView(R.id.profile_vehicle_photo)
    UrlImageView mPhoto;

    @BindView(R.id.profile_vehicle_photo_change_btn)
    FloatingActionButton mPhotoChangeBtn;

    @BindView(R.id.profile_vehicle_btn_save)
    OtoButton mBtnSave;

    /**
     * Rules run in sequence order: at least 2 characters, at most 64, then the pattern, which
     * needs a leading letter and at least one more letter, digit, space or one of _ . @ + -. For
     * example, "VW Golf" passes, while "9 Golf" fails the pattern.
     */
    @BindView(R.id.profile_vehicle_mark_model)
    @Pattern(regex = "^\\p{L}[\\p{L}0-9_.@+\\-\\s]+$", sequence = 3)
    @MinLength(sequence = 1, value = 2)
    @MaxLength(sequence = 2, value = 64)
    @Order(1)
    AppCompatAutoCompleteTextView mMarkModelAutocomplete;

    /**
     * Kept on the fragment instance, so a recreated view reuses it in onActivityCreated without
     * fetching again.
     */
    private List<String> mMarkModelList;

    /**
     * 2 to 32 characters of letters and spaces, starting with a letter: "Dark blue" passes,
     * "Blue2" fails.
     */
    @BindView(R.id.profile_vehicle_color)
    @Pattern(regex = "^\\p{L}[\\p{L} ]+$", sequence = 3)
    @MinLength(sequence = 1, value = 2)
    @MaxLength(sequence = 2, value = 32)
    @Order(2)
    AppCompatAutoCompleteTextView mColorAutocomplete;

    private List<String> mColorsList;

    /**
     * An AsyncTask can execute only once, which is why onActivityCreated starts it only while its
     * status is PENDING.
     */
    AsyncTask<Void, Void, List<String>> mMarkModelTask = new AsyncTask<Void, Void, List<String>>() {
        @Override
        protected List<String> doInBackground(Void... voids) {
            try {
                // Flattens the mark-to-models map into one "mark model" string per model, e.g.
                // mark "Ford" with models Focus and Fiesta gives "Ford Focus" and "Ford Fiesta".
                return Stream.of(ProfileApi.vehicleMarkModelList().markModel)
                        .flatMap(entry -> Stream
                                .of(entry.getValue())
                                .map(model -> entry.getKey() + " " + model))
                        .collect(Collectors.toList());
            } catch (RetrofitError retrofitError) {
                // Null tells onPostExecute the request failed, so it shows a toast instead of
                // suggestions.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> values) {
            // The request may finish after the fragment is detached; then there is no context or
            // view to update.
            if (!isAdded()) return;
            if (values != null) {
                mMarkModelList = values;
                setSuggestions(mMarkModelAutocomplete, values);
            } else {
                Toast.makeText(getContext(), "Error getting vehicle mark model list",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    AsyncTask<Void, Void, List<String>> mColorsTask = new AsyncTask<Void, Void, List<String>>() {
        @Override
        protected List<String> doInBackground(Void... voids) {
            try {
                return ProfileApi.colorsList().colors;
            } catch (RetrofitError retrofitError) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> values) {
            if (!isAdded()) return;
            if (values != null) {
                mColorsList = values;
                setSuggestions(mColorAutocomplete, values);
            } else {
                Toast.makeText(getContext(), "Error getting color list",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The field suggests the values from its second typed letter on.
     */
    private void setSuggestions(AppCompatAutoCompleteTextView field, List<String> values) {
        field.setThreshold(2);
        field.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, values));
    }

    /**
     * Kept so activity results can be passed on to the open picker dialog.
     */
    private PhotoPickerDialogFragment mPhotoDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_vehicle__fragment, container, false);
        // Fills the @BindView fields from the inflated view; they are used from onViewCreated
        // onward.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhoto.setRounded(false);
        mPhoto.setOnClickListener(this);

        mBtnSave.setOnClickListener(this);

        IconDrawable cameraIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_camera)
                .colorRes(R.color.white)
                .actionBarSize();
        mPhotoChangeBtn.setImageDrawable(cameraIcon);
        mPhotoChangeBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A cached list is reapplied to the new view. Otherwise the task starts only if it has
        // never run, so a task that is running or has finished is not started again.
        if (mMarkModelList == null) {
            if (mMarkModelTask.getStatus() == AsyncTask.Status.PENDING) {
                mMarkModelTask.execute();
            }
        } else {
            setSuggestions(mMarkModelAutocomplete, mMarkModelList);
        }

        if (mColorsList == null) {
            if (mColorsTask.getStatus() == AsyncTask.Status.PENDING) {
                mColorsTask.execute();
            }
        } else {
            setSuggestions(mColorAutocomplete, mColorsList);
        }

        if (mVehicle != null) {
            mPhoto.load(mVehicle.pictureUrl != null ?
                            mUser.vehicle.pictureUrl :
                            getString(R.string.vehicle_no_photo_picture_url),
                    new Callback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onError() {}
                    });

            // Joins mark and model with one space, e.g. "Ford" and "Focus" give "Ford Focus"; with
            // no model it is just "Ford".
            StringBuilder markModelSb = new StringBuilder();
            markModelSb.append(!TextUtils.isEmpty(mVehicle.mark) ? mVehicle.mark : "");

            if (!TextUtils.isEmpty(mVehicle.model)) {
                markModelSb.append(' ');
                markModelSb.append(mVehicle.model);
            }
            mMarkModelAutocomplete.setText(markModelSb);

            mColorAutocomplete.setText(mVehicle.color);
        }

        // Watchers are added after the prefill above, so those setText calls are not recorded as
        // user changes.
        mMarkModelAutocomplete.addTextChangedListener(new ChangesWatcher(mMarkModelAutocomplete));
        mColorAutocomplete.addTextChangedListener(new ChangesWatcher(mColorAutocomplete));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", intent=" + data);

        // Computed the same way as the request code passed to setTargetFragment in
        // showPhotoPickerDialog, so the picker's result is recognised here.
        final int defaultRequestCode = Base.getClass16BitHashCode(PhotoPickerDialogFragment.class);

        if (requestCode == defaultRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the uploaded file id under KEY_FILE_ID, and that id is
                // registered as the vehicle photo.
                registerVehiclePhoto(data.getStringExtra(PhotoPickerDialogFragment.KEY_FILE_ID));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Every result, including the picker's own, is also passed to the dialog.
        if (mPhotoDialog != null) {
            mPhotoDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.profile_vehicle_btn_save: {
                // With nothing changed, saving simply leaves the screen through the activity's
                // back handling.
                if (!ChangesWatcher.hasChanged()) {
                    getActivity().onBackPressed();

                } else {
                    mValidator = new Validator(this);
                    mValidator.setValidationListener(this);

                    // Only validate fields the user actually changed
                    for (int id : new int[] {
                            R.id.profile_vehicle_mark_model,
                            R.id.profile_vehicle_color
                    }) {
                        // For example, if only the color was edited, the mark/model field loses
                        // its rules and keeps its loaded value unchecked.
                        if ((getView() != null) && !ChangesWatcher.isChanged(id)) {
                            mValidator.removeRules(getView().findViewById(id));
                        }
                    }

                    // Calls back onValidationSucceeded, which sends the changes, or
                    // onValidationFailed.
                    mValidator.validate();
                }
                break;
            }
            case R.id.profile_vehicle_photo:
            case R.id.profile_vehicle_photo_change_btn: {
                // requestEach emits one result per permission. Collecting them into a
                // name-to-granted map lets the picker receive both flags together once all results
                // are in.
                final Map<String, Boolean> map = new HashMap<>();
                RxPermissions.getInstance(getActivity())
                        .requestEach(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .collect(
                                () -> map,
                                (m, p) -> m.put(p.name, p.granted))
                        .subscribe(m -> showPhotoPickerDialog(
                                m.get(Manifest.permission.CAMERA),
                                m.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)));
                break;
            }
        }
    }

    private void showPhotoPickerDialog(final boolean cameraGranted, final boolean mediaGranted) {
        // Runs the body only when ActivityTracker reports the activity as RESUMED.
        ActivityTracker.getInstance().wait(getActivity(), ActivityTracker.State.RESUMED, () -> {
            // With both permissions denied, the user gets an explanation; if either is granted,
            // the picker is offered with the granted sources.
            if (!cameraGranted && !mediaGranted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.cannot_take_photo_without_permission);
                builder.setMessage(R.string.provide_access_to_camera_or_media);
                builder.show();
            } else {
                mPhotoDialog = PhotoPickerDialogFragment.newInstance(
                        cameraGranted,
                        mediaGranted,
                        (mUser.vehicle != null && mUser.vehicle.pictureUrl != null) ?
                            mUser.vehicle.pictureUrl :
                            getString(R.string.vehicle_no_photo_picture_url),
                        PhotoPickerDialogFragment.PhotoMode.CAR);
                // The target and request code route the picker's result back to this fragment's
                // onActivityResult.
                mPhotoDialog.setTargetFragment(this, Base.getClass16BitHashCode(PhotoPickerDialogFragment.class));
                mPhotoDialog.show(getFragmentManager(), "photo_picker_fragment");
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the dialog is open. "Yes" goes through the
        // save path, including validation. "No" clears the changes and presses back again, and
        // that second press passes through because hasChanged is then false.
        if (ChangesWatcher.hasChanged()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.profile_unsaved_changes)
                    .setMessage(R.string.profile_save_now)
                    .setPositiveButton(R.string._yes, (dialog, which) -> onClick(mBtnSave))
                    .setNegativeButton(R.string._no, (dialog, which) -> {
                        ChangesWatcher.clear();
                        getActivity().onBackPressed();
                    });
            builder.show();
            return true;
        }
        return false;
    }

    private void sendChanges() {
        ProfileApi.Builder.UpdateVehicle builder = new ProfileApi.Builder.UpdateVehicle();
        // Only fields recorded as changed are put into the request; unchanged values are not sent.
        for (int fieldId : ChangesWatcher.getChanged()) {

            switch (fieldId) {

                case R.id.profile_vehicle_mark_model:
                    builder.setMarkModel(mMarkModelAutocomplete.getText().toString());
                    break;

                case R.id.profile_vehicle_color:
                    builder.setColor(mColorAutocomplete.getText().toString());
                    break;
            }
        }
        // The save button stays disabled while the request runs, and both callbacks re-enable it
        // and hide the progress bar.
        setProgressBarVisibility(View.VISIBLE);
        mBtnSave.setEnabled(false);
        builder.execute(new RestCallback<BooleanResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                setProgressBarVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                restError.show();
            }

            @Override
            public void success(BooleanResponse result, Response response) {
                setProgressBarVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                // Cleared before leaving, so the back press below does not bring up the
                // unsaved-changes dialog.
                ChangesWatcher.clear();
                if (isAdded()) {
                    // The keyboard is hidden and the screen closed only after the session flush
                    // completes.
                    OtoSession.getInstance().flush( session -> {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(
                                getActivity().getWindow().getDecorView().getWindowToken(), 2);
                        getActivity().onBackPressed();
                    });
                }
            }
        });
    }

    /**
     * On success, shows the URL the server returns for the photo, flushes the session without
     * waiting, and marks notifications expired; on failure, shows the REST error.
     */
    private void registerVehiclePhoto(String fileId) {
        ProfileApi.registerVehiclePhoto(fileId, new RestCallback<ProfileApi.RegisterPhotoResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ProfileApi.RegisterPhotoResponse registerPhotoResponse, Response response) {
                mPhoto.load(registerPhotoResponse.url);
                OtoSession.getInstance().flush(null);
                NotificationsManager.getInstance().setExpired();
            }
        });
    }

    @Override
    public void onValidationSucceeded() {
        sendChanges();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Shows at most one error per field, even when several of that field's rules fail.
        ValidationUtils.showErrorsOnePerField(errors);
    }
}
