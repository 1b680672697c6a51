package eu.quatavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.help.HelpExternFragment;

/**
 * Support pages in HelpExternFragment: the page in Base.KEY_URL, or the support home page.
 */
public class HelpActivity extends BaseActionBarActivity {

    /**
     * Opens the support page whose address is the string resource urlRes.
     */
    public static void startUrl(Context context, @StringRes int urlRes) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(Base.KEY_URL, context.getString(urlRes));
        Base.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new HelpExternFragment();
            Base.setArgsFromActivity(this, fragment);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected int getAccessRestrictions() {
        // Help is also offered before login (side menu, location dialogs).
        return ACTIVE_SESSION | APP_BOOTED | APP_STATUS;
    }

    @Override
    protected int getContentLayoutResId() {
        // No layout; the fragment brings its own toolbar.
        return 0;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);

        if (!(fragment instanceof BaseFragment.OnBackPressedFragment)
                || !((BaseFragment.OnBackPressedFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
