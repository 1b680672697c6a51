/*
 * Hosts the profile screens in the activity's content area, starting with ProfileHomeFragment. The
 * back key is handled in layers: first an open left sliding menu, then the current fragment, then
 * the fragment back stack, and finally the default behaviour.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.profile.ProfileHomeFragment;

public class ProfileActivity extends BaseActionBarActivity {

    /**
     * Tags for finding fragments by name. Only the home tag is used in this class.
     */
    public static final String TAG_FRAGMENT_HOME = "fragment_home";
    public static final String TAG_FRAGMENT_USER = "fragment_user";
    public static final String TAG_FRAGMENT_VEHICLE = "fragment_vehicle";

    @Override
    protected int getContentLayoutResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the home fragment is restored by the fragment manager, so it is only added
        // on a fresh start.
        if (savedInstanceState != null || isFinishing()) {
            return;
        }

        getSupportFragmentManager()
            .beginTransaction()
            .add(android.R.id.content, new ProfileHomeFragment(), TAG_FRAGMENT_HOME)
            .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment contentFragment = fragmentManager.findFragmentById(android.R.id.content);

        // Once the activity is finishing, the menu and fragment checks are skipped.
        if (isFinishing()) {
            super.onBackPressed();
            return;
        }

        SlidingMenuManager menuManager = SlidingMenuManager.getManager(this);
        // An open left menu takes priority, and pressing back closes it.
        if (menuManager.isLeft() && menuManager.getMenu().isMenuShowing()) {
            menuManager.getMenu().toggle();
        } else if (contentFragment != null &&
                contentFragment instanceof BaseFragment.OnBackPressedFragment &&
                ((BaseFragment.OnBackPressedFragment)contentFragment).onBackPressed()) {
            // Handled by the fragment
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            // The pop runs immediately, so the previous fragment is back before this method
            // returns.
            fragmentManager.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
}
