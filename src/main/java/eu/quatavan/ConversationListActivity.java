/*
 * Shows two tabs, conversations and contacts, in a ViewPager linked to a TabLayout. The inner
 * adapter creates each page's fragment and records the live instance per position. That record
 * lets the messages menu action reach the first page and scroll its list back to the top.
 */
package eu.quatavan;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.conversation.ContactListFragment;
import eu.quatavan.model.conversation.ConversationListFragment;

/**
 * Shows the conversation list and the contact list in tabs
 */
public class ConversationListActivity extends BaseActionBarActivity {

	@BindView(R.id.pager)
	ViewPager mPager;
	@BindView(R.id.tabs)
	TabLayout mTabs;

	private PagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Binding and pager setup are skipped when the activity is already finishing after
		// super.onCreate.
		if (!isFinishing()) {

			ButterKnife.bind(this);
			mAdapter = new PagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mAdapter);
			mTabs.setupWithViewPager(mPager);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_messages) {
			// scroll to top
			mPager.setCurrentItem(0);
			// getView() is null while the fragment has no view yet; in that case only the page
			// switch happens.
			ViewGroup fragmentView = (ViewGroup) mAdapter.getRegisteredFragment(0).getView();
			if (fragmentView != null) {

				ListView list = (ListView) fragmentView.findViewById(android.R.id.list);
				list.smoothScrollToPosition(0);
			}
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected int getContentLayoutResId() {

		return R.layout.conversation_list__activity;
	}

	/**
	 * A non-static inner class, so getPageTitle can call the activity's getString.
	 */
	class PagerAdapter extends FragmentPagerAdapter {

		private static final int NUM_PAGES = 2;
		SparseArray<Fragment> registeredFragments = new SparseArray<>();

		PagerAdapter(FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			switch (position) {
			case 0:
				return new ConversationListFragment();
			case 1:
				return new ContactListFragment();
			}
			// Unreachable while getCount() returns 2, since the pager only asks for positions 0
			// and 1.
			throw new RuntimeException("That cannot happen");
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The superclass may return a fragment the manager already holds instead of calling
			// getItem, so recording here keeps the map pointing at the fragment actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Drops the entry so getRegisteredFragment returns null for a page that is gone.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		Fragment getRegisteredFragment(int position) {

			return registeredFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			switch (position) {
			case 0:
				return getString(R.string.conversations_tab_messages);
			case 1:
				return getString(R.string.conversations_tab_contacts);
			}
			return null;
		}

		@Override
		public int getCount() {

			return NUM_PAGES;
		}
	}
}
