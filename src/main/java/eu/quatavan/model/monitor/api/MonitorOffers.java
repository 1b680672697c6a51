/*
 * Response carrying a list of monitored offers. Each offer gives a route id and type, start and
 * end addresses, a date and start time, a price and a readable term. It also gives the time the
 * offer stays active until, the offering user, and optional day and room counts. The parser fills
 * these fields through their @Key annotations.
 */
package eu.quatavan.model.monitor.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.OtoDateTime;
import eu.quatavan.api.gson.Time;
import eu.quatavan.model.routes.api.Address;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.routes.api.UpcomingTrips;
import eu.quatavan.model.search.api.SearchRoutes;

import java.io.Serializable;
import java.util.List;

public class MonitorOffers extends BaseApiResponse {
    private static final long serialVersionUID = -8474648572035590115L;

    @Key
    public List<MonitorOffer> offers;

    public static class MonitorOffer implements Serializable {
        private static final long serialVersionUID = 1341817886938741326L;

        @Key
        public int idRoute;

        @Key
        public Type type;

        @Key
        public Address addressFrom;

        @Key
        public Address addressTo;

        @Key
        public OtoDate date;

        @Key
        public Time tStart;

        @Key
        public SearchRoutes.Price price;

        @Key
        public String friendlyTerm;

        @Key
        public OtoDateTime dtActiveTo;

        @Key
        public UpcomingTrips.User user;

        /**
         * Days and rooms are boxed Integers, unlike idRoute, so an absent value stays null instead
         * of becoming 0.
         */
        @Key
        public Integer days;

        @Key
        public Integer rooms;
    }
}
