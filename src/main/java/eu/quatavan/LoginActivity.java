package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.account.LoginExternFragment;
import eu.quatavan.model.account.LoginFragment;
import eu.quatavan.model.account.LoginModeFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.carnet.Carnet;

/**
 * Login screen. LoginModeFragment picks public mode or a carnet, then LoginFragment (or
 * LoginExternFragment for a carnet with external login) logs in. The redirect, email and
 * password extras this activity is started with are handed on to the login fragment.
 */
public class LoginActivity extends BaseActionBarActivity implements LoginModeFragment.OnLoginModeSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginModeFragment())
                    .commit();
        }
    }

    @Override
    protected int getAccessRestrictions() {
        // Everything but USER_LOGGED: this is where the user logs in.
        return ACTIVE_SESSION | APP_BOOTED | APP_STATUS;
    }

    @Override
    protected int getContentLayoutResId() {
        // No layout; fragments go to android.R.id.content, where LoginFragment also puts
        // RegisterFragment.
        return 0;
    }

    @Override
    public void onLoginModeSelected(OtoPreferences.LoginMode mode, Carnet carnet) {
        Fragment fragment = (carnet != null && carnet.loginMode == Carnet.LoginMode.EXTERNAL)
                ? new LoginExternFragment()
                : new LoginFragment();

        Base.setArgsFromActivity(this, fragment);
        // Null in public mode.
        fragment.getArguments().putSerializable(LoginFragment.KEY_CARNET, carnet);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                        R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                .replace(android.R.id.content, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        if (fragment instanceof BaseFragment.OnBackPressedFragment
                && ((BaseFragment.OnBackPressedFragment) fragment).onBackPressed()) {
            // Handled by the fragment
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
