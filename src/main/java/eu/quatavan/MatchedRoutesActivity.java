/*
 * Hosts a MatchedRoutesFragment in the window's content area with the intent extras as its
 * arguments, reusing the restored fragment after a recreate. It then sets up the sliding menu and
 * enables the action bar home button. Unlike the comment screens, it shows the fragment without
 * checking the login session.
 */
package eu.quatavan;

import android.os.Bundle;

import com.google.inject.Inject;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.MenuListFragment;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.monitor.MatchedRoutesFragment;

public class MatchedRoutesActivity extends BaseActionBarActivity {
    private MatchedRoutesFragment mMainFragment;
    /**
     * This field is marked for Guice-style injection, and onCreate dereferences it, so it must be
     * filled by then.
     */
    @Inject
    private SlidingMenuManager mSlidingMenuManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            mMainFragment = new MatchedRoutesFragment();
            try {
                Bundle args = getIntent().getExtras();
                mMainFragment.setArguments(args);
            } catch (Exception e) {}
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mMainFragment).commit();
        } else {
            mMainFragment = (MatchedRoutesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            try {
                Bundle args = getIntent().getExtras();
                mMainFragment.setArguments(args);
            } catch (Exception e) {}
        }

        mSlidingMenuManager.attach(0).left(new MenuListFragment());
        getSupportActionBar().setHomeButtonEnabled(true);
    }
}
