/*
 * Full conversation: header fields plus its message list and an optional linked reservation.
 */
package eu.quatavan.rest.model.conversation;

import eu.quatavan.rest.model.reservation.ReservationDetails;

import java.util.Collections;
import java.util.List;

public class Conversation extends ConversationHeader {

    public List<Message> messages;

    public ReservationDetails reservation;

    /**
     * Sorts messages by send time, oldest first.
     */
    public void sortMessages() {
        // Needs non-null messages and timeSent values; the sort is stable, so equal times keep
        // their order.
        Collections.sort(messages, (m1, m2) -> Long.compare(m1.timeSent.getTime(), m2.timeSent.getTime()));
    }

}
