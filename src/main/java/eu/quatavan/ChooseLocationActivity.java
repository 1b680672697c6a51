/*
 * Hosts ChooseLocationFragment as the whole screen and passes the launching intent's extras on as
 * its arguments; the activity returns 0 instead of a layout of its own.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.ChooseLocationFragment;

public class ChooseLocationActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Only on first creation: after recreation the fragment manager restores the fragment it
		// already holds, so adding again would stack a second copy.
		if (savedInstanceState == null && !isFinishing()) {
			Fragment fragment = new ChooseLocationFragment();
			try {
				fragment.setArguments(getIntent().getExtras());
			} catch (Exception ignored) {
			}
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	@Override
	protected int getAccessRestrictions() {

		return 7;
	}

	@Override
	protected int getContentLayoutResId() {

		// no content
		return 0;
	}
}
