/*
 * Shows a user's details with the layout's toolbar as the action bar. The details fragment is
 * declared in the layout and found by id, and clicks on the send-message button go to that
 * fragment.
 */
package eu.quatavan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.user.UserDetailsFragment;

public class UserDetailsActivity extends BaseActionBarActivity {
    private UserDetailsFragment mDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_details__activity);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // fragment
        mDetailsFragment = (UserDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_user_details);

        // button
        final View send = findViewById(R.id.user_details_btn_send_message);
        // The fragment itself is the click listener, so the send-message action is handled there.
        send.setOnClickListener( mDetailsFragment );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this activity puts nothing in the options
        // menu.
        return true;
    }

}
