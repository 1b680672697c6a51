package eu.quatavan.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.Key;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evtenex.android.common.libs.validator.sdk.Form;
import com.evtenex.android.common.libs.validator.sdk.validator.sdk.EmailValidator;
import com.evtenex.android.common.libs.validator.sdk.validator.sdk.NotEmptyValidator;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.api.provider.HttpMultipartPost;
import eu.quatavan.sdk.api.provider.OtoApiResponseException;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.api.url.BitmapUrl;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.api.url.UserUrl;
import eu.quatavan.sdk.model.SdkPhoneNumber;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.OtoInstrumentation;
import eu.quatavan.util.Validate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;

public class OtoRegisterDialogPages extends Fragment implements View.OnClickListener
{
    /**
     * Every camera capture writes to this same file name in DCIM/Otodojazd, so a new photo
     * overwrites the previous one.
     */
    public static final String CAMERA_IMAGE_FILENAME = "IMG_Otoprofile.jpg";
    /**
     * Request codes passed to the activity's startActivityForResult; handleActivityResult tells
     * the two sources apart by them, so they must stay distinct.
     */
    public static final int SELECT_IMAGE_REQUEST = 23568;
    public static final int CAMERA_IMAGE_REQUEST = 23569;

    /**
     * The caller must put the route texts into the fragment's arguments under these keys; page 1
     * reads them with getString, and a missing key yields null.
     */
    public static final String BUNDLE_ROUTE_FROM = OtoRegisterDialogPager.class.getCanonicalName() + ".BUNDLE_ROUTE_FROM";
    public static final String BUNDLE_ROUTE_TO = OtoRegisterDialogPager.class.getCanonicalName() + ".BUNDLE_ROUTE_TO";

    /**
     * Page numbers stored under "num" by newInstance; onCreateView switches on them, and any other
     * value leaves the view null so Validate.notNull fails.
     */
    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;

    private CheckBox mAcceptTerm;
    private EditText mName;
    private EditText mSurname;
    private EditText mEmail;
    private EditText mPhonePrefix;
    private EditText mPhone;
    private ImageView mProfilePicture;

    /**
     * Created only by setupValidators on page 2; page-1 instances never set it, which holds
     * because the apply button listener is also attached only on page 2.
     */
    private Form mForm;

    /**
     * Degrees from EXIF via exifToDegrees, where 0 means no turn; rotation calls pass this value
     * minus 360, so 90 becomes -270.
     */
    private int mBitmapOrientation = 0;
    /**
     * Path of the source image, from the gallery query or the camera output file; uploadUserPhoto
     * decodes the upload copy from it.
     */
    private String mBitmapOriginFilepath;
    /**
     * Upload copy, decoded at up to about 800 by 800 when a photo upload is requested; cleared
     * whenever a new picture is processed.
     */
    private Bitmap mBitmapOrigin;
    /**
     * Display copy, decoded at the ImageView's size, then cropped and circle-masked; restored from
     * the saved PNG bytes after recreation.
     */
    private Bitmap mBitmap;

    /**
     * Set when apply fails validation and stays set until resetValidationError is called.
     */
    private Boolean mHasValidationError = false;
    /**
     * True until the prefill on page 2 has run once; it is saved in state, so a recreated page
     * does not overwrite what the user has typed.
     */
    private Boolean mGetDataFromInstrumentation = true;

    /**
     * Callback shape taking the media string of an upload and the API exception, if any.
     */
    interface OnMediaUploadFinishedListener {
        void onMediaUploadFinished(String media, OtoApiResponseException exception);
    }

    /**
     * File id returned by a successful photo upload; once set, registerUser attaches it to the
     * user as the picture id before sending again.
     */
    private String mIdFile;

    /**
     * Create a new instance of OtoRegisterDialogPages.
     * @param maPage Page to show.
     */
    public static OtoRegisterDialogPages newInstance(int maPage) {
        // The page number goes into the arguments bundle, which the framework keeps when the
        // fragment is recreated.
        OtoRegisterDialogPages fragment = new OtoRegisterDialogPages();
        Bundle args = new Bundle();
        args.putInt("num", maPage);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;
        // Chooses the layout by the page number stored by newInstance.
        switch (getArguments().getInt("num")) {
            case PAGE_1: {
                v = inflater.inflate(R.layout.dialog__register_page_1, container, false);
                // config icon
                final IconDrawable iconicFontDrawable = new IconDrawable(getActivity(), Iconify.IconValue.fa_arrow_right).colorRes(R.color.backBar);
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.findViewById(R.id.inviteRouteArrow).setBackgroundDrawable(iconicFontDrawable);
                } else v.findViewById(R.id.inviteRouteArrow).setBackground(iconicFontDrawable);
                // config route
                ((TextView) v.findViewById(R.id.inviteRouteFrom)).setText(getArguments().getString(BUNDLE_ROUTE_FROM));
                ((TextView) v.findViewById(R.id.inviteRouteTo)).setText(getArguments().getString(BUNDLE_ROUTE_TO));
                // config animation
                ImageView iv = ((ImageView) v.findViewById(R.id.inviteAnimation));
                // The resource must be an AnimationDrawable, or the cast on the next line throws
                // ClassCastException; start then runs its frames.
                iv.setBackgroundResource(R.drawable.invite_animation);
                AnimationDrawable anim = (AnimationDrawable) iv.getBackground();
                anim.start();
                // configure bottom invite text
                ((TextView) v.findViewById(R.id.inviteTakePassengers)).setText(Html.fromHtml(getResources().getString(R.string.inviteTakePassengers)));
                // add event listener on the next page on click of the button
                final ViewPager vp = ((ViewPager) container);
                v.findViewById(R.id.inviteJoin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moves one page forward with a smooth scroll, from the intro to the form.
                        vp.setCurrentItem(vp.getCurrentItem()+1, true);
                    }
                });
            } break;
            case PAGE_2: {
                // Fields are bound first because the restore, prefill and validator steps below
                // all use them.
                v = inflater.inflate(R.layout.dialog__register_page_2, container, false);
                // get controls
                mName = (EditText) v.findViewById(R.id.editName);
                mSurname = (EditText) v.findViewById(R.id.editSurname);
                mEmail = (EditText) v.findViewById(R.id.editEmail);
                mPhone = (EditText) v.findViewById(R.id.editPhone);
                mPhonePrefix = (EditText) v.findViewById(R.id.editPrefix);
                mProfilePicture = ((ImageView)v.findViewById(R.id.ivProfilePicture));
                mAcceptTerm = ((CheckBox)v.findViewById(R.id.chkAcceptTerms));
                // restore instance data
                if (savedInstanceState != null) {
                    try {
                        // If no picture was saved, getByteArray returns null and reading its
                        // length throws, which is caught and logged, so the layout's image stays.
                        byte[] bitmapDTO = savedInstanceState.getByteArray("mProfilePictureDrawable");
                        mBitmap = BitmapFactory.decodeByteArray(bitmapDTO, 0, bitmapDTO.length);
                        mProfilePicture.setImageBitmap(mBitmap);
                    } catch (Exception ex) { Log.e("OtodojazdSDK", "Error with restore profile picture bitmap.", ex); }
                    try {
                        // Absent keys give 0 from getInt, which is View.VISIBLE, so the fields are
                        // shown when page 1 or an earlier state did not store them.
                        mPhone.setVisibility(savedInstanceState.getInt("mPhoneVisibility"));
                        mPhonePrefix.setVisibility(savedInstanceState.getInt("mPhonePrefixVisibility"));
                    } catch (Exception ex) { Log.e("OtodojazdSDK", "Error with restore phone and phone prefix fields visibility.", ex); }
                    // get
                    mBitmapOriginFilepath = savedInstanceState.getString("mBitmapOriginFilepath");
                    // Absent keys leave the path null and the orientation 0; the prefill flag is
                    // always written by onSaveInstanceState.
                    mBitmapOrientation = savedInstanceState.getInt("mBitmapOrientation");
                    mGetDataFromInstrumentation = savedInstanceState.getBoolean("mGetDataFromInstrumentation");
                }
                // listeners to controls
                v.findViewById(R.id.btnApply).setOnClickListener(this);
                v.findViewById(R.id.btnCancel).setOnClickListener(this);
                v.findViewById(R.id.btnPicCamera).setOnClickListener(this);
                v.findViewById(R.id.btnPicGallery).setOnClickListener(this);
                // remove picture camera button if has not any capable photo device
                if (!hasCamera()) v.findViewById(R.id.btnPicCamera).setVisibility(View.INVISIBLE);
                // configure dialog
                if (mGetDataFromInstrumentation) {
                    // get data from installed app
                    String data;
                    data = OtoInstrumentation.getEmailFromPreferences(getActivity());
                    if (data != null) mEmail.setText(data);
                    // get user phone number & prefix from instrumentation
                    SdkPhoneNumber phoneNumber = OtoInstrumentation.getPhoneFromPreferences(getActivity());
                    // Prefill runs when at least one of the country code and the number is
                    // present.
                    if (phoneNumber != null && (phoneNumber.getPhoneCountryCode() != null || phoneNumber.getPhoneNumber() != null)) {
                        // transform alpha-2 country code to phone prefix
                        Field f;
                        try {
                            if (phoneNumber.getPhoneCountryCode() != null) {
                                // Looks up by reflection a static int field named "p" plus the
                                // country code, for example "DE" gives "pDE", and uses its value
                                // as a string resource id; a missing field is logged and leaves
                                // the prefix empty.
                                f = R.phonePrefixes.class.getField("p".concat(phoneNumber.getPhoneCountryCode()));
                                this.mPhonePrefix.setText(getString(f.getInt(null)));
                            }
                        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
                            Log.e("OtodojazdSDK", "Error with determine phone number prefix.", ex);
                        }
                        // A null number sets empty text.
                        this.mPhone.setText(phoneNumber.getPhoneNumber());
                        // hide phone data
                        if (mPhonePrefix.length() > 0 && mPhone.length() > 0) {
                            mPhonePrefix.setVisibility(View.GONE);
                            mPhone.setVisibility(View.GONE);
                        }
                    }
                    // Cleared so later builds of this page, which restore the flag from state,
                    // skip the prefill.
                    mGetDataFromInstrumentation = false;
                }
                // join button text is HTML
                ((TextView) v.findViewById(R.id.otoJoin)).setText(Html.fromHtml(getResources().getString(R.string.otoJoin)));
                // configure validator
                setupValidators();
            } break;
            default: break;
        }
        // Fails for any page number other than the two handled above.
        Validate.notNull(v, "view");
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // get fields
        outState.putBoolean("mGetDataFromInstrumentation", mGetDataFromInstrumentation);
        // The phone fields are null on page-1 instances, so nothing is stored for them.
        if (mPhonePrefix != null && mPhone != null) {
            outState.putInt("mPhoneVisibility", mPhone.getVisibility());
            outState.putInt("mPhonePrefixVisibility", mPhonePrefix.getVisibility());
        }
        // Picture data is saved only once a source path exists, that is after an image was
        // processed or the camera was started.
        if (mProfilePicture != null && mBitmapOriginFilepath != null) {
            Bitmap bitmap = null;
            try {
                // The cast fails when the ImageView holds a drawable other than a BitmapDrawable;
                // the error is logged and the path and orientation are still saved.
                bitmap = ((BitmapDrawable)mProfilePicture.getDrawable()).getBitmap();
            } catch (Exception ex) { Log.e("OtodojazdSDK", "Error with getting profile picture bitmap.", ex); }
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect and the restored
                // bitmap matches the shown one.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // save bitmap
                outState.putByteArray("mProfilePictureDrawable", stream.toByteArray());
            }
            outState.putString("mBitmapOriginFilepath", mBitmapOriginFilepath);
            outState.putInt("mBitmapOrientation", mBitmapOrientation);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnApply) {
            // validate runs first, so field errors show even when the box is unchecked; both must
            // pass before registering.
            if (mForm.validate() && mAcceptTerm.isChecked()) {
                registerUser();
            } else {
                if (!mAcceptTerm.isChecked()) {
                    mAcceptTerm.setError(getResources().getString(R.string.validateTerm));
                }
                // Stays true until resetValidationError, whatever happens on later clicks.
                mHasValidationError = true;
            }
        } else if (v.getId() == R.id.btnCancel) {
            this.getDialog().dismiss();
        } else if (v.getId() == R.id.btnPicGallery) {
            // Started through the activity, so the result reaches the activity rather than this
            // fragment and must be passed on to handleActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(intent, SELECT_IMAGE_REQUEST);
        } else if (v.getId() == R.id.btnPicCamera) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // check that it's available
            if (!OtoInstrumentation.isExternalStorageWritable()) throw new SdkException("Extarnal storage is not writeable");
            // local directory
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Otodojazd");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()){
                // A failure to create the directory is only logged, and the capture intent is
                // still sent.
                if (!mediaStorageDir.mkdirs()){
                    Log.d("MyCameraApp", "failed to create directory");
                }
            }
            // filepath
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + CAMERA_IMAGE_FILENAME);
            // Stored before the camera runs, because the CAMERA_IMAGE_REQUEST branch reads this
            // path; it is also saved in state if the activity is recreated meanwhile.
            mBitmapOriginFilepath = Uri.fromFile(mediaFile).getPath();
            // set up custom output path for image capture
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
            getActivity().startActivityForResult(camera, CAMERA_IMAGE_REQUEST);
        }
    }

    public Boolean hasValidationError()
    {
        return mHasValidationError;
    }

    public void resetValidationError()
    {
        mHasValidationError = false;
    }

    /**
     * Get dialog fragment, where fragment is placed.
     * @return DialogFragment.
     */
    private DialogFragment getDialog() {
        DialogFragment dialog = (DialogFragment)getParentFragment();
        Validate.notNull(dialog, "dialog");
        return dialog;
    }

    /**
     * Set up new validators.
     */
    private void setupValidators()
    {
        final Context c = getActivity();

        this.mForm = new Form();
        // Written with its full name because the imported eu.quatavan.util.Validate has the same
        // simple name.
        com.evtenex.android.common.libs.validator.sdk.Validate field = new com.evtenex.android.common.libs.validator.sdk.Validate(this.mName);
        field.addValidator(new NotEmptyValidator(c, R.string.validateName));
        this.mForm.addValidates(field);

        field = new com.evtenex.android.common.libs.validator.sdk.Validate(this.mSurname);
        field.addValidator(new NotEmptyValidator(c, R.string.validateSurname));
        this.mForm.addValidates(field);

        field = new com.evtenex.android.common.libs.validator.sdk.Validate(this.mEmail);
        field.addValidator(new NotEmptyValidator(c, R.string.validateEmail));
        field.addValidator(new EmailValidator(c));
        this.mForm.addValidates(field);

        field = new com.evtenex.android.common.libs.validator.sdk.Validate(this.mPhone);
        field.addValidator(new NotEmptyValidator(c, R.string.validatePhone));
        this.mForm.addValidates(field);
    }

    /**
     * Register new user.
     */
    private void registerUser()
    {
            // reset errors and validate
            if (this.mForm.validate()) {
                // With no open session, or no user, a toast is shown and the dialog closes without
                // any request.
                final SdkSession session = SdkSession.getActiveSession();
                if (session == null || !session.isOpened()) {
                    Toast.makeText(getActivity(), "Session closed or not started", Toast.LENGTH_LONG).show();
                    this.getDialog().dismiss();
                    return;
                }
                final SdkUser user = session.getActiveUser();
                if (user == null)
                {
                    Toast.makeText(getActivity(), "Session user not found", Toast.LENGTH_LONG).show();
                    this.getDialog().dismiss();
                    return;
                }
                // copy data into DTO
                user.setName(this.mName.getText().toString());
                user.setSurname(this.mSurname.getText().toString());
                user.setEmail(this.mEmail.getText().toString());
                user.setPhonePrefix(this.mPhonePrefix.getText().toString());
                user.setPhone(this.mPhone.getText().toString());
                // user id file (when was uploaded)
                if (mIdFile != null) user.setPictureId(mIdFile);
                // get url
                OtoApiUrl url = UserUrl.forRegister(user, "user", this.mAcceptTerm.isChecked() ? 1 : 0, mBitmap != null, getActivity());
                // task for new API call
                OtoApiTask.factory(UserRegisterResponse.class, new OtoApiTask.OnApiResponseExListener<UserRegisterResponse>() {
                    // Outcomes are tested in a fixed order: success, authentication required,
                    // photo upload request, phone change request, then any other answer shows the
                    // server errors; a null result shows a toast.
                    @Override
                    public void onApiResponse(UserRegisterResponse result) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                // registered
                                user.load();
                                OtoRegisterDialogPages.this.getDialog().dismiss();
                            } else if (result.isAuthenticationRequired()) {
                                OtoRegisterDialogPages.this.getDialog().dismiss();
                                // The dialog is closed first, then the session starts
                                // authentication with the email typed in the form.
                                session.authenticationRequest(OtoRegisterDialogPages.this.mEmail.getText().toString());
                            } else if (result.isPhotoUploadRequest()) {
                                // try upload picture
                                uploadUserPhoto(new OtoApiTask.OnApiResponseExListener<FileUploadResponse>() {
                                    // On success the file id is kept and registerUser runs again,
                                    // which now attaches the picture id; a failed upload only
                                    // shows its errors and nothing is retried.
                                    @Override
                                    public void onApiResponse(FileUploadResponse result) {
                                        if (result != null)
                                        {
                                            if (result.isSuccess())
                                            {
                                                mIdFile = result.idFile;
                                                registerUser();
                                            } else result.showErrors(getActivity());
                                        } else Toast.makeText(getActivity(), "API Error: Empty response", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else if (result.isChangeRequest()) {
                                // Kept in a final local so the nested callbacks can still use it
                                // after the register dialog is dismissed below.
                                final Context context = OtoRegisterDialogPages.this.getActivity();
                                // Ends the progress shown by the positive button once the phone
                                // change has been sent.
                                final SdkUser.OnChangeListener userChangeCallaback = new SdkUser.OnChangeListener() {
                                    @Override
                                    public void onChange(SdkUser obj) {
                                        DisplayHelper.hideProgressDialog();
                                    }
                                };
                                final SdkUser.OnLoadListener userLoadCallback = new SdkUser.OnLoadListener() {
                                    @Override
                                    public void onLoad(SdkUser user) {
                                        // Applies the typed phone only to a loaded, registered
                                        // user while the fields are still bound; any other case
                                        // just hides the progress and logs.
                                        if(user.isLoaded() && user.isRegistered() && mPhonePrefix != null && mPhone != null) {
                                            user.setPhonePrefix(mPhonePrefix.getText().toString());
                                            user.setPhone(mPhone.getText().toString());
                                            user.change(context, userChangeCallaback);
                                        } else {
                                            DisplayHelper.hideProgressDialog();
                                            Log.e("OtodojazdSDK", "Error with getting user data.");
                                        }
                                        // The listener detaches itself so it acts for this one
                                        // load only.
                                        user.removeOnLoadListener(this);
                                    }
                                };
                                // Yes: shows progress and reloads the user, and the load callback
                                // then pushes the new phone.
                                DialogInterface.OnClickListener dialogPositiveButton = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        DisplayHelper.showProgressDialog(context);
                                        user.load(userLoadCallback);
                                    }
                                };
                                // No: reloads the user only to hide the progress, activates the
                                // user right after starting the load, and cancels the alert.
                                DialogInterface.OnClickListener dialogNegativeButton = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        DisplayHelper.showProgressDialog(context);
                                        user.load(new SdkUser.OnLoadListener() {
                                            @Override
                                            public void onLoad(SdkUser user) {
                                                DisplayHelper.hideProgressDialog();
                                            }
                                        });
                                        user.activate();
                                        dialog.cancel();
                                    }
                                };
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                // The format string gets the prefix and the number as its two
                                // arguments, and the result is parsed as HTML.
                                alertDialogBuilder.setMessage(Html.fromHtml(String.format(getString(R.string.replacePhoneNumber),
                                                mPhonePrefix.getText().toString(),
                                                mPhone.getText().toString())))
                                        .setTitle(R.string.replacePhoneNumberTitle)
                                        .setPositiveButton(R.string.yes, dialogPositiveButton)
                                        .setNegativeButton(R.string.no, dialogNegativeButton);
                                AlertDialog alert = alertDialogBuilder.create();
                                alert.show();
                                // The alert uses the activity context, so it stays on screen after
                                // the register dialog closes.
                                OtoRegisterDialogPages.this.getDialog().dismiss();
                            } else result.showErrors(getActivity());
                        } else Toast.makeText(getActivity(), "API Error: Empty response", Toast.LENGTH_LONG).show();
                    }
                }, getActivity()).showLoader(true).execute(url);
            } else Toast.makeText(getActivity(), "Form is not valid", Toast.LENGTH_LONG).show();
    }

    /**
     * Upload user photo on server.
     */
    private void uploadUserPhoto(OtoApiTask.OnApiResponseExListener<FileUploadResponse> listener)
    {
        // get bitmap
        try {
            // Decodes from the stored path; a null path or a read error is caught and logged, and
            // the check below then decides whether to go on.
            mBitmapOrigin = DisplayHelper.decodeSampledBitmapFromFile(mBitmapOriginFilepath, 800, 800);
            // Applies the same orientation minus 360 turn as the display copy, so both copies face
            // the same way.
            if (mBitmapOrientation != 0) mBitmapOrigin = DisplayHelper.bitmapRotate(mBitmapOrigin, mBitmapOrientation - 360);
        } catch (NullPointerException ex) { Log.e("OtodojazdSDK", "File path does not exists.", ex); }
        catch (Exception ex) { Log.e("OtodojazdSDK", "Error with getting picture from file path.", ex); }
        // test if picture is set up
        if (mBitmapOrigin == null) throw new NullPointerException("User profile picture is not set and will not be uploaded into server");
        // upload
        SdkSession session = SdkSession.getActiveSession();
        // Same session and user checks as registerUser, since the upload needs the active user.
        if (session == null || !session.isOpened()) {
            Toast.makeText(getActivity(), "Session closed or not started", Toast.LENGTH_LONG).show();
            this.getDialog().dismiss();
            return;
        }
        final SdkUser user = session.getActiveUser();
        if (user == null)
        {
            Toast.makeText(getActivity(), "Session user not found", Toast.LENGTH_LONG).show();
            this.getDialog().dismiss();
            return;
        }
        // Builds the upload address from the picture and the user.
        final BitmapUrl url = BitmapUrl.forUpload(mBitmapOrigin, user);
        // build thumbnail
        url.getPictureUrl(200, 200);
        // Sends the picture as a multipart POST and hands the parsed FileUploadResponse to the
        // caller's listener.
        HttpMultipartPost.factory(FileUploadResponse.class, listener, getActivity())
                .execute(url);
    }

    public static class UserRegisterResponse extends BaseApiResponse implements Serializable {

        private static final long serialVersionUID = -516309639378072960L;

        @Key
        public int idUser;
    }

    /**
     * idFile is what the upload callback stores in mIdFile and later sends as the user's picture
     * id.
     */
    public static class FileUploadResponse extends BaseApiResponse implements Serializable {

        private static final long serialVersionUID = 8681730640542619224L;

        @Key
        public String url;
        @Key
        public String idFile;

    }

    /**
     * Handle external activity result. For example take picture with camera or use photo from gallery
     * @param activity Activity as context.
     * @param requestCode Activity request code.
     * @param resultCode Activity result code.
     * @param data Data.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // test if result is for this dialog
        if (activity.equals(this.getActivity()) && resultCode == Activity.RESULT_OK) {
            // test request code
            switch (requestCode) {
                // The switch runs only for this fragment's own activity and RESULT_OK, so a
                // cancelled pick leaves the current picture and path unchanged.
                case SELECT_IMAGE_REQUEST:
                    // from external gallery
                    Uri selectedImage = data.getData();
                    // Asks the content resolver for the DATA column to get a file path; a provider
                    // that returns no cursor or no such column leaves the path null.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // get the cursor
                    Cursor cursor = this.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String filePath = null;
                    if (cursor != null) {
                        // get data
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // move to first row
                        if (cursor.moveToFirst() && columnIndex >= 0) filePath = cursor.getString(columnIndex);
                        // The cursor is closed in every branch once it has been opened.
                        cursor.close();
                    }
                    // without a readable path the current picture is kept
                    if (filePath == null) return;
                    // load and orient picture
                    _processExternalImage(filePath);
                    break;
                // Uses the path stored when the camera was started, because the image was written
                // to that file; a path lost before the result throws.
                case CAMERA_IMAGE_REQUEST:
                    // from camera
                    if (mBitmapOriginFilepath == null) throw new NullPointerException("Profile picture file path is not set.");
                    // process
                    _processExternalImage(mBitmapOriginFilepath);
                    break;
                default:
                    // Other request codes return before the processing step, so the picture is
                    // untouched.
                    return;
            }
            // progress photo
            if (mBitmap != null) {
                // mBitmap is null when decoding failed; otherwise the centre is cropped and masked
                // to a circle for display.
                mBitmap = DisplayHelper.getCirlceMaskedBitmap(DisplayHelper.cropCenter(mBitmap));
                mProfilePicture.setImageBitmap(mBitmap);
            }
        }
    }

    private void _processExternalImage(String filePath)
    {
        // Stores the new path and drops the old upload copy, so uploadUserPhoto decodes again from
        // this file.
        if (filePath == null) throw new NullPointerException("Path to file is not set.");
        // get bitmap
        mBitmapOriginFilepath = filePath;
        // Both bitmaps are replaced only when a new picture is processed.
        mBitmapOrigin = null;
        // Decoded to the ImageView's current width and height for display only.
        mBitmap = DisplayHelper.decodeSampledBitmapFromFile(filePath, mProfilePicture.getWidth(), mProfilePicture.getHeight());
        // get correct orientation.
        this.mBitmapOrientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag gives ORIENTATION_NORMAL.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            this.mBitmapOrientation = DisplayHelper.exifToDegrees(orientation);
        } catch(IOException ex) { ex.printStackTrace(); }
        // rotate if needed
        if (this.mBitmapOrientation != 0) mBitmap = DisplayHelper.bitmapRotate(mBitmap, this.mBitmapOrientation-360);
    }

    /**
     * Test that we can use camera on current device.
     * @return Camera is available on current device.
     */
    private boolean hasCamera(){
        // Needs an attached activity; FEATURE_CAMERA reports a camera facing away from the screen.
        Validate.notNull(getActivity(), "activity");
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
