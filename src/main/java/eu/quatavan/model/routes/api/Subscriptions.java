/*
 * Response model for a set of route subscriptions, filled from JSON through @Key fields, with Gson
 * @SerializedName names on the enum constants. The top-level map holds Subscription entries. Each
 * entry holds route timing, status, date type and the ids of subscribers and reservations, plus a
 * list of SubscriptionTerm entries. Each term has its own TermStatus and timestamps.
 */
package eu.quatavan.model.routes.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.SqlDate;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.Time;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Subscriptions extends BaseApiResponse {

    private static final long serialVersionUID = -2386119609747410555L;

    /**
     * The map is keyed by Integer; the key's meaning is not fixed here.
     */
    @Key
    public Map<Integer, Subscription> subscriptions;

    public static class Subscription {

        @Key
        public int idRoute;

        @Key
        public int days;

        @Key
        public Time tStart;

        @Key
        public Time tEnd;

        @Key
        public List<SubscriptionTerm> terms;

        @Key
        public SqlDate date;

        @Key
        public Status status;

        @Key
        public DateType dateType;

        @Key
        public SqlDateTimeSec dtCreate;

        @Key
        public SqlDateTimeSec dtActiveTo;

        @Key
        public List<Integer> subscribers;

        @Key
        public List<Integer> reservations;
    }

    /**
     * Term states use the same lowercase JSON and toString convention as Status.
     */
    public static enum TermStatus {
        @SerializedName(value = "cancelled")
        CANCELLED,
        @SerializedName(value = "confirmed")
        CONFIRMED,
        @SerializedName(value = "deleted")
        DELETED,
        @SerializedName(value = "suspended")
        SUSPENDED;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static class SubscriptionTerm {
        @Key
        public SqlDateTimeSec dtUpdate;

        @Key
        public SqlDateTimeSec dtCreate;

        @Key
        public TermStatus status;

        @Key
        @SerializedName(value = "idDate")
        public SqlDate date;

        @Key
        public int idRouteDerived;
    }

}
