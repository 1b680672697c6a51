/*
 * Response to a saved message: it echoes the conversation id, type and hash along with the stored
 * message as a header entry.
 */
package eu.quatavan.model.conversations.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

public class ConversationSave extends BaseApiResponse implements Serializable {

    @Key
    public ConversationUpdate conversationUpdate;

    public static class ConversationUpdate implements Serializable {

        @Key
        public int id;
        @Key
        public String type;
        @Key
        public String hash;
        @Key
        public ConversationsHeaders.ConversationHeaderMessage message;

        private static final long serialVersionUID = 3192292988897514484L;

    }

    private static final long serialVersionUID = 3249885230264293326L;

}
