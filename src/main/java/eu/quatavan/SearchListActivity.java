/*
 * Shows SearchListFragment in the window's content view, with the launch extras as its arguments.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.route.SearchListFragment;

public class SearchListActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and adding again would stack a duplicate. A failure setting the arguments is
        // ignored.
        if (savedInstanceState == null) {
            Fragment logic = new SearchListFragment();
            try {
                Bundle extras = getIntent().getExtras();
                logic.setArguments(extras);
            } catch (Exception e) { /* NOP */ }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, logic)
                    .commit();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        // Zero means no content layout; the fragment goes straight into android.R.id.content.
        return 0;
    }
}
