/*
 * For a logged-in session, shows a CommentExposeFragment filling the window's content area, with
 * this activity's intent extras as its arguments, and sets up the sliding menu. Without a login,
 * nothing runs beyond the base onCreate.
 */
package eu.quatavan;

import android.os.Bundle;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.MenuListFragment;
import eu.quatavan.model.rating.CommentExposeFragment;
import eu.quatavan.model.session.OtoSession;

public class CommentExposeActivity extends BaseActionBarActivity {
    private CommentExposeFragment mCommentsExposeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(OtoSession.getInstance().isLogged()) {
            if(savedInstanceState == null) {
                mCommentsExposeFragment = new CommentExposeFragment();
                try {
                    Bundle args = getIntent().getExtras();
                    mCommentsExposeFragment.setArguments(args);
                } catch (Exception e) {}
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, mCommentsExposeFragment).commit();
            } else {
                // After a recreate, the fragment manager has already restored the fragment, so it
                // is looked up rather than added a second time. Any exception from reapplying the
                // extras is swallowed, including one from a null lookup result.
                mCommentsExposeFragment = (CommentExposeFragment) getSupportFragmentManager()
                        .findFragmentById(android.R.id.content);
                try {
                    Bundle args = getIntent().getExtras();
                    mCommentsExposeFragment.setArguments(args);
                } catch (Exception e) {}
            }

            mSlidingMenuManager.attach(0).left(new MenuListFragment());
        }
    }
}
