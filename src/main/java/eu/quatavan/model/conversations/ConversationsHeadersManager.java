package eu.quatavan.model.conversations;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.model.conversations.api.ConversationSave;
import eu.quatavan.model.conversations.api.ConversationsAmount;
import eu.quatavan.model.conversations.api.ConversationsUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * The amount of unread conversations, read from the older API's conversations module: a message
 * that nobody showed, or a conversation marked as read, reloads it for the amount listeners.
 */
public class ConversationsHeadersManager {

    public enum MessageType {
        INCOMING, OUTGOING
    }

    public interface OnConversationAmountListener {
        void onAmountChange(int amount);
    }

    private final List<OnConversationAmountListener> mAmountCallbacks = new ArrayList<>();

    /**
     * Null while the amount is not known: before the first load and after clear().
     */
    private Integer mAmountUnread;

    public void clear() {
        mAmountUnread = null;
        postAmountChange(0);
    }

    /**
     * The last amount read; while it is not known, 0, and a load is started.
     */
    public int getAmountUnread() {
        if (mAmountUnread != null) {
            return mAmountUnread;
        }
        loadAmountUnread();
        return 0;
    }

    public void onUpdateConversation(ConversationSave.ConversationUpdate update, MessageType type, boolean unread) {
        if (unread) {
            loadAmountUnread();
        }
    }

    public void onMarkAsRead(int idConversation) {
        loadAmountUnread();
    }

    private void loadAmountUnread() {
        OtoApiTask.factory(ConversationsAmount.class, new OtoApiTask.OnApiResponseExListener<ConversationsAmount>() {
            @Override
            public void onApiResponse(ConversationsAmount result, OtoApiException exception) {
                if (BaseApiResponse.isValid(result, exception)) {
                    mAmountUnread = result.amount;
                    postAmountChange(result.amount);
                }
            }
        }).execute(ConversationsUrl.forAmountUnread());
    }

    public final void addAmountCallback(OnConversationAmountListener callback) {
        synchronized (mAmountCallbacks) {
            if (callback != null && !mAmountCallbacks.contains(callback))
                mAmountCallbacks.add(callback);
        }
    }

    public final void removeAmountCallback(OnConversationAmountListener callback) {
        synchronized (mAmountCallbacks) {
            mAmountCallbacks.remove(callback);
        }
    }

    private void postAmountChange(int amount) {
        synchronized (mAmountCallbacks) {
            for (OnConversationAmountListener callback : mAmountCallbacks)
                callback.onAmountChange(amount);
        }
    }
}
