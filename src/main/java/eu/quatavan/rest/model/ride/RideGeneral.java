/*
 * Describes a ride as a whole rather than a single day: its users plus abstract getters for id,
 * type, repetition, addresses, dates, caption and activity. Subclasses supply these from either a
 * route or a reservation, and RideType tells the two kinds apart.
 */
package eu.quatavan.rest.model.ride;

import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.ReservationAddress;
import eu.quatavan.rest.model.route.Route;

import java.util.List;

public abstract class RideGeneral {
    public enum RideType {
        ROUTE, RESERVATION
    }

    /**
     * A user of the whole ride, carrying their own addresses and, for passengers, the reservation
     * that sets their conversation context.
     */
    public static class User extends eu.quatavan.rest.model.common.User {
        public Role              role;
        public Address           addressFrom;
        public Address           addressTo;
        public ReservationAddress reservation;
        public String            conversationHash;

        /**
         * Builds a context only for users with a reservation; addressFrom and addressTo must then
         * be non-null, since their fields are read directly.
         */
        public ConversationManager.ConversationContext getConversationContext() {
            if (reservation != null) {
                ConversationManager.ConversationContext context = new ConversationManager.ConversationContext();
                context.idUserTo = idUser;
                context.idRoute = reservation.idRoute;
                context.from = addressFrom.full;
                context.fromPt = addressFrom.point;
                context.to = addressTo.full;
                context.toPt = addressTo.point;
                return context;
            }
            return null;
        }
    }

    public List<User> users;

    public abstract int getId();

    public abstract RideType getType();

    public abstract boolean isCyclic();

    public abstract Integer getDays();

    public abstract Address getAddressFrom();

    public abstract Address getAddressTo();

    public abstract Route.DateType getDateType();

    public abstract CharSequence getTerm(boolean relative);

    public abstract CharSequence getCaption();

    public abstract boolean isActive();

    /**
     * Any single user is enough here, unlike RideDay.hasCommuters, which needs more than one.
     */
    public boolean hasCommuters() {
        return users != null && users.size() > 0;
    }
}
