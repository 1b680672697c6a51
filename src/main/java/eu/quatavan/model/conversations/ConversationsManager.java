/*
 * Keeps a cache of conversations in a static single instance and routes fetch, send and
 * mark-as-read requests through API tasks. Fetched conversations with a positive id are stored by
 * id. Those returned without an id are held by hash as pending until their first message is saved,
 * and saveMessage then moves them into the id map. Each send appends a local message first, then
 * patches it with the server's id and time and passes the update to the headers manager. Incoming
 * updates from updateConversation go to registered listeners, and the headers manager is told
 * whether any listener handled them.
 */
package eu.quatavan.model.conversations;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.conversations.api.Conversation;
import eu.quatavan.model.conversations.api.ConversationSave;
import eu.quatavan.model.conversations.api.ConversationsHeaders;
import eu.quatavan.model.conversations.api.ConversationsUrl;
import eu.quatavan.model.conversations.api.MarkAsRead;
import eu.quatavan.model.routes.RoutesManager;
import eu.quatavan.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsManager
{
	public interface OnMarkAsReadResponse
	{
		void onResponse(boolean success);
	}

	public interface OnConversationResponse
	{
		void onResponse(Conversation result);
	}

	public interface OnConversationSaveResponse
	{
		void onResponse(ConversationSave result);
	}
	
	public interface OnConversationUpdateListener
	{
		/**
		 * Returns true when the listener handled the update; postConversationChange ORs these
		 * results, so one true is enough.
		 */
		boolean onConversationUpdate(int idConversation);
	}

	/**
	 * Created on the first getInstance call and then kept in this static field.
	 */
	private static ConversationsManager mInstance = null;

	public static ConversationsManager getInstance()
	{
		if (mInstance == null)
			mInstance = new ConversationsManager();
		return mInstance;
	}

	private ConversationsManager()
	{
		mHeaders = new ConversationsHeadersManager();
		mConversations = new SparseArray<>();
		mCallbacks = new ArrayList<>();
		mPendingConversations = new HashMap<>();
	}

	private ConversationsHeadersManager mHeaders;
	/**
	 * Conversations that have a server id, keyed by that id.
	 */
	private final SparseArray<Conversation> mConversations;
	/**
	 * Conversations with no server id yet, keyed by hash; the save methods other than
	 * saveConversationById look them up here.
	 */
	private final Map<String, Conversation> mPendingConversations;
	/**
	 * Accessed only inside blocks synchronized on this list.
	 */
	private final List<OnConversationUpdateListener> mCallbacks;

	public ConversationsHeadersManager getHeadersManager() { return mHeaders; }

	/**
	 * Empties both caches and the headers manager; registered callbacks are kept.
	 */
	public void clear()
	{
		mConversations.clear();
		mPendingConversations.clear();
		mHeaders.clear();
	}
	
	/**
	 * Drops only the id-keyed entry, so the next getConversationById requests it again; pending
	 * entries are untouched.
	 */
	public void clear(int idConversation)
	{
		mConversations.delete(idConversation);
	}
	
	public final void addConversationCallback(final OnConversationUpdateListener callback)
	{
		synchronized (mCallbacks)
		{
			// Null and duplicate registrations are ignored, so each listener is notified at most
			// once per update.
			if (callback != null && mCallbacks.contains(callback) == false)
				mCallbacks.add(callback);
		}
	}

	public final void removeConversationCallback(final OnConversationUpdateListener callback)
	{
		synchronized (mCallbacks)
		{
			mCallbacks.remove(callback);
		}
	}

	/**
	 * Every listener is called even after one returns true, because |= does not short-circuit; the
	 * result is true if any listener handled the id.
	 */
	private boolean postConversationChange(int idConversation)
	{
		boolean handled = false;
		synchronized (mCallbacks)
		{
			for (final OnConversationUpdateListener callback : mCallbacks)
				handled |= callback.onConversationUpdate(idConversation);
		}
		return handled;
	}

	public void getConversationById(int idConversation, final OnConversationResponse listener)
	{
		// A cached conversation is passed to the listener at once and no request is made.
		if (mConversations.indexOfKey(idConversation) >= 0)
		{
			listener.onResponse(mConversations.get(idConversation));
			return;
		}

		OtoApiTask.OnApiResponseExListener<Conversation> apiListener = new OtoApiTask.OnApiResponseExListener<Conversation>()
		{
			@Override
			public void onApiResponse(Conversation result, OtoApiException error)
			{
				handleConversationResponse(result, error, listener);
			}
		};

		ConversationsUrl url = ConversationsUrl.forConversationById(idConversation);
		OtoApiTask.factory(Conversation.class, apiListener).execute(url);
	}

	public void getConversationByUser(int idUserTo, final OnConversationResponse listener)
	{
		// reuse a cached conversation with this user that has no context
		for (int i=0; i<mConversations.size(); i++)
		{
			Conversation conv = mConversations.get(mConversations.keyAt(i));
			// idx is the slot in users whose id is compared against idUserTo.
			int idx = conv.users.getHimIndex();
			if (conv.users.get(idx).id == idUserTo && conv.hasContext() == false)
			{
				listener.onResponse(conv);
				return;
			}
		}
		
		OtoApiTask.OnApiResponseExListener<Conversation> apiListener = new OtoApiTask.OnApiResponseExListener<Conversation>()
		{
			@Override
			public void onApiResponse(Conversation result, OtoApiException error)
			{
				handleConversationResponse(result, error, listener);
			}
		};

		ConversationsUrl url = ConversationsUrl.forConversationByUser(idUserTo);
		OtoApiTask.factory(Conversation.class, apiListener).execute(url);
	}

	/**
	 * Always sends a request; reservation conversations are not looked up in the cache.
	 */
	public void getConversationByReservation(int idReservation, final OnConversationResponse listener)
	{
		OtoApiTask.OnApiResponseExListener<Conversation> apiListener = new OtoApiTask.OnApiResponseExListener<Conversation>()
		{
			@Override
			public void onApiResponse(Conversation result, OtoApiException error)
			{
				handleConversationResponse(result, error, listener);
			}
		};

		ConversationsUrl url = ConversationsUrl.forConversationByReservation(idReservation);
		OtoApiTask.factory(Conversation.class, apiListener).execute(url);
	}
	
	/**
	 * route must be non-null, since its fields go straight into the URL.
	 */
	public void getConversationByRoute(ConversationContext route, final OnConversationResponse listener)
	{
		OtoApiTask.OnApiResponseExListener<Conversation> apiListener = new OtoApiTask.OnApiResponseExListener<Conversation>()
		{
			@Override
			public void onApiResponse(Conversation result, OtoApiException error)
			{
				handleConversationResponse(result, error, listener);
			}
		};

		ConversationsUrl url = ConversationsUrl.forConversationByRoute(route.idRoute, route.idUserTo, 
				route.from, route.fromPt, route.to, route.toPt);
		OtoApiTask.factory(Conversation.class, apiListener).execute(url);	
	}

	/**
	 * Shared by all four getters. On an invalid response the errors are shown and the caller's
	 * listener is never called. A valid result with id 0 and hash h goes into
	 * mPendingConversations under h until a save assigns it an id.
	 */
	private void handleConversationResponse(Conversation result, OtoApiException error, OnConversationResponse listener)
	{
		if (BaseApiResponse.isValid(result, error) == false)
		{
			BaseApiResponse.showErrors(result, error);
			return;
		}

		// SparseArray.append still places the entry correctly when the key is smaller than
		// existing keys or already present.
		if (result.id > 0)
			mConversations.append(result.id, result);
		else 
			mPendingConversations.put(result.hash, result);
		
		listener.onResponse(result);
	}

	/**
	 * Requires the conversation to be cached by id, for example by getConversationById; otherwise
	 * it throws IllegalStateException before any request or local change.
	 */
	public void saveConversationById(int idConversation, String message, final OnConversationSaveResponse listener)
	{
		Conversation conv = mConversations.get(idConversation);
		if (conv == null)
			throw new IllegalStateException("Conversation not found");
		ConversationsUrl url = ConversationsUrl.forSaveById(message, idConversation);
		putNewMessage(conv, message);
		saveMessage(conv, url, listener);
	}

	/**
	 * hash comes from a getter result that had no id; after a successful save the hash no longer
	 * finds the conversation in the pending map.
	 */
	public void saveConversationByUser(String hash, String message, final OnConversationSaveResponse listener)
	{
		Conversation conv = mPendingConversations.get(hash);
		if (conv == null)
			throw new IllegalStateException("Pending conversation not found");
		ConversationsUrl url = ConversationsUrl.forSaveByUser(message, conv.users.getHimIdUser());
		putNewMessage(conv, message);
		saveMessage(conv, url, listener);
	}

	public void saveConversationByRoute(String hash, String message, final OnConversationSaveResponse listener)
	{
		Conversation conv = mPendingConversations.get(hash);
		if (conv == null)
			throw new IllegalStateException("Pending conversation not found");
		// contextRoute is read without a null check, so the pending conversation must carry a
		// route context.
		Conversation.ConversationContextRoute route = conv.contextRoute;
		ConversationsUrl url = ConversationsUrl.forSaveByRoute(message, route.id, conv.users.getHimIdUser(),
				route.from, route.fromPt, route.to, route.toPt);
		putNewMessage(conv, message);
		saveMessage(conv, url, listener);
	}

	public void saveConversationByReservation(String hash, int idReservation, String message, final OnConversationSaveResponse listener)
	{
		Conversation conv = mPendingConversations.get(hash);
		if (conv == null)
			throw new IllegalStateException("Pending conversation not found");
		// The reservation id comes from the caller, not from the pending conversation.
		ConversationsUrl url = ConversationsUrl.forSaveByReservation(message, idReservation);
		putNewMessage(conv, message);
		saveMessage(conv, url, listener);
	}

	/**
	 * Builds a provisional message with id 0, the local user's index in users as sender, and the
	 * current time. It is appended to messages and also stored as conv.message, which saveMessage
	 * reads next.
	 */
	private ConversationsHeaders.ConversationHeaderMessage putNewMessage(Conversation conv, String message)
	{
		ConversationsHeaders.ConversationHeaderMessage msg = new ConversationsHeaders.ConversationHeaderMessage();
		msg.content = message;
		msg.from = conv.users.getMeIndex();
		msg.id = 0;
		msg.isRead = false;
		msg.timeSent = DateUtils.currentTime();
		msg.timeSentString = DateUtils.currentDateTimeString();
		if (conv.messages == null)
			conv.messages = new ArrayList<>();
		conv.messages.add(msg);
		conv.message = msg;
		return msg;
	}

	/**
	 * conv.message is captured now, so the response patches the message this call added even if a
	 * later send replaces conv.message. On an invalid response nothing changes, the listener is
	 * not called, and the provisional message keeps id 0.
	 */
	private void saveMessage(final Conversation conv, ConversationsUrl url, final OnConversationSaveResponse listener)
	{
		final ConversationsHeaders.ConversationHeaderMessage sent = conv.message;
		OtoApiTask.OnApiResponseExListener<ConversationSave> apiListener = new OtoApiTask.OnApiResponseExListener<ConversationSave>()
		{
			@Override
			public void onApiResponse(ConversationSave result, OtoApiException error)
			{
				if (BaseApiResponse.isValid(result, error) == false)
				{
					BaseApiResponse.showErrors(result, error);
					return;
				}
				ConversationSave.ConversationUpdate upd = result.conversationUpdate;
				// On the first save of a pending conversation, the old hash is removed before it
				// is overwritten. Otherwise the stale entry would stay in the pending map.
				if (conv.id == 0) //new conv
				{
					mPendingConversations.remove(conv.hash);
					conv.id = upd.id;
					conv.hash = upd.hash;
					mConversations.append(conv.id, conv);
				}
				// sent is the message this request added locally. Server id and time go onto it,
				// and content and sender are copied back so the headers receive a complete
				// message.
				ConversationsHeaders.ConversationHeaderMessage msg = sent;
				if (msg != null)
				{
					msg.id = upd.message.id;
					msg.timeSent = upd.message.timeSent;
					msg.timeSentString = upd.message.timeSentString;
					upd.message.content = msg.content;
					upd.message.from = msg.from;
				}
				// The caller's listener runs before the headers manager receives the outgoing
				// update.
				listener.onResponse(result);
				mHeaders.onUpdateConversation(result.conversationUpdate, ConversationsHeadersManager.MessageType.OUTGOING, false);
			}
		};

		OtoApiTask.factory(ConversationSave.class, apiListener).execute(url);
	}

	/**
	 * listener may be null. It gets true only when result.result is positive, but the headers
	 * manager marks the conversation read on every valid response, even when result is 0.
	 */
	public void markAsRead(final int idConversation, final OnMarkAsReadResponse listener)
	{
		OtoApiTask.OnApiResponseExListener<MarkAsRead> apiListener = new OtoApiTask.OnApiResponseExListener<MarkAsRead>()
		{
			@Override
			public void onApiResponse(MarkAsRead result, OtoApiException error)
			{
				if (BaseApiResponse.isValid(result, error) == false)
				{
					BaseApiResponse.showErrors(result, error);
					return;
				}
				if (listener != null)
					listener.onResponse(result != null && result.result > 0);
				mHeaders.onMarkAsRead(idConversation);
			}
		};

		ConversationsUrl url = ConversationsUrl.forMarkAsRead(idConversation);
		OtoApiTask.factory(MarkAsRead.class, apiListener).execute(url);
	}
	
	/**
	 * Applies a pushed message. Only a conversation cached by id gets it; the message is then
	 * sorted into place and listeners are asked. The headers manager is always called, and its
	 * last flag is true when no listener handled the update, for example for an uncached id or
	 * when no listeners are registered.
	 */
	public void updateConversation(ConversationSave.ConversationUpdate convUpdate)
	{
		boolean handled = false;
		Conversation conv = mConversations.get(convUpdate.id);
		if (conv != null)
		{
			if (conv.messages == null)
				conv.messages = new ArrayList<>();
			conv.messages.add(convUpdate.message);
			conv.sortMessages();
			handled = postConversationChange(convUpdate.id);
		}
		mHeaders.onUpdateConversation(convUpdate, ConversationsHeadersManager.MessageType.INCOMING, handled == false);
	}
	
	/**
	 * Route context plus a target user; getConversationByRoute builds its URL from these fields.
	 */
	public static class ConversationContext extends RoutesManager.RouteContext implements Parcelable
	{
		public int idUserTo;

		public ConversationContext()
		{
			super();
		}
		
		@Override
		public boolean isValid()
		{
			// Valid only when the route context is valid and idUserTo is non-zero.
			return super.isValid() && idUserTo != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			// The write order must match the Parcel constructor: superclass fields first, then
			// idUserTo.
			dest.writeInt(this.idUserTo);
		}

		protected ConversationContext(Parcel in)
		{
			super(in);
			this.idUserTo = in.readInt();
		}

		public static final Parcelable.Creator<ConversationContext> CREATOR = new Parcelable.Creator<ConversationContext>()
		{
			@Override
			public ConversationContext createFromParcel(Parcel source)
			{
				return new ConversationContext(source);
			}

			@Override
			public ConversationContext[] newArray(int size)
			{
				return new ConversationContext[size];
			}
		};
	}
	
}
