package eu.quatavan.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Keeps the user's language across starts and applies it to the app: the default locale (dates,
 * numbers, the API's Accept-Language) and the application's resources. Activities take it on in
 * LocalizedActivity.
 */
public final class CustomLocale {

    private static final String PREFERENCES_NAME = CustomLocale.class.getCanonicalName();
    private static final String KEY_LOCALE = PREFERENCES_NAME + ".KEY_LOCALE";

    private CustomLocale() {
    }

    /**
     * Stores and applies the user's locale, given as "pl", "pl_PL" or "pl-PL". A user without a
     * locale keeps the current one.
     */
    public static void setLocale(Context context, String locale) {
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        getPreferences(context).edit().putString(KEY_LOCALE, locale).apply();
        restore(context);
    }

    /**
     * The stored locale, or null when the user's language was never set.
     */
    static Locale getLocale(Context context) {
        String locale = getPreferences(context).getString(KEY_LOCALE, null);
        if (TextUtils.isEmpty(locale)) {
            return null;
        }
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * Applies the stored locale to the default locale and the application's resources.
     */
    @SuppressWarnings("deprecation")
    static void restore(Context context) {
        Locale locale = getLocale(context);
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
