/*
 * Shows conversation headers in one list, with an unread section and a read section, each a header
 * view followed by its own paging adapter, joined in a single MergeAdapter. Header views are built
 * in onCreateView, the adapters are wired in onActivityCreated, and the headers-change callback is
 * registered in onCreate and removed in onDestroy. A reload runs on resume only for a logged-in
 * session, and only when nothing has loaded yet or a change arrived while the fragment was
 * detached. Tapping a row opens ConversationActivity for that conversation's id.
 */
package eu.quatavan.model.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.commonsware.cwac.merge.MergeAdapter;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.lib.listview.BaseEndlessAdapter;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.widget.CommonListHeader;

/**
 * This fragment displays the unread and read conversations, each under its own header.
 */
public class ConversationListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = ConversationListFragment.class.getName();

    private ConversationListAdapter mAdapterUnread;
    private ConversationListAdapter mAdapterRead;
    private ConversationListEndlessAdapter mEndlessAdapterUnread;
    private ConversationListEndlessAdapter mEndlessAdapterRead;

    private MergeAdapter mMergeAdapter;
    private ConversationManager mManager = ConversationManager.getInstance();

    private CommonListHeader mUnreadHeader;
    private CommonListHeader mReadHeader;

    /**
     * onResume reads these two flags: mLoaded stays false until the first page arrives, and
     * mInvalidate marks a change that came in while the fragment was not added.
     */
    private boolean mLoaded = false;
    private boolean mInvalidate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.conversation_list__fragment, container, false);
        ButterKnife.bind(this, v);

        mUnreadHeader = new CommonListHeader(getContext());
        mUnreadHeader.setTitle(R.string.conversations_unread);

        mReadHeader = new CommonListHeader(getContext());
        mReadHeader.setTitle(R.string.conversations_read);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both section adapters are built on the same list view that shows the merged adapter.
        mAdapterUnread = new ConversationListAdapter(getContext(), getListView());
        mAdapterRead = new ConversationListAdapter(getContext(), getListView());

        // Each endless adapter pages one header type; both share mLoadingListener, so the progress
        // bar follows the latest event from either section.
        mEndlessAdapterUnread = new ConversationListEndlessAdapter(mAdapterUnread, ConversationHeadersManager.Type.UNREAD);
        mEndlessAdapterUnread.setLoadingListener(mLoadingListener);
        mEndlessAdapterRead = new ConversationListEndlessAdapter(mAdapterRead, ConversationHeadersManager.Type.READ);
        mEndlessAdapterRead.setLoadingListener(mLoadingListener);

        // The order of adding fixes the merged positions: unread header first, then unread rows,
        // then the read header, then read rows.
        mMergeAdapter = new MergeAdapter();
        mMergeAdapter.addView(mUnreadHeader);
        mMergeAdapter.addAdapter(mEndlessAdapterUnread);
        mMergeAdapter.addView(mReadHeader);
        mMergeAdapter.addAdapter(mEndlessAdapterRead);

        setListAdapter(mMergeAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so header changes reach the fragment for its
        // whole lifetime, not only while it is visible.
        mManager.getHeadersManager().addHeadersCallback(mConversationCallback);
    }

    @Override public void onResume() {
        super.onResume();
        // Example: a first resume with mLoaded false reloads; a later resume with mLoaded true and
        // mInvalidate false skips the network.
        if(OtoSession.getInstance().isLogged())
            if(!mLoaded || mInvalidate)
                refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mManager.getHeadersManager().removeHeadersCallback(mConversationCallback);
    }

    ConversationHeadersManager.OnConversationHeadersListener mConversationCallback = () -> {
        Log.d(TAG, "onHeadersChange");
        refresh();
    };

    BaseEndlessAdapter.LoadingListener mLoadingListener = new BaseEndlessAdapter.LoadingListener() {
        // Called when either adapter starts fetching a page in the background.
        @Override public void onCacheInBackground(BaseEndlessAdapter adapter, int currentPageIndex, int currentPageSize) {
            setProgressBarVisibility(View.VISIBLE);
        }
        @Override public void onDataReady(BaseEndlessAdapter adapter, int page) {
            setProgressBarVisibility(View.GONE);
            // A delivered page satisfies the onResume check, and any pending invalidation is now
            // covered.
            mLoaded = true;
            mInvalidate = false;
        }
    };

    /**
     * Reloads both sections when attached; when not added it only sets mInvalidate so the next
     * onResume reloads. When logged out it does nothing.
     */
    private void refresh() {
        if(OtoSession.getInstance().isLogged()) {
            if(isAdded()) {
                mEndlessAdapterUnread.reload(true);
                mEndlessAdapterRead.reload(true);
            } else {
                mInvalidate = true;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The merged adapter maps the flat position back to the section adapter that owns it, and
        // the item there is cast to ConversationHeader for its id.
        MergeAdapter adapter = (MergeAdapter) parent.getAdapter();
        Log.d(TAG, "onItemClick: position="+position+", itemType="+adapter.getItemViewType(position));
        ConversationHeader conversationHeader = (ConversationHeader) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra(ConversationFragment.KEY_CONVERSATION_ID, conversationHeader.id);
        Base.startActivity(getActivity(), intent);
    }
}
