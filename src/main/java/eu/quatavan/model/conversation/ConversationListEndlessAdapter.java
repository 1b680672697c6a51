package eu.quatavan.model.conversation;

import eu.quatavan.lib.listview.BaseEndlessAdapter;

/**
 * Pages the conversation headers of one type (all, read or unread) into a ConversationListAdapter
 * through the headers manager. A load at offset 0 replaces the rows; any other offset appends.
 */
public class ConversationListEndlessAdapter extends BaseEndlessAdapter {

    private final ConversationHeadersManager.Type mType;

    public ConversationListEndlessAdapter(ConversationListAdapter adapter, ConversationHeadersManager.Type type) {
        super(adapter, false);
        mType = type;
    }

    @Override
    protected void cacheInBackground(final int offset, int limit) {
        ConversationManager.getInstance().getHeadersManager().getHeaders(mType, offset, limit, (headers, foundRows) -> {
            ConversationListAdapter adapter = (ConversationListAdapter) getWrappedAdapter();
            if (offset == 0) {
                adapter.clear();
            }
            adapter.addAll(headers);
            onDataReady(foundRows);
        });
    }
}
