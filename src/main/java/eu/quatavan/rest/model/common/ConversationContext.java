/*
 * Conversation context for a route: the route id plus the start and end texts and points.
 * getConversationBundle copies these, together with the recipient id, into the conversation
 * manager's own context type. The LatLng objects are shared by reference, not copied.
 */
package eu.quatavan.rest.model.common;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.conversation.ConversationManager;

public class ConversationContext {

    public Integer idRoute;

    public String from;
    public LatLng fromPt;

    public String to;
    public LatLng toPt;

    public ConversationManager.ConversationContext getConversationBundle(int idUserTo) {
        ConversationManager.ConversationContext bundle = new ConversationManager.ConversationContext();
        bundle.idUserTo = idUserTo;
        bundle.idRoute = idRoute;
        bundle.from = from;
        bundle.fromPt = fromPt;
        bundle.to = to;
        bundle.toPt = toPt;
        return bundle;
    }

}
