/*
 * Response holding a list of matched routes. Each entry reuses the searched-route fields and adds
 * a match id, a read flag and a match type that Gson maps from the wire strings "monitor" and
 * "route".
 */
package eu.quatavan.model.monitor.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.model.search.api.SearchRoutes;

import java.io.Serializable;
import java.util.List;

public class MatchedRoutes extends BaseApiResponse {
    private static final long serialVersionUID = -1365491663648412730L;

    @Key
    public List<MatchedRoute> routes;

    public enum MatchType {
        /**
         * SerializedName ties each constant to its lower-case wire value, so Gson reads "route" as
         * ROUTE.
         */
        @SerializedName ("monitor") MONITOR,
        @SerializedName ("route") ROUTE
    }

    public static class MatchedRoute extends SearchRoutes.SearchedRoute implements Serializable {
        private static final long serialVersionUID = 1363320624853399833L;

        @Key
        public int idRouteMatch;

        @Key
        public boolean isRead;

        @Key
        public MatchType matchType;
    }

}
