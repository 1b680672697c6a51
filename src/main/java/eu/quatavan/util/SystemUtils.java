/*
 * Static helpers that ask Android system services about the app and device: whether the app's
 * process is running or in front, whether a service or the screen is on, whether location can be
 * used, the current process name and the signing certificate fingerprint. canGetLocation combines
 * hasLocationPermissions, checkLocationSettingsOn and a provider check. The fingerprint path goes
 * from package info to the first signature, parses it as an X.509 certificate, takes its SHA-1
 * digest and formats it with byte2HexFormatted. The only mutable shared state is the static
 * SoundPool used by playNotificationSound, which is swapped under the class lock.
 */
package eu.quatavan.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import eu.quatavan.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class SystemUtils
{
    /**
     * Coarse state of the app's own process. GONE covers both "no process found" and "process
     * found but its importance is not one getAppStatus maps".
     */
    public static enum AppStatus
    {
        GONE, FOREGROUND, BACKGROUND;

        public boolean isRunning()
        {
            return this == FOREGROUND || this == BACKGROUND;
        }

        public boolean isForeground()
        {
            return this == FOREGROUND;
        }
    }

    private static final String TAG = "SystemUtils";

    /**
     * Holds the pool from the latest playNotificationSound call so that the next call can release
     * it. It is read and written only inside synchronized (SystemUtils.class).
     */
    private static SoundPool sNotificationSoundPool;

    /**
     * Matches processes by name against the package name and returns at the first match whose
     * importance is mapped. A null process list, or no mapped match, gives GONE.
     */
    public static AppStatus getAppStatus(Context mContext)
    {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        if (null != procInfos)
        {
            final String packageName = mContext.getPackageName();

            // Processes of this package with an unlisted importance are skipped
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos)
            {
                if (processInfo.processName.equals(packageName))
                {
                    switch (processInfo.importance)
                    {
                        // These four levels all mean the process is alive but not the top
                        // foreground one, so they collapse to BACKGROUND.
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                            return AppStatus.BACKGROUND;

                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            return AppStatus.FOREGROUND;
                    }
                }
            }
        }

        return AppStatus.GONE;
    }

    /**
     * Compares the fully qualified class name of each running service with serviceClass.
     * Integer.MAX_VALUE asks for the whole list without truncation. The result is true at the
     * first match.
     */
    public static boolean isServiceRunning(Context mContext, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 20 and up the answer is true if any display is ON or UNKNOWN, so an uncertain state
     * counts as on; OFF and other states do not. Older versions ask PowerManager.
     */
    public static boolean isScreenOn(Context mContext)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays())
            {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN)
                {
                    return true;
                }
            }
        }
        else
        {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            if (powerManager.isScreenOn())
            {
                return true;
            }
        }
        return false;
    }

    public static void playNotificationSound(Context mContext)
    {
        // Each call gets a fresh pool that plays at most one stream on the ring stream. It is
        // built outside the lock; only the swap of the static reference is synchronized.
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        synchronized (SystemUtils.class)
        {
            // Only the most recent pool is kept; the previous one is released.
            if (sNotificationSoundPool != null)
            {
                sNotificationSoundPool.release();
            }
            sNotificationSoundPool = soundPool;
        }
        // Loading is asynchronous, so the sound is played from the load-complete callback. The
        // play arguments mean full left and right volume, priority 0, no loop and normal rate.
        final int soundId = soundPool.load(mContext, R.raw.notification_sound, 1);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool miSoundPool, int sampleId, int status)
            {
                miSoundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        });
    }

    /**
     * Starts from true, so on KitKat and later a missing LOCATION_MODE setting is treated as "on".
     * Any mode other than OFF counts as enabled.
     */
    public static boolean checkLocationSettingsOn(Context mContext)
    {
        int locationMode = 0;
        String locationProviders;

        boolean locationSettingOn = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationSettingOn = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            catch (Settings.SettingNotFoundException e)
            {
            }
        }
        else
        {
            // Before KitKat the setting is a list of allowed provider names; an empty list means
            // location is off.
            locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationSettingOn = !locationProviders.equals("");
        }

        return locationSettingOn;
    }

    public static boolean hasLocationPermissions(Context mContext)
    {
        // Both the fine and the coarse permission must be granted; if either is missing the result
        // is false.
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when permissions are granted, the location setting is on and at least one of the
     * GPS or network providers is enabled. The provider states are read before the permission
     * check runs.
     */
    public static boolean canGetLocation(Context mContext)
    {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return hasLocationPermissions(mContext) && checkLocationSettingsOn(mContext) && (isNetworkEnabled || isGPSEnabled);
    }

    /**
     * Finds the entry whose pid equals the calling process's pid and returns its name. Returns
     * null when the list is null or has no such entry.
     */
    public static String getProcessName(Context mContext)
    {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();

        if (null != procInfos)
        {
            for (ActivityManager.RunningAppProcessInfo info : procInfos)
            {
                if (info.pid == pid)
                {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Returns the SHA1 fingerprint of the app's first signing certificate
     */
    public static String getCertificateSHA1Fingerprint(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo(packageName, flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Signature[] cert = packageInfo.signatures;
        byte[] rawCert = cert[0].toByteArray();
        InputStream certStream = new ByteArrayInputStream(rawCert);

        CertificateFactory certificateFactory = null;
        try
        {
            // The factory parses the DER bytes of the signature into a certificate object.
            certificateFactory = CertificateFactory.getInstance("X509");
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        X509Certificate x509Cert = null;
        try
        {
            x509Cert = (X509Certificate) certificateFactory.generateCertificate(certStream);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }

        String sha1rint = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, despite the variable's name.
            byte[] publicKey = md.digest(x509Cert.getEncoded());
            sha1rint = byte2HexFormatted(publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e)
        {
            e.printStackTrace();
        }
        // A SHA-1 digest is 20 bytes, so the result is 59 characters: 40 hex digits and 19 colons.
        return sha1rint;
    }

    /**
     * Turns each byte into two uppercase hex digits and joins them with ':'. For example, byte 10
     * gives "a", which is padded to "0A". Byte -1 gives "ffffffff" through sign extension, and the
     * last two characters are kept, giving "FF".
     */
    private static String byte2HexFormatted(byte[] arr)
    {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++)
        {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1)
                h = "0" + h;
            if (l > 2)
                h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1))
                str.append(':');
        }
        return str.toString();
    }
}
