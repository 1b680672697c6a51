/*
 * Serializable result of saving a message: conversation id, type, hash and the saved message.
 */
package eu.quatavan.rest.model.conversation;

import java.io.Serializable;

public class ConversationUpdate implements Serializable {

    private static final long serialVersionUID = 3192292988897514484L;

    public int id;

    public String type;

    public String hash;

    public ConversationHeader.Message message;
}
