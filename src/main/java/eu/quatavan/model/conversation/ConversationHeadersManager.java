package eu.quatavan.model.conversation;

import android.util.Log;

import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.conversation.ConversationApi;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.rest.model.conversation.ConversationUpdate;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Conversation headers (the conversation list) and the amount of unread conversations. Both are
 * read from the server; a sent, received or read message tells the header listeners to reload and,
 * when the unread state may have changed, reloads the unread amount for the amount listeners.
 */
public class ConversationHeadersManager {
    private static final String TAG = ConversationHeadersManager.class.getSimpleName();

    /**
     * Which headers to load: sent as type=all, type=read or type=unread.
     */
    public enum Type {
        ALL, READ, UNREAD
    }

    public enum MessageType {
        INCOMING, OUTGOING
    }

    public interface OnConversationAmountListener {
        void onAmountChange(int amount);
    }

    public interface OnConversationHeadersListener {
        void onHeadersChange();
    }

    public interface OnHeadersResponse {
        void onResponse(List<ConversationHeader> headers, int foundRows);
    }

    private final List<OnConversationAmountListener> mAmountCallbacks = new ArrayList<>();
    private final List<OnConversationHeadersListener> mHeadersCallbacks = new ArrayList<>();

    /**
     * Null while the amount is not known: before the first load and after clear().
     */
    private Integer mAmountUnread;

    public void clear() {
        mAmountUnread = null;
        postAmountChange(0);
    }

    /**
     * Returns the last amount read from the server. While it is not known, it returns 0 and, when
     * a user is logged in, starts a load whose result goes to the amount listeners.
     */
    public int getAmountUnread() {
        if (mAmountUnread != null) {
            return mAmountUnread;
        }
        if (OtoSession.getInstance().isLogged()) {
            loadAmountUnread();
        }
        return 0;
    }

    public void getHeaders(Type type, int offset, int limit, final OnHeadersResponse listener) {
        ConversationApi.headers(type, offset, limit, new RestCallback<ConversationApi.ConversationsHeadersResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationsHeadersResponse r, Response response) {
                listener.onResponse(r.headers, r.foundRows);
            }
        });
    }

    /**
     * A message was sent (OUTGOING) or received (INCOMING) in a conversation. unread is true when
     * nobody showed the message, so the conversation stays unread.
     */
    public void onUpdateConversation(ConversationUpdate update, MessageType type, boolean unread) {
        Log.d(TAG, "onUpdateConversation: id=" + update.id + ", type=" + type + ", unread=" + unread);
        postHeadersChange();
        if (unread) {
            loadAmountUnread();
        }
    }

    public void onMarkAsRead(int idConversation) {
        Log.d(TAG, "onMarkAsRead: id=" + idConversation);
        postHeadersChange();
        loadAmountUnread();
    }

    private void loadAmountUnread() {
        ConversationApi.amountUnread(new RestCallback<ConversationApi.ConversationsAmountResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationsAmountResponse r, Response response) {
                mAmountUnread = r.amount;
                postAmountChange(r.amount);
            }
        });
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

    public final void addHeadersCallback(OnConversationHeadersListener callback) {
        synchronized (mHeadersCallbacks) {
            if (callback != null && !mHeadersCallbacks.contains(callback))
                mHeadersCallbacks.add(callback);
        }
    }

    public final void removeHeadersCallback(OnConversationHeadersListener callback) {
        synchronized (mHeadersCallbacks) {
            mHeadersCallbacks.remove(callback);
        }
    }

    private void postAmountChange(int amount) {
        synchronized (mAmountCallbacks) {
            for (OnConversationAmountListener callback : mAmountCallbacks)
                callback.onAmountChange(amount);
        }
    }

    private void postHeadersChange() {
        synchronized (mHeadersCallbacks) {
            for (OnConversationHeadersListener callback : mHeadersCallbacks)
                callback.onHeadersChange();
        }
    }
}
