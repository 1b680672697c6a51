/*
 * Hosts ConversationFragment in the activity's content root and hands it the intent extras as
 * arguments; the activity sets no layout or menu items of its own.
 */
package eu.quatavan;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.conversation.ConversationFragment;

public class ConversationActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (savedInstanceState == null && !isFinishing()) {
			Fragment fragment = new ConversationFragment();
			try {
				fragment.setArguments(getIntent().getExtras());
			} catch (Exception ignored) {
			}
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getContentLayoutResId() {

		// no content
		return 0;
	}

	/**
	 * Returns true without inflating anything or calling super, so no items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no menu of its own
		return true;
	}
}
