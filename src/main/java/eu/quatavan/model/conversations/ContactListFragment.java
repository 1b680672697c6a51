/*
 * Shows the user's contacts in one list with two sections, recent contacts first and group
 * contacts second, and lets the user search them. There are two adapter pairs: one for browsing
 * and one for search results, and the fragment swaps between them on the same ListView. Text typed
 * in the search field schedules a search on a main-thread Handler after a short pause; clearing
 * the field cancels it and brings back the browse list. Each endless adapter fetches pages from
 * the contacts API using an offset, stores them as recent or group contacts, and rebuilds its
 * wrapped list with section headers. A generation counter drops responses that arrive after a
 * reset.
 */
package eu.quatavan.model.conversations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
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
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.BaseEndlessAdapter;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.account.AuthLogin;
import eu.quatavan.model.conversations.api.Contacts;
import eu.quatavan.model.conversations.api.ConversationsUrl;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ContactListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    private static final String TAG = ContactListFragment.class.getCanonicalName();

    /**
     * Debounce delay. Each change to a new phrase removes the pending search and posts it again,
     * so the search runs only after 800 ms with no further differing edit.
     */
    private static final int SEARCH_DELAY_MSEC = 800;

    /**
     * Session user captured in the constructor. It is used to hide the user's own entry and to
     * pick the carnet ids sent with each query.
     */
    private OtoPreferences.User mUser;
    private Handler mHandler;
    private EditText mSearchEdit;
    private Button mSearchBtnClear;
    private ListView mList;
    private ContactListAdapter mAdapter;
    private ContactListEndlessAdapter mEndlessAdapter;
    private ContactListAdapter mSearchAdapter;
    private ContactListEndlessAdapter mSearchEndlessAdapter;

    public ContactListFragment() {
        // Bound to the main looper, so the delayed search runs on the UI thread, where it may
        // touch views and adapters.
        mHandler = new Handler(Looper.getMainLooper());
        mUser = OtoSession.getInstance().getUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_list__fragment, container, false);

        mList = (ListView)v.findViewById(android.R.id.list);
        mSearchEdit = (EditText)v.findViewById(R.id.contact_search);
        mSearchBtnClear = (Button)v.findViewById(R.id.contact_search_btn_clear);

        // Browse and search each get their own adapter pair on the same ListView. Browse results
        // stay loaded while a search is shown, and setListAdapter switches between them.
        mAdapter = new ContactListAdapter(getActivity(), mList);
        mEndlessAdapter = new ContactListEndlessAdapter(mAdapter);
        mSearchAdapter = new ContactListAdapter(getActivity(), mList);
        mSearchEndlessAdapter = new ContactListEndlessAdapter(mSearchAdapter);

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isDifferent;
                // An empty field hides the clear button and cancels any pending search. Clearing
                // the stored phrase makes the next typed text count as different. The browse
                // adapter is then put back and appending restarts.
                if (s.length() == 0) {
                    mSearchBtnClear.setVisibility(View.GONE);
                    mHandler.removeCallbacks(mSearchDelayed);
                    mSearchEndlessAdapter.setSearch(null);
                    setListAdapter(mEndlessAdapter);
                    mEndlessAdapter.restartAppending();
                } else {
                    // The text is compared with the phrase last applied to the search adapter, not
                    // with the previous text. Retyping the phrase already shown therefore
                    // schedules nothing.
                    isDifferent = !s.toString().equals(mSearchEndlessAdapter.getSearch());
                    if (isDifferent) {
                        mSearchBtnClear.setVisibility(View.VISIBLE);
                        mHandler.removeCallbacks(mSearchDelayed);
                        mHandler.postDelayed(mSearchDelayed, SEARCH_DELAY_MSEC);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The clear button stays hidden until the text changes to something non-empty.
        mSearchBtnClear.setVisibility(View.GONE);
        mSearchBtnClear.setOnClickListener(this);

        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The browse adapter is attached at once, but the first fetch starts only when a session
        // is logged in.
        setListAdapter(mEndlessAdapter);
        getListView().setOnItemClickListener(this);
        if (OtoSession.getInstance().isLogged()) {
            mEndlessAdapter.restartAppending();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is whichever endless adapter is currently set. Header rows report isEnabled
        // false in the wrapped adapter, so clicks are expected only on contact rows, and that
        // keeps the cast to Contact valid.
        ContactListEndlessAdapter adapter = (ContactListEndlessAdapter)parent.getAdapter();
        Contacts.Contact contact = (Contacts.Contact)adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_USER_ID", contact.user.idUser);
        startActivity(intent);
    }


    // from interface OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_search_btn_clear:
                // Clearing the text fires onTextChanged with length 0, which restores the browse
                // list and hides this button.
                mSearchEdit.getText().clear();
                break;
        }
    }

    /**
     * Holds a flat list that mixes SectionHeader and Contact objects. The mSectionHeader set
     * records the indexes of the headers. Those indexes stay valid because items are only
     * appended, and are removed only all together by clear().
     */
    public class ContactListAdapter extends TimeBaseAdapter {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_SEPARATOR = 1;

        private final List<Object> mData = new ArrayList();
        private final Set<Integer> mSectionHeader = new TreeSet();
        private LayoutInflater mInflater;


        public ContactListAdapter(Context context, ListView listView) {
            super(context, listView);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Skips the signed-in user's own entry. For example, if mUser.idUser is 42, a contact
         * whose idUser is 42 is never added.
         */
        public void add(Contacts.Contact contact) {
            if (contact.user.idUser != mUser.idUser) {
                mData.add(contact);
            }
        }


        public void add(SectionHeader item) {
            mData.add(item);
            // The header was just appended, so its index is size minus one. For example, the first
            // header added to an empty list is recorded at 0.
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
            // The position serves as the id, so ids do not stay stable across clear() and a
            // rebuild.
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }


        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle header and row views separately. This keeps
            // the convertView passed to getViewHeader or getViewRow the right layout.
            return 2;
        }


        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked or selected.
            return getItemViewType(position) == TYPE_ITEM;
        }


        public void clear() {
            mData.clear();
            mSectionHeader.clear();
            // Both the item list and the header indexes are cleared before notifying, so the
            // ListView never sees stale header positions.
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int rowType = getItemViewType(position);
            switch (rowType) {
                case TYPE_SEPARATOR:
                    v = getViewHeader(position, convertView, parent);
                    break;
                case TYPE_ITEM:
                    v = getViewRow(position, convertView, parent);
                    break;
                default:
                    v = convertView;
            }
            return v;
        }


        public View getViewHeader(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.contact_list__item__header, parent, false);
                ViewHolderSeparator vh = new ViewHolderSeparator();
                vh.tvTitle = (TextView)v.findViewById(R.id.tv_header_title);
                vh.tvNoResults = (TextView)v.findViewById(R.id.tv_header_no_results);
                v.setTag(vh);
            }

            SectionHeader header = (SectionHeader)mData.get(position);
            ViewHolderSeparator vh = (ViewHolderSeparator)v.getTag();
            vh.tvTitle.setText(header.resTitle);
            // Shows the no-results text when the header's count is 0. The recents header is always
            // added, so with no recent contacts it shows this text.
            vh.tvNoResults.setVisibility(header.numElements == 0 ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)vh.tvTitle.getLayoutParams();
            // Headers below the top get a 30dp gap. For example, with three recent contacts the
            // group header sits at position 4 and gets 30dp, while the recents header at 0 gets
            // none. Both branches assign the margin because the view may be recycled.
            lp.topMargin = (position > 0) ? DisplayHelper.dip(30) : 0;
            vh.tvTitle.setLayoutParams(lp);

            return v;
        }


        public View getViewRow(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list__item, parent, false);

                ContactListAdapter.ViewHolder vh = new ContactListAdapter.ViewHolder();
                vh.userPhoto = (UrlImageView)convertView.findViewById(R.id.contact_list_item_photo);
                vh.userName = (TextView)convertView.findViewById(R.id.contact_list_item_name);
                vh.userPosition = (TextView)convertView.findViewById(R.id.contact_list_item_position);
                vh.lastMessage = (IconTextView)convertView.findViewById(R.id.contact_list_item_last_message);
                vh.carnetIcon = (UrlImageView)convertView.findViewById(R.id.contact_list_item_carnet_icon);
                convertView.setTag(vh);

            }


            ContactListAdapter.ViewHolder vh = (ContactListAdapter.ViewHolder)convertView.getTag();
            Contacts.Contact contact = (Contacts.Contact)getItem(position);

            // The picture path is resolved against the API base URL before loading.
            vh.userPhoto.load(OtoApiUrl.getBaseUrl(contact.user.pictureUrl));
            vh.userName.setText(contact.user.displayName);

            // Mobile users get a 25dp phone icon to the right of their name. The else branch
            // clears it, because a recycled row may still carry the icon.
            if (contact.user.isMobile) {
                IconDrawable iconMobile = new IconDrawable(getContext(), Iconify.IconValue.fa_mobile_phone)
                        .colorRes(R.color.text_muted)
                        .sizeDp(25);
                vh.userName.setCompoundDrawables(null, null, iconMobile, null);
                vh.userName.setCompoundDrawablePadding(DisplayHelper.dip(5));
            } else {
                // get rid of possible views recycled
                vh.userName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // The position line is shown only when the carnet member formats to non-empty text;
            // otherwise the line is removed from the layout.
            Spannable positionText = null;
            if (contact.carnetMember != null) {
                positionText = contact.carnetMember.getFormated(getContext());
            }
            if ((positionText != null) && (positionText.length() > 0)) {
                vh.userPosition.setText(positionText);
                vh.userPosition.setVisibility(View.VISIBLE);
            } else {
                vh.userPosition.setVisibility(View.GONE);
            }


            // The carnet icon needs a positive member id and a membership of the current session
            // user in that carnet. Every branch sets visibility, so a recycled row never keeps an
            // old icon.
            if ((contact.carnetMember != null) && (contact.carnetMember.idCarnetMember > 0)) {
                OtoPreferences.User user = OtoSession.getInstance().getUser();
                AuthLogin.CarnetMembership membership = user.getMembership(contact.carnetMember.idCarnet);
                if (membership != null) {
                    vh.carnetIcon.load(OtoApiUrl.getBaseUrl(membership.iconUrl));
                    vh.carnetIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.carnetIcon.setVisibility(View.GONE);
                }
            } else {
                vh.carnetIcon.setVisibility(View.GONE);
            }

            return convertView;
        }


         class ViewHolder {
            public UrlImageView userPhoto;
            public TextView userName;
            public TextView userPosition;
            public IconTextView lastMessage;
            public UrlImageView carnetIcon;
        }


        private class ViewHolderSeparator {
            TextView tvTitle;
            TextView tvNoResults;
        }
    }

    /**
     * Title string resource and element count for one section. The endless adapter keeps one
     * instance per section and adds it again after each clear, updating only the count.
     */
    private static class SectionHeader {
        private int numElements;
        private int resTitle;

        public SectionHeader(int resTitle, int numElements) {
            this.resTitle = resTitle;
            this.numElements = numElements;
        }

        public void setNumElements(int count) {
            this.numElements = count;
        }
    }

    /**
     * Loads contacts LIMIT at a time, advancing mOffset by the total already received. It keeps
     * recent and group contacts in separate lists and rebuilds the whole wrapped list after each
     * page, so later pages can add to either section. mSearch is null for browsing and holds the
     * phrase for search.
     */
    private class ContactListEndlessAdapter extends BaseEndlessAdapter {

        private static final int LIMIT = 10;

        private List<Contacts.Contact> mRecentList;
        private List<Contacts.Contact> mGroupList;
        private String mSearch;
        private int mOffset;
        private int mGeneration;
        private SectionHeader mRecentsHeader;
        private SectionHeader mGroupHeader;


        public ContactListEndlessAdapter(ListAdapter adapter) {
            super(adapter, false);

            mRecentList = new ArrayList();
            mGroupList = new ArrayList();
            mSearch = null;
            mOffset = 0;

            mRecentsHeader = new SectionHeader(R.string.contact_list_recent_contacts, 0);
            mGroupHeader = new SectionHeader(R.string.contact_list_group_contacts, 0);
        }


        public void setSearch(String search) {
            mSearch = search;
        }


        public String getSearch() {
            return mSearch;
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // The pending row is an empty TextView; a separate progress bar shows loading.
            return new TextView(getActivity());
        }


        @Override
        protected boolean cacheInBackground() throws Exception {
            Log.d(TAG, "cacheInBackground: itemsOnList=" + getWrappedAdapter().getCount());
            // Captures the generation when the request is made. If reset() bumps the counter
            // before the reply arrives, the reply is ignored.
            final int generation = mGeneration;

            OtoApiTask.OnApiResponseExListener<Contacts> listener =
                    new OtoApiTask.OnApiResponseExListener<Contacts>() {
                        @Override
                        public void onApiResponse(Contacts result, OtoApiException exception) {
                            // The response can arrive after the fragment has been detached.
                            // Touching views or showing errors then is skipped, as is a
                            // response to a request made before the last reset().
                            if (ContactListFragment.this.isAdded() && generation == mGeneration) {
                                // On success, the new contacts are added to their lists and the
                                // list is rebuilt, and the offset becomes the total received so
                                // far. For example, with foundRows 23 and LIMIT 10, pages bring
                                // the total to 10, 20 and then 23. Appending restarts after the
                                // first two pages and stops after the third.
                                if (BaseApiResponse.isValid(result, exception)) {
                                    setProgressBarVisibility(View.GONE);

                                    for (Contacts.Contact contact : result.contacts) {
                                        if (contact.isRecent()) {
                                            mRecentList.add(contact);
                                        } else {
                                            mGroupList.add(contact);
                                        }
                                    }
                                    fillListFromStorage();
                                    onDataReady();

                                    int count = mRecentList.size() + mGroupList.size();
                                    mOffset = count;
                                    if (result.foundRows > count) {
                                        ContactListEndlessAdapter.this.restartAppending();
                                    }

                                } else {
                                    setProgressBarVisibility(View.GONE);
                                    // On failure the progress bar is hidden and errors are shown,
                                    // and the offset does not change.
                                    BaseApiResponse.showErrors(result, exception);
                                }
                            }
                        }
                    };
            // Carnet ids are sent only for carnet members; other users send null.
            Integer[] integers = mUser.isCarnetMember() ? mUser.getCarnetIds() : null;
            ConversationsUrl url = ConversationsUrl.forSearchContacts(mSearch, integers, mOffset, LIMIT);

            OtoApiTask.factory(Contacts.class, listener).execute(url);
            setProgressBarVisibility(View.VISIBLE);

            return false;
        }

        /**
         * Increments the generation so in-flight replies are dropped, resets the offset, and
         * empties both the wrapped adapter and the stored lists. The search runnable calls this
         * before restartAppending, so a new phrase starts from offset 0.
         */
        public void reset() {
            mGeneration++;
            mOffset = 0;
            ((ContactListAdapter)getWrappedAdapter()).clear();
            mRecentList.clear();
            mGroupList.clear();
        }


        /**
         * Rebuilds from scratch to keep recent contacts ahead of group contacts. The recents
         * header is always added; the group header is added only when group contacts exist.
         */
        private void fillListFromStorage() {
            ContactListAdapter adapter = (ContactListAdapter)getWrappedAdapter();

            adapter.clear();

            // put recently talked to contacts first
            adapter.add(mRecentsHeader);
            for (Contacts.Contact contact : mRecentList) {
                adapter.add(contact);
            }
            // The count is set after the rows are added. This is safe because the header's view
            // reads numElements only when it is drawn.
            mRecentsHeader.setNumElements(mRecentList.size());

            // put the group contacts
            if (mGroupList.size() > 0) {
                adapter.add(mGroupHeader);
                for (Contacts.Contact contact : mGroupList) {
                    adapter.add(contact);
                }
                mGroupHeader.setNumElements(mGroupList.size());
            }
        }
    }


    // handler for sceduled delayed search
    private Runnable mSearchDelayed = new Runnable() {
        @Override
        public void run() {
            String phrase = mSearchEdit.getText().toString();

            setListAdapter(mSearchEndlessAdapter);

            mSearchEndlessAdapter.setSearch(phrase);
            mSearchEndlessAdapter.reset();
            mSearchEndlessAdapter.restartAppending();
        }
    };
}
