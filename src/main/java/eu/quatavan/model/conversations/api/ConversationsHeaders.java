/*
 * Models the conversation list response: a page of conversation headers, each with its last
 * message, its two participants and an optional route context. The participant pair is keyed "1"
 * and "2" in JSON, and it resolves which side is the logged-in user by comparing user1's id with
 * the session user's id. Messages can be cloned, and participants provide a shortened display
 * name.
 */
package eu.quatavan.model.conversations.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.model.session.OtoSession;

import java.io.Serializable;
import java.util.List;

public class ConversationsHeaders extends BaseApiResponse implements Serializable {

    @Key
    public int foundRows;
    @Key
    public List<ConversationHeader> conversations;

    public static class ConversationHeader implements Serializable {

        @Key
        public int id;
        @Key
        public String title;
        @Key
        public String hash;
        @Key
        public int unread;
        @Key
        public int from;
        @Key
        public int to;
        @Key
        public ConversationHeaderMessage message;
        @Key
        public ConversationHeaderUserList users;
        @Key
        public Conversation.ConversationContextRoute contextRoute;

        private static final long serialVersionUID = 1352843326597522324L;

    }

    public static class ConversationHeaderMessage implements Serializable, Cloneable {

        @Key
        public int id;
        @Key
        public int from;
        @Key
        public String content;
        @Key
        public int timeSent;
        @Key
        public String timeSentString;
        @Key
        public boolean isRead;

        /**
         * Object.clone makes a field-by-field copy. All fields are primitives or immutable
         * Strings, so the copy is fully independent. The class implements Cloneable, so the
         * checked exception can only be rethrown unchecked here.
         */
        @Override
        public ConversationHeaderMessage clone() {
            try {
                return (ConversationHeaderMessage) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        private static final long serialVersionUID = 4126143481533805763L;

    }

    public static class ConversationHeaderUserList implements Serializable {

        @Key("1")
        @SerializedName("1")
        public ConversationHeaderUser user1;
        @Key("2")
        @SerializedName("2")
        public ConversationHeaderUser user2;

        /**
         * Returns 1 only when user1 is the session user. Otherwise it returns 2, including when
         * neither user matches.
         */
        public int getMeIndex() {
            int idUser = OtoSession.getInstance().getUser().idUser;
            return user1.id == idUser ? 1 : 2;
        }

        /**
         * Always returns the opposite index of getMeIndex, so if user1 is not the session user,
         * user1 is taken to be the other party.
         */
        public int getHimIndex() {
            int idUser = OtoSession.getInstance().getUser().idUser;
            return user1.id == idUser ? 2 : 1;
        }

        public int getHimIdUser() {
            return get(getHimIndex()).id;
        }

        /**
         * Only indexes 1 and 2 are valid, and any other value throws.
         */
        public ConversationHeaderUser get(int idx) {
            switch (idx) {
                case 1:
                    return user1;
                case 2:
                    return user2;
                default:
                    throw new RuntimeException("Undefined user index");
            }
        }

        private static final long serialVersionUID = 2033848900551261505L;

    }

    public static class ConversationHeaderUser implements Serializable {

        @Key
        public int id;
        @Key
        public String shortName;
        @Key
        public String photoUrl;
        @Key
        public String url;
        @Key
        public String phoneUrl;
        @Key
        public String position;
        @Key
        public String hash;

        /**
         * Keeps the text up to and including the first space. For example, "First Last" becomes
         * "First " with a trailing space, while a name with no space is returned whole.
         */
        public String getName() {
            int pos = shortName.indexOf(" ");
            return  pos == -1 ? shortName : shortName.substring(0, pos + 1);
        }

        private static final long serialVersionUID = -29180502356977052L;

    }

    private static final long serialVersionUID = 1768791189433136714L;

}
