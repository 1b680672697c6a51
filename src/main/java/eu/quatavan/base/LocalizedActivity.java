package eu.quatavan.base;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows the activity in the user's language (see CustomLocale) rather than the system one.
 */
public class LocalizedActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Only the resources are overridden; the base context, e.g. a ViewPump wrapper, stays in
        // place for inflation.
        Locale locale = CustomLocale.getLocale(newBase);
        if (locale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            applyOverrideConfiguration(configuration);
        }
    }
}
