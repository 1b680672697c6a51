/*
 * Process-wide singleton that caches conversations and routes their loading, sending and live
 * updates. Conversations with a server id sit in a SparseArray by id, while ones not yet created
 * on the server sit in a map by hash until their first message is saved, which moves them into the
 * id map. Each send adds a local message at once, then patches it with the server's id and times
 * on success. MQTT pushes add messages to cached conversations, notify registered listeners and
 * feed the headers manager, and logout clears every cache and listener.
 */
package eu.quatavan.model.conversation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import eu.quatavan.base.IocApplication;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.api.MqttConversationMessagePush;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.conversation.Conversation;
import eu.quatavan.rest.model.conversation.ConversationApi;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.rest.model.conversation.ConversationUpdate;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConversationManager {
    private static final String TAG = ConversationManager.class.getSimpleName();

    private static ConversationManager mInstance;

    /**
     * Lazy creation without locking; the first call also registers the session callbacks through
     * the private constructor.
     */
    public static ConversationManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConversationManager();
        }
        return mInstance;
    }

    private ConversationHeadersManager mHeaders = new ConversationHeadersManager();

    /**
     * Conversations known to the server, keyed by their id.
     */
    private final SparseArray<Conversation> mConversations = new SparseArray<>();
    /**
     * Conversations with no server id yet, keyed by hash until onSaveMessage moves them into
     * mConversations.
     */
    private final Map<String, Conversation> mPendingConversations = new HashMap<>();

    /**
     * Add, remove and post lock on this list itself.
     */
    private final List<OnConversationUpdateListener> mCallbacks = new ArrayList<>();

    /**
     * Registered in the constructor against MqttConversationMessagePush, and each push is handed
     * to updateConversation.
     */
    OtoSession.MqttCallback mMqttCallback = msg -> {
        updateConversation((MqttConversationMessagePush) msg);
    };

    OtoSession.LoginCallback mLoginCallback = new OtoSession.LoginCallback() {
        @Override public void onLogin(OtoSession session) {}

        // Logout also drops every update listener, which clear() keeps.
        @Override public void onLogout(OtoSession session) {
            mHeaders.clear();
            mConversations.clear();
            mPendingConversations.clear();
            mCallbacks.clear();
        }

        @Override public void onFlush(OtoSession session) {}
    };

    public ConversationHeadersManager getHeadersManager() {
        return mHeaders;
    }

    private ConversationManager() {
        OtoSession.getInstance().addCallback(mMqttCallback, MqttConversationMessagePush.class);
        OtoSession.getInstance().addCallback(mLoginCallback);
    }

    public void clear() {
        mConversations.clear();
        mPendingConversations.clear();
        mHeaders.clear();
    }

    /**
     * Only the id map is touched, so the next getConversationById for this id goes back to the
     * server.
     */
    public void clear(int idConversation) {
        mConversations.delete(idConversation);
    }

    public interface OnConversationUpdateListener {
        boolean onConversationUpdate(int idConversation);
    }

    public final void addConversationCallback(OnConversationUpdateListener callback) {
        synchronized (mCallbacks) {
            // Null and duplicate listeners are ignored, so each listener hears a change at most
            // once.
            if (callback != null && !mCallbacks.contains(callback))
                mCallbacks.add(callback);
        }
    }

    public final void removeConversationCallback(OnConversationUpdateListener callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Uses |= rather than ||, so every listener runs even after one returns true. Example: results
     * false, true, false give true.
     */
    private boolean postConversationChange(int idConversation) {
        synchronized (mCallbacks) {
            boolean handled = false;
            for (OnConversationUpdateListener callback : mCallbacks)
                handled |= callback.onConversationUpdate(idConversation);
            return handled;
        }
    }

    public interface OnConversationResponse {
        void onResponse(Conversation conversation);
    }

    /**
     * A cache hit answers synchronously before returning; a miss answers later from the network
     * callback. On failure the error is shown and the listener is not called.
     */
    public void getConversationById(final int idConversation, final OnConversationResponse listener) {
        if (mConversations.indexOfKey(idConversation) >= 0) {
            listener.onResponse(mConversations.get(idConversation));
            return;
        }
        ConversationApi.conversationById(idConversation, new RestCallback<ConversationApi.ConversationResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationResponse conversationResponse, Response response) {
                handleConversationResponse(conversationResponse.conversation, listener);
            }
        });
    }

    public void getConversationByUser(int idUserTo, OnConversationResponse listener) {
        // Look for a conversation which is not "contextualized" to a route or reservation
        for (int i = 0; i < mConversations.size(); ++i) {
            // Takes the first cached match; conversations still pending by hash are not searched.
            Conversation conv = mConversations.get(mConversations.keyAt(i));
            if (conv.users.him().idUser == idUserTo && !conv.hasContext()) {
                listener.onResponse(conv);
                return;
            }
        }
        ConversationApi.conversationByUser(idUserTo, new RestCallback<ConversationApi.ConversationResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationResponse conversationResponse, Response response) {
                handleConversationResponse(conversationResponse.conversation, listener);
            }
        });
    }

    /**
     * Unlike the id and user lookups, this always asks the server, with no cache check.
     */
    public void getConversationByReservation(int idReservation, OnConversationResponse listener) {
        ConversationApi.conversationByReservation(idReservation, new RestCallback<ConversationApi.ConversationResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationResponse conversationResponse, Response response) {
                handleConversationResponse(conversationResponse.conversation, listener);
            }
        });
    }

    public void getConversationByRoute(ConversationContext context, OnConversationResponse listener) {
        ConversationApi.conversationByRoute(context, new RestCallback<ConversationApi.ConversationResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.ConversationResponse conversationResponse, Response response) {
                handleConversationResponse(conversationResponse.conversation, listener);
            }
        });
    }

    /**
     * A conversation with id 0 or below is not yet on the server, so it is stored by hash for the
     * save-by-hash methods. Example: id 0, hash "h" lets saveConversationByUser("h", …) find it.
     */
    private void handleConversationResponse(Conversation conversation, OnConversationResponse listener) {
        if (conversation.id > 0)
            mConversations.append(conversation.id, conversation);
        else
            mPendingConversations.put(conversation.hash, conversation);
        listener.onResponse(conversation);
    }

    public interface OnConversationSaveResponse {
        void onResponse(ConversationApi.ConversationSaveResponse response);
    }

    /**
     * Throws IllegalStateException unless the conversation is cached by id. The local message is
     * added before the request, so it shows at once; on failure it stays with id 0.
     */
    public void saveConversationById(int idConversation, String content, OnConversationSaveResponse listener) {
        final Conversation conv = mConversations.get(idConversation);
        if (conv == null) throw new IllegalStateException("Conversation not found");
        final ConversationHeader.Message local = putNewMessage(conv, content);
        ConversationApi.saveById(idConversation, content, new RestCallback<ConversationApi.ConversationSaveResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ConversationApi.ConversationSaveResponse conversationSaveResponse, Response response) {
                onSaveMessage(conv, local, conversationSaveResponse, listener);
            }
        });
    }

    /**
     * Needs a pending conversation stored under this hash, and sends to the other participant's
     * user id.
     */
    public void saveConversationByUser(String hash, String content, OnConversationSaveResponse listener) {
        final Conversation conv = mPendingConversations.get(hash);
        if (conv == null) throw new IllegalStateException("Pending conversation not found");
        final ConversationHeader.Message local = putNewMessage(conv, content);
        ConversationApi.saveByUser(conv.users.him().idUser, content, new RestCallback<ConversationApi.ConversationSaveResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ConversationApi.ConversationSaveResponse conversationSaveResponse, Response response) {
                onSaveMessage(conv, local, conversationSaveResponse, listener);
            }
        });
    }

    public void saveConversationByRoute(String hash, String content, OnConversationSaveResponse listener) {
        final Conversation conv = mPendingConversations.get(hash);
        if (conv == null) throw new IllegalStateException("Pending conversation not found");
        final ConversationHeader.Message local = putNewMessage(conv, content);
        // The route endpoints sent come from the pending conversation's own route context.
        ConversationHeader.ContextRoute route = conv.route;
        ConversationApi.saveByRoute(route.id, conv.users.him().idUser, route.from,
                route.fromPt, route.to, route.toPt, content, new RestCallback<ConversationApi.ConversationSaveResponse>() {
                    @Override
                    public void failure(RestError restError, RetrofitError retrofitError) {
                        restError.show();
                    }

                    @Override
                    public void success(ConversationApi.ConversationSaveResponse saveResponse, Response response) {
                        onSaveMessage(conv, local, saveResponse, listener);
                    }
                });
    }

    /**
     * The reservation id comes from the caller, not from the pending conversation.
     */
    public void saveConversationByReservation(String hash, int idReservation, String content, OnConversationSaveResponse listener) {
        final Conversation conv = mPendingConversations.get(hash);
        if (conv == null) throw new IllegalStateException("Pending conversation not found");
        final ConversationHeader.Message local = putNewMessage(conv, content);
        ConversationApi.saveByReservation(idReservation, content, new RestCallback<ConversationApi.ConversationSaveResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ConversationApi.ConversationSaveResponse conversationSaveResponse, Response response) {
                onSaveMessage(conv, local, conversationSaveResponse, listener);
            }
        });
    }

    /**
     * Builds an unread message from the current user with id 0 and the local time, creates the
     * message list if absent, appends the message, and makes it the conversation's latest message.
     */
    private ConversationHeader.Message putNewMessage(Conversation conv, String content) {
        ConversationHeader.Message message = new ConversationHeader.Message();
        message.content = content;
        message.from = conv.users.me().idUser;
        message.id = 0;
        message.isRead = false;
        message.timeSent = new TimestampDate();
        message.timeSentString = DateUtils.currentDateTimeString();
        if (conv.messages == null) conv.messages = new ArrayList<>();
        conv.messages.add(message);
        conv.message = message;
        return message;
    }

    /**
     * Runs on a successful save. A pending conversation, marked by id 0, leaves the hash map and
     * is stored under the server's id and hash. The local message then takes the server's id and
     * times, while the server message takes the local content and sender, so the headers manager
     * gets a complete message. The listener is told before the headers update.
     */
    private void onSaveMessage(Conversation conv, ConversationHeader.Message local, ConversationApi.ConversationSaveResponse r, OnConversationSaveResponse listener) {
        ConversationUpdate upd = r.conversationUpdate;
        if (conv.id == 0) {
            mPendingConversations.remove(conv.hash);
            conv.id = upd.id;
            conv.hash = upd.hash;
            mConversations.append(conv.id, conv);
        }
        // Each save method here passes the message returned by putNewMessage.
        if (local != null) {
            local.id = upd.message.id;
            local.timeSent = upd.message.timeSent;
            local.timeSentString = upd.message.timeSentString;
            upd.message.content = local.content;
            upd.message.from = local.from;
        }
        listener.onResponse(r);
        // Reported as OUTGOING, with false as the third argument, where an incoming push passes
        // true when no listener handled it.
        mHeaders.onUpdateConversation(r.conversationUpdate, ConversationHeadersManager.MessageType.OUTGOING, false);
    }

    public interface OnMarkAsReadResponse {
        void onResponse(boolean status);
    }

    /**
     * The listener is optional and gets true only for a non-null response with result above 0; the
     * headers are marked read on any successful call, whatever the result.
     */
    public void markAsRead(final int idConversation, final OnMarkAsReadResponse listener) {
        ConversationApi.markAsRead(idConversation, new RestCallback<ConversationApi.MarkAsReadResponse>() {
            @Override public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override public void success(ConversationApi.MarkAsReadResponse r, Response response) {
                if (listener != null)
                    listener.onResponse(r != null && r.result > 0);
                mHeaders.onMarkAsRead(idConversation);
            }
        });
    }

    /**
     * For a cached conversation the pushed message is appended, the list re-sorted and listeners
     * notified; an uncached one is only logged. The headers manager is told either way, with true
     * as the third argument when no listener handled the change. A sound plays here only when the
     * push says the service should not send a notification.
     */
    private void updateConversation(MqttConversationMessagePush message) {
        ConversationUpdate conversationUpdate = message.conversationUpdate;
        Log.d(TAG, "updateConversation: id=" + conversationUpdate.id + ", msg=" + conversationUpdate.message);
        Conversation conversation = mConversations.get(conversationUpdate.id);
        boolean handled = false;
        if (conversation != null) {
            conversation.messages.add(conversationUpdate.message);
            conversation.sortMessages();
            handled = postConversationChange(conversationUpdate.id);
            Log.d(TAG, "Conversation exists, handled=" + handled);
        } else {
            Log.d(TAG, "Conversation NOT exists");
        }
        mHeaders.onUpdateConversation(conversationUpdate, ConversationHeadersManager.MessageType.INCOMING, !handled);
        Context ctx = IocApplication.getAppContext();
        if (!message.shouldServiceSendNotification(ctx)) {
            SystemUtils.playNotificationSound(ctx);
        }
    }

    /**
     * Route context plus the user to talk to; it travels by Parcel using the inherited fields
     * followed by idUserTo.
     */
    public static class ConversationContext extends RouteManager.RouteContext implements Parcelable {
        public int idUserTo;

        public ConversationContext() {
        }

        /**
         * Copies the five route fields; idUserTo stays 0, so isValid returns false until it is
         * set.
         */
        public ConversationContext(RouteManager.RouteContext context) {
            this.idRoute = context.idRoute;
            this.from = context.from;
            this.fromPt = context.fromPt;
            this.to = context.to;
            this.toPt = context.toPt;
        }

        public ConversationContext(RouteManager.RouteContext context, int idUserTo) {
            this(context);
            this.idUserTo = idUserTo;
        }

        @Override
        public boolean isValid() {
            // Adds the rule that a target user must be set (non-zero) to the route's own validity
            // check.
            return super.isValid() && this.idUserTo != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order must match the Parcel constructor below: inherited fields first, then
            // idUserTo.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.idUserTo);
        }

        protected ConversationContext(Parcel in) {
            super(in);
            this.idUserTo = in.readInt();
        }

        /**
         * Parcelable creator used to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<ConversationContext> CREATOR = new Creator<ConversationContext>() {
            public ConversationContext createFromParcel(Parcel source) {
                return new ConversationContext(source);
            }

            public ConversationContext[] newArray(int size) {
                return new ConversationContext[size];
            }
        };

    }
}
