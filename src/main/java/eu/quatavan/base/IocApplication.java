package eu.quatavan.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.OtoIconsModule;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.TypiconsModule;
import com.mobsandgeeks.saripaar.Validator;

import eu.quatavan.R;
import eu.quatavan.lib.job.JobService;
import eu.quatavan.lib.rule.Alnum;
import eu.quatavan.lib.rule.EmailUnique;
import eu.quatavan.lib.rule.IbanValid;
import eu.quatavan.lib.rule.IntlPhoneInputDataAdapter;
import eu.quatavan.lib.rule.LoginUnique;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.lib.rule.PhoneRequired;
import eu.quatavan.lib.rule.PhoneUnique;
import eu.quatavan.lib.rule.PhoneValid;
import eu.quatavan.widget.IntlPhoneInput;

import io.github.inflationx.viewpump.ViewPump;

import com.google.firebase.FirebaseApp;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The application: sets up crash reporting, the activity tracker, the notification channel, icon
 * fonts, view inflation and the validation rules, and gives static access to itself.
 */
// Reports are kept silently; a crash is then handed on to the platform's own handler.
@ReportsCrashes(alsoReportToAndroidFramework = true)
public class IocApplication extends Application {

    private static final String TAG = IocApplication.class.getCanonicalName();
    private static final String NOTIFICATION_CHANNEL_ID = "channel";
    private static final String KEY_BREADCRUMB = "breadcrumb";

    private static IocApplication mInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private JobManager mJobManager;
    private String mCertificateHash;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Known once the context is attached, before the components the manifest declares are
        // made (AlarmReceiver reaches the session's preferences when it is made).
        mInstance = this;
        // ACRA must be set up before anything else can fail.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ActivityTracker.init(this);
        registerActivityLifecycleCallbacks(new ActivityInjector());
        FirebaseApp.initializeApp(this);
        CustomLocale.restore(this);
        createNotificationChannel();

        Iconify.with(new FontAwesomeModule())
                .with(new IoniconsModule())
                .with(new MaterialCommunityModule())
                .with(new EntypoModule())
                .with(new TypiconsModule())
                .with(new OtoIconsModule());

        ViewPump.init(ViewPump.builder().build());

        registerValidationRules();
    }

    public static IocApplication getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return mInstance;
    }

    /**
     * Adds a step to the crash reports of both reporters; the last step is sent with a report.
     */
    public static void trackBreadcrumb(String breadcrumb) {
        FirebaseCrashlytics.getInstance().setCustomKey(KEY_BREADCRUMB, breadcrumb);
        ACRA.getErrorReporter().putCustomData(KEY_BREADCRUMB, breadcrumb);
    }

    public static void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId, int duration) {
        showToast(mInstance.getString(resId), duration);
    }

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Callers may be on a worker thread, so the toast is always shown from the main looper.
     */
    private static void showToast(String text, int duration) {
        mInstance.mHandler.post(() -> Toast.makeText(mInstance, text, duration).show());
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-1 fingerprint of the certificate the app is signed with, as colon separated upper case
     * hex pairs ("AB:CD:..."). A package without a signing certificate gives "".
     */
    @SuppressWarnings("deprecation")
    public String getCertificateSHA1FingerprintHash() {
        if (mCertificateHash == null) {
            StringBuilder hash = new StringBuilder();
            try {
                Signature[] signatures = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                if (signatures != null && signatures.length > 0) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    for (byte b : digest.digest(signatures[0].toByteArray())) {
                        if (hash.length() > 0) {
                            hash.append(':');
                        }
                        hash.append(String.format("%02X", b));
                    }
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                Log.e(TAG, "getCertificateSHA1FingerprintHash", e);
            }
            mCertificateHash = hash.toString();
        }
        return mCertificateHash;
    }

    /**
     * The one job queue of the app; the framework job scheduler wakes it through JobService.
     */
    public synchronized JobManager getJobManager() {
        if (mJobManager == null) {
            Configuration configuration = new Configuration.Builder(this)
                    .scheduler(FrameworkJobSchedulerService.createSchedulerFor(this, JobService.class), true)
                    .build();
            mJobManager = new JobManager(configuration);
        }
        return mJobManager;
    }

    /**
     * Every notification of the app is posted to this one channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Saripaar only runs rules whose annotations are registered. The phone rules read an
     * IntlPhoneInput, whose number the adapter gives.
     */
    private void registerValidationRules() {
        Validator.registerAnnotation(Alnum.class);
        Validator.registerAnnotation(EmailUnique.class);
        Validator.registerAnnotation(IbanValid.class);
        Validator.registerAnnotation(LoginUnique.class);
        Validator.registerAnnotation(MaxLength.class);
        Validator.registerAnnotation(MinLength.class);
        Validator.registerAnnotation(NotEmpty.class);
        Validator.registerAnnotation(Pattern.class);

        IntlPhoneInputDataAdapter phoneAdapter = new IntlPhoneInputDataAdapter();
        Validator.registerAnnotation(PhoneRequired.class, IntlPhoneInput.class, phoneAdapter);
        Validator.registerAnnotation(PhoneValid.class, IntlPhoneInput.class, phoneAdapter);
        Validator.registerAnnotation(PhoneUnique.class, IntlPhoneInput.class, phoneAdapter);
    }
}
