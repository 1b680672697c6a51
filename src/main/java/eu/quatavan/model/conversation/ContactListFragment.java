/*
 * Shows the signed-in user's contacts as a paged list split into a recent section and a group
 * section, with a server-side search that waits for typing to pause. Two list adapters, one for
 * browsing and one for search, are each wrapped in an endless adapter, and the fragment swaps
 * which wrapper the list shows according to the search box text. Each wrapper fetches pages from
 * ConversationApi.contacts, sorts the contacts into the two sections and rebuilds its list adapter
 * with section headers. It keeps requesting pages until the server's total is reached. Tapping a
 * contact opens ConversationActivity for that user.
 */
package eu.quatavan.model.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.lib.listview.BaseEndlessAdapter;
import eu.quatavan.lib.listview.TimeBaseAdapter;
import eu.quatavan.model.carnet.CarnetManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.conversation.Contact;
import eu.quatavan.rest.model.conversation.ConversationApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactListFragment extends BaseListFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = ContactListFragment.class.getCanonicalName();
	/**
	 * Each text change cancels and reposts the search task, so a query is sent only after 800 ms
	 * without another change.
	 */
	private static final int SEARCH_DELAY_MSEC = 800;

	private ListView mList;
	private ContactListAdapter mAdapter;
	private ContactListEndlessAdapter mEndlessAdapter;
	private ContactListAdapter mSearchAdapter;
	private ContactListEndlessAdapter mSearchEndlessAdapter;
	private EditText mSearchEdit;
	private Button mSearchBtnClear;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The query is stored before reset and restartAppending so the first request already uses it.
	 * Reset clears earlier results and bumps the request id, so replies still in flight for an
	 * older query are dropped.
	 */
	private Runnable mSearchDelayed = new Runnable() {
		@Override
		public void run() {
			String mSearch = mSearchEdit.getText().toString();
			setListAdapter(mSearchEndlessAdapter);
			mSearchEndlessAdapter.setSearch(mSearch);
			mSearchEndlessAdapter.reset();
			mSearchEndlessAdapter.restartAppending();
		}
	};

	/**
	 * Read once, when the fragment is created. ContactListAdapter uses it to leave the user's own
	 * entry out of the list.
	 */
	private OtoPreferences.User mUser = OtoSession.getInstance().getUser();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_list__fragment, container, false);
		mList = (ListView) v.findViewById(android.R.id.list);
		mSearchEdit = (EditText) v.findViewById(R.id.contact_search);
		mSearchBtnClear = (Button) v.findViewById(R.id.contact_search_btn_clear);

		// Both adapters are bound to the same ListView, but only one endless wrapper is set as the
		// list adapter at a time.
		mAdapter = new ContactListAdapter(getActivity(), mList);
		mEndlessAdapter = new ContactListEndlessAdapter(mAdapter);
		mSearchAdapter = new ContactListAdapter(getActivity(), mList);
		mSearchEndlessAdapter = new ContactListEndlessAdapter(mSearchAdapter);

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When the box is emptied, the pending search is cancelled and the browse list
				// comes back. The stored query is set to null so that typing the same text again
				// is not skipped by the equality check below.
				if (s.length() == 0) {
					mSearchBtnClear.setVisibility(View.GONE);
					mHandler.removeCallbacks(mSearchDelayed);
					setListAdapter(mEndlessAdapter);
					mSearchEndlessAdapter.setSearch(null);
					mEndlessAdapter.restartAppending();
				} else if (!s.toString().equals(mSearchEndlessAdapter.getSearch())) {
					mSearchBtnClear.setVisibility(View.VISIBLE);
					mHandler.removeCallbacks(mSearchDelayed);
					mHandler.postDelayed(mSearchDelayed, SEARCH_DELAY_MSEC);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The clear button starts hidden and shows only while the box holds text.
		mSearchBtnClear.setVisibility(View.GONE);
		mSearchBtnClear.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The browse list is shown first, and its first page is requested only if a session is
		// logged in.
		setListAdapter(mEndlessAdapter);

		getListView().setOnItemClickListener(this);
		if (OtoSession.getInstance().isLogged())
			mEndlessAdapter.restartAppending();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is whichever endless wrapper is shown at the moment. Headers are disabled,
		// so the clicked item is taken to be a Contact.
		ContactListEndlessAdapter adapter = (ContactListEndlessAdapter) parent.getAdapter();
		Contact contact = (Contact) adapter.getItem(position);

		Intent it = new Intent(getActivity(), ConversationActivity.class);
		it.putExtra(ConversationFragment.KEY_USER_ID, contact.idUser);
		startActivity(it);
	}

	/**
	 * Loads contacts page by page for one query, or for none when mSearch is null. It keeps what
	 * has arrived in two section lists, plus the next offset and a request counter.
	 */
	private class ContactListEndlessAdapter extends BaseEndlessAdapter {
		private static final int LIMIT = 10;

		private List<Contact> mRecentList = new ArrayList<>();
		private List<Contact> mGroupList = new ArrayList<>();
		private String mSearch = null;
		private int mOffset = 0;
		/**
		 * Generation counter. A reply is applied only if the counter has not changed since its
		 * request was sent.
		 */
		private int mRequestId = 0;
		private SectionHeader mRecentsHeader =
				new SectionHeader(R.string.contact_list_recent_contacts, 0);
		private SectionHeader mGroupHeader =
				new SectionHeader(R.string.contact_list_group_contacts, 0);

		public ContactListEndlessAdapter(ListAdapter wrapped) {
			super(wrapped, false);
		}

		public void setSearch(String search) {
			mSearch = search;
		}

		public String getSearch() {
			return mSearch;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			TextView tv = new TextView(getActivity());

			return tv;
		}

		/**
		 * The request is asynchronous, so the method returns false at once. The next page is asked
		 * for from the success callback instead. Example with foundRows 25 and LIMIT 10: after the
		 * pages return, the offset goes 10, then 20, then 25. A restart follows each of the first
		 * two pages, and loading stops after the third.
		 */
		@Override
		protected boolean cacheInBackground() {
			Log.d(TAG, "cacheInBackground: itemsOnList=" + getWrappedAdapter().getCount());

			setProgressBarVisibility(View.VISIBLE);
			final int requestId = mRequestId;
			ConversationApi.contacts(mSearch, mOffset, LIMIT,
					new RestCallback<ConversationApi.ContactsResponse>() {
						@Override
						public void failure(RestError error, RetrofitError retrofitError) {
							// Nothing is retried after a failure, so appending stops until
							// something restarts it.
							setProgressBarVisibility(View.GONE);
							error.show();
						}

						@Override
						public void success(ConversationApi.ContactsResponse response, Response response2) {
							setProgressBarVisibility(View.GONE);
							// The response can arrive after the fragment has been detached. In
							// that case nothing is touched. A response issued before the last
							// reset is dropped as well.
							if (!isAdded() || requestId != mRequestId)
								return;

							for (Contact c : response.contacts) {
								if (c.isRecent()) {
									mRecentList.add(c);
								} else {
									mGroupList.add(c);
								}
							}

							// The whole list is rebuilt from both section lists on each page. A
							// page that mixes recent and group contacts then puts each one under
							// its own header instead of at the end.
							fillListFromStorage();

							onDataReady(response.foundRows);

							// The offset counts every contact received, including the user's own
							// entry, which the list adapter leaves out.
							int mItemsOnList = mRecentList.size() + mGroupList.size();
							mOffset = mItemsOnList;
							if (response.foundRows > mItemsOnList)
								restartAppending();
						}
					});
			return false;
		}

		@Override
		public void reset() {
			// Raising the counter makes the check in the success callback drop replies to requests
			// sent before this reset.
			mRequestId++;
			mOffset = 0;
			((ContactListAdapter) getWrappedAdapter()).clear();
			mRecentList.clear();
			mGroupList.clear();
		}

		@Override
		protected void cacheInBackground(int index, int count) {
		}

		/**
		 * The recent header is always added, and shows its no-results line when there are no
		 * recent contacts. The group header and its section appear only when at least one group
		 * contact exists.
		 */
		private void fillListFromStorage() {
			ContactListAdapter adapter = (ContactListAdapter) getWrappedAdapter();
			adapter.clear();
			adapter.add(mRecentsHeader);
			for (Contact contact : mRecentList)
				adapter.add(contact);
			mRecentsHeader.setNumElements(mRecentList.size());

			if (mGroupList.size() > 0) {
				adapter.add(mGroupHeader);
				for (Contact contact : mGroupList)
					adapter.add(contact);
				mGroupHeader.setNumElements(mGroupList.size());
			}
		}
	}

	/**
	 * Holds a flat list that mixes Contact rows and SectionHeader rows. The indexes of the headers
	 * are kept in a set so each position's view type can be looked up.
	 */
	public class ContactListAdapter extends TimeBaseAdapter {

		public static final int TYPE_ITEM = 0;
		public static final int TYPE_SEPARATOR = 1;

		class ViewHolder {
			public UrlImageView userPhoto;
			public TextView	userName;
			public TextView	userPosition;
			public IconTextView lastMessage;
			public UrlImageView carnetIcon;
		}

		private class ViewHolderSeparator {
			TextView tvTitle;
			TextView tvNoResults;
		}

		private final List<Object> mData = new ArrayList<>();
		private final Set<Integer> mSectionHeader = new TreeSet<>();

		private LayoutInflater mInflater;

		public ContactListAdapter(Context context, ListView listView) {
			super(context, listView);
			mInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void add(Contact contact) {
			// The signed-in user's own entry is never stored, so it never takes up a position.
			if (contact.idUser == mUser.idUser)
				return;	// suppress myself
			
			mData.add(contact);
		}
		
		public void add(SectionHeader header) {
			mData.add(header);
			// Records the index the header lands at. This stays correct because entries are only
			// appended, and the list and the set are cleared together.
			mSectionHeader.add(mData.size() - 1);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Only contact rows are enabled, so headers cannot be clicked.
			return getItemViewType(position) == TYPE_ITEM;
		}

		public void clear() {
			mData.clear();
			mSectionHeader.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			switch(getItemViewType(position)) {
				case TYPE_ITEM:
					v = getViewRow(position, convertView, parent);
					break;

				case TYPE_SEPARATOR:
					v = getViewHeader(position, convertView, parent);
					break;
			}

			return v;
		}

		public View getViewHeader(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.contact_list__item__header, parent, false);

				ViewHolderSeparator vh = new ViewHolderSeparator();
				vh.tvTitle = (TextView) v.findViewById(R.id.tv_header_title);
				vh.tvNoResults = (TextView) v.findViewById(R.id.tv_header_no_results);
				v.setTag(vh);
			}

			SectionHeader o = (SectionHeader) mData.get(position);
			ViewHolderSeparator vh = (ViewHolderSeparator) v.getTag();
			vh.tvTitle.setText(o.resTitle);
			// The no-results line shows only for a section with zero elements.
			vh.tvNoResults.setVisibility(o.numElements == 0 ? View.VISIBLE : View.GONE);
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams) vh.tvTitle.getLayoutParams();
			// Any header below the top gets a 30 dp gap above it. The first header gets none. Both
			// cases are set because recycled views keep their old layout params.
			params.topMargin = position > 0 ? DisplayHelper.dip(30) : 0;
			vh.tvTitle.setLayoutParams(params);

			return v;
		}

		public View getViewRow(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.contact_list__item,
						parent, false);

				ViewHolder vh = new ViewHolder();
				vh.userPhoto = (UrlImageView) v.findViewById(R.id.contact_list_item_photo);
				vh.userName = (TextView) v.findViewById(R.id.contact_list_item_name);
				vh.userPosition = (TextView) v.findViewById(R.id.contact_list_item_position);
				vh.lastMessage = (IconTextView) v.findViewById(R.id.contact_list_item_last_message);
				vh.carnetIcon = (UrlImageView) v.findViewById(R.id.contact_list_item_carnet_icon);

				v.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) v.getTag();
			Contact contact = (Contact) getItem(position);

			vh.userPhoto.load(contact.pictureUrl);
			vh.userName.setText(contact.display);
			// A phone icon is drawn to the right of the name for contacts that use the Android
			// app. The else branch removes it, because a recycled row may still carry it.
			if (contact.androidApp) {
				Drawable icon =
						new IconDrawable(getContext(), FontAwesomeIcons.fa_mobile_phone)
						.colorRes(R.color.text_muted)
						.sizeDp(25);
				vh.userName.setCompoundDrawables(null, null, icon, null);
				vh.userName.setCompoundDrawablePadding(DisplayHelper.dip(5));
			} else {
				vh.userName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			CharSequence carnetPosition = null;
			if (contact.carnetPosition != null)
				carnetPosition = contact.carnetPosition.getDecorated(getContext());

			// The position line is hidden when there is no carnet position or its decorated text
			// is empty.
			if (carnetPosition == null || carnetPosition.length() == 0) {
				vh.userPosition.setVisibility(View.GONE);
			} else {
				vh.userPosition.setText(carnetPosition);
				vh.userPosition.setVisibility(View.VISIBLE);
			}

			if (contact.carnetPosition == null || contact.carnetPosition.idCarnet <= 0) {
				vh.carnetIcon.setVisibility(View.GONE);
			} else {
				// The carnet is resolved through a callback, and the icon is shown only when a
				// carnet comes back.
				CarnetManager.INSTANCE.getCarnet(contact.carnetPosition.idCarnet, carnet -> {
					if (carnet != null) {
						vh.carnetIcon.load(carnet.iconUrl);
						vh.carnetIcon.setVisibility(View.VISIBLE);
					} else {
						vh.carnetIcon.setVisibility(View.GONE);
					}
				});
			}

			return v;
		}
	}

	/**
	 * Pairs a string resource title with the number of contacts in its section. The count is
	 * updated as pages arrive.
	 */
	private static class SectionHeader {
		private int resTitle;
		private int numElements;

		public SectionHeader(int resTitle, int numElements) {
			this.resTitle = resTitle;
			this.numElements = numElements;
		}

		public void setNumElements(int numElements) {
			this.numElements = numElements;
		}
	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires onTextChanged with empty text, which cancels any pending search
		// and shows the browse list again.
		switch (v.getId()) {
		case R.id.contact_search_btn_clear:
			mSearchEdit.getText().clear();
			break;
		}
	}
}
