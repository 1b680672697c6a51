/*
 * Response model for a list of upcoming trips, filled from JSON through @Key fields. It carries a
 * row count and a list of UpcomingTrip entries. Each entry has its owner User, subscriber Users,
 * from and to Address values, and Seat entries that nest a SeatUser. getConversationBundle turns
 * one trip into a ConversationsManager.ConversationContext, copying the route id, the owner's id
 * and both endpoints.
 */
package eu.quatavan.model.routes.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.OtoDateTime;
import eu.quatavan.api.gson.Time;
import eu.quatavan.model.conversations.ConversationsManager;

import java.util.List;

public class UpcomingTrips extends BaseApiResponse {

    private static final long serialVersionUID = 2071934875656345045L;

    /**
     * This count is read from the server as its own field; nothing here ties it to routes.size().
     */
    @Key
    public int foundRows;

    @Key
    public List<UpcomingTrip> routes;

    public static class UpcomingTrip {

        @Key
        public int idRoute;

        /**
         * Boxed, so a trip whose JSON lacks days keeps null rather than 0.
         */
        @Key
        public Integer days;

        @Key
        public Time tStart;

        @Key
        public Type type;

        @Key
        public OtoDate date;

        @Key
        public OtoDateTime dtActiveTo;

        @Key
        public String friendlyTerm;

        @Key
        public User user;

        @Key
        public List<User> subscribers;

        @Key
        public Address addressFrom;

        @Key
        public Address addressTo;

        @Key
        public List<Seat> seats;

        @Key
        public List<Integer> reservationsIds;

        /**
         * Needs user, addressFrom and addressTo to be non-null, or it throws NullPointerException.
         * Place names come from Address.toString() and coordinates from each address's point
         * field.
         */
        public ConversationsManager.ConversationContext getConversationBundle(){
            ConversationsManager.ConversationContext cro=new ConversationsManager.ConversationContext();
            cro.idRoute=idRoute;
            cro.idUserTo=user.idUser;
            cro.from=addressFrom.toString();
            cro.fromPt=addressFrom.point;
            cro.to=addressTo.toString();
            cro.toPt=addressTo.point;
            return cro;
        }
    }

    public static class User {
        @Key
        public int idUser;

        @Key
        public String name;

        @Key
        public String surname;

        @Key
        public String display;

        @Key
        public String pictureUrl;

    }

    /**
     * Unlike UpcomingTrip, a seat stores its addresses, points, times and price as raw strings.
     */
    public static class Seat {
        @Key
        public int idDriver;

        @Key
        public int idReservation;

        @Key
        public int idRoute;

        @Key
        public int idPassenger;

        @Key
        public String addressFrom;

        @Key
        public String addressTo;

        @Key
        public String timeFrom;

        @Key
        public String timeTo;

        @Key
        public String price;

        @Key
        public int distance;

        @Key
        public String pointFrom;

        @Key
        public String pointTo;

        @Key
        public double positionFrom;

        @Key
        public double positionTo;

        @Key
        public int rooms;

        @Key
        public String date;

        @Key
        public String status;

        @Key
        public String description;

        @Key
        public String searchType;

        /**
         * Boxed, so a seat without a carnet can stay null.
         */
        @Key
        public Integer idCarnet;

        @Key
        public Integer days;

        @Key
        public SeatUser user;


    }

    /**
     * A separate user shape for seats, with shortName and nameVisible that User lacks.
     */
    public static class SeatUser {
        @Key
        public String name;

        @Key
        public String pictureUrl;

        @Key
        public String shortName;

        @Key
        public String surname;

        @Key
        public int nameVisible;

        @Key
        public int idUser;
    }

}
