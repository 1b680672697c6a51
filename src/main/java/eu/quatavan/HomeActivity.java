package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.home.HomeFragment;

/**
 * Start screen with the side menu. HomeFragment and HomeEmptyFragment replace each other in
 * R.id.content.
 */
public class HomeActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            Fragment home = new HomeFragment();
            Base.setArgsFromActivity(this, home);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, home)
                    .commit();
        }
    }

    @Override
    protected boolean setDisplayHomeAsMenuEnabled() {
        return true;
    }
}
