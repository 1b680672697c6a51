/*
 * Keeps route details fetched from RouteApi in a process-wide singleton and caches each one by
 * route id and trip date for ten minutes. getRoute by id and date answers from the cache while an
 * entry is fresh; otherwise it fetches the details and stores them. The variant that takes search
 * points always fetches and never stores. Results reach callers only through listener callbacks,
 * and REST failures are shown through RestError without calling the listener. RouteContext carries
 * a route id, both endpoints and a date between screens as a Parcelable.
 */
package eu.quatavan.model.route;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.CarnetApi;
import eu.quatavan.rest.model.common.SearchType;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.RouteSearch;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.ParcelableUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RouteManager {
    private static final String TAG = RouteManager.class.getName();

    /**
     * Created on the first getInstance call and then kept; clear empties the cache but keeps the
     * instance.
     */
    private static RouteManager mInstance = null;
    /**
     * mRoutes and mExpirations share the keys built by getKey; merge writes both together, and
     * clear empties both.
     */
    private Map<String, RouteDetails> mRoutes = new HashMap<>();
    private Map<String, Date> mExpirations = new HashMap<>();

    /**
     * 1000 ms times 60 times 10 gives 600000 ms, which is ten minutes.
     */
    private static final long EXPIRATION_TIME_MSEC = 1000L * 60 * 10;

    public interface OnRouteLoadListener {
        void onRouteLoad(RouteDetails details);
    }

    public interface OnCarnetUpcomingTripsLoadListener {
        void onLoad(List<UpcomingTrip> trips, int foundRows);
    }

    private RouteManager() {
    }

    public static RouteManager getInstance() {
        if(mInstance == null) {
            mInstance = new RouteManager();
        }

        return mInstance;
    }

    public void clear() {
        mRoutes.clear();
        mExpirations.clear();
    }

    public boolean isValid(String key) {
        // A key with no expiry, such as one never merged or one removed by clear, is invalid.
        Date expiration = mExpirations.get(key);
        return (expiration != null) && (new Date().before(expiration));
    }

    private String getKey(int idRoute, Date date) {
        // A null date gives an empty suffix, so route 42 without a date maps to "42__"; with a
        // date, the SQL_DATE text follows the two underscores.
        String sDate =  ((date != null) ? DateUtils.format(DateUtils.Format.SQL_DATE, date) : "");
        return String.valueOf(idRoute) + "__" + sDate;
    }

    private void merge(RouteDetails details) {
        // The key comes from the response's own route id and trip date, not from the arguments of
        // the request that produced it.
        String key = getKey(details.idRoute, details.trip.date);
        mRoutes.put(key, details);
        // Each merge restarts the ten-minute window for that key.
        mExpirations.put(key, new Date(System.currentTimeMillis() + EXPIRATION_TIME_MSEC));
    }

    public void getRoute(int idRoute, Date date, OnRouteLoadListener listener) {
        String key = getKey(idRoute, date);
        // An expired entry is left in place and fetched again; merge then overwrites it along with
        // its expiry.
        if(mRoutes.containsKey(key)) {
            if(isValid(key)) {
                if (listener != null) {
                    listener.onRouteLoad(mRoutes.get(key));
                }

                return;
            }
        }

        // On a cache miss or a stale entry, the listener is called later and only on success, so a
        // failed request never reaches it.
        RouteApi.getDetails(idRoute, date, new RestCallback<RouteApi.RouteDetailsResponse>() {
            @Override
            public void failure(RestError arg0, RetrofitError arg1) {
                arg0.show();
            }

            @Override
            public void success(RouteApi.RouteDetailsResponse results, Response arg1) {
                Log.d(TAG, "getRoute: " + results.details.idRoute);
                RouteManager.this.merge(results.details);

                if (listener != null) {
                    listener.onRouteLoad(results.details);
                }
            }
        });
    }

    public void getRoute(RouteContext context, OnRouteLoadListener listener) {
        // An invalid context skips the request, and the listener is never called.
        if(context.isValid()) {
            getRoute(context.idRoute, context.date, context.from, context.fromPt, context.to, context.toPt, listener);
        }
    }
    /**
     * This variant neither reads nor writes the cache, so every call goes to the server.
     */
    public void getRoute(int idRoute, Date date, String from, LatLng fromPt, String to, LatLng toPt, OnRouteLoadListener listener) {
        RouteApi.getDetails(idRoute, date, from, fromPt, to, toPt, new RestCallback<RouteApi.RouteDetailsResponse>() {
            @Override
            public void failure(RestError arg0, RetrofitError arg1) {
                arg0.show();
            }

            @Override
            public void success(RouteApi.RouteDetailsResponse results, Response arg1) {
                Log.d(TAG, "getRoute: "+ results.details.idRoute);

                if (listener != null) {
                    listener.onRouteLoad(results.details);
                }
            }
        });
    }

    public void loadCarnetUpcomingRoutes(int from, int rows, OnCarnetUpcomingTripsLoadListener listener) {
        // When no user is logged in, nothing is requested and the listener is not called.
        if(OtoSession.getInstance().isLogged()) {
            CarnetApi.upcomingRoutes(from, rows, new RestCallback<CarnetApi.UpcomingResponse>() {

                @Override
                public void failure(RestError arg0, RetrofitError arg1) {
                    arg0.show();
                }

                @Override
                public void success(CarnetApi.UpcomingResponse results, Response arg1) {
                    if (listener != null) {
                        // foundRows is passed on as the server returned it, together with the
                        // trips list.
                        listener.onLoad(results.routes, results.foundRows);
                    }
                }
            });
        }
    }

    public static class RouteContext implements Parcelable {
        public int idRoute;
        public String from;
        public String to;
        public LatLng fromPt;
        public LatLng toPt;
        public Date date;

        public RouteContext() {

        }

        public RouteContext(int idRoute, String from, LatLng fromPt, String to, LatLng toPt, Date date) {
            this.idRoute = idRoute;
            this.from = from;
            this.fromPt = fromPt;
            this.to = to;
            this.toPt = toPt;
            this.date = date;
        }

        /**
         * Takes the id and both endpoints from the search's FROM and TO spots; date is not touched
         * and keeps its earlier value.
         */
        public void fill(RouteSearch search) {
            Spots.Spot spotFrom = search.spots.getSpot(Spots.Spot.SpotType.FROM);
            Spots.Spot spotTo = search.spots.getSpot(Spots.Spot.SpotType.TO);
            idRoute = search.idRoute;
            from = spotFrom.address.full;
            fromPt = spotFrom.address.point;
            to = spotTo.address.full;
            toPt = spotTo.address.point;
        }

        /**
         * A route id of 0 counts as unset, so a context is valid only with a nonzero id and both
         * endpoints.
         */
        public boolean isValid() {
            return (idRoute != 0) && hasContext();
        }

        public boolean hasContextFrom() {
            // An endpoint counts only when it has both non-empty text and a point.
            return !TextUtils.isEmpty(from) && (fromPt != null);
        }

        public boolean hasContextTo() {
            return !TextUtils.isEmpty(to) && (toPt != null);
        }

        public boolean hasContext() {
            return hasContextFrom() && hasContextTo();
        }

        /**
         * Both endpoints give ROUTE, and that case is checked first; otherwise FROM alone gives
         * POINT_FROM, TO alone gives POINT_TO, and neither gives NO_SEARCH.
         */
        public SearchType getSearchType() {
            SearchType ret = SearchType.NO_SEARCH;

            if(hasContext()) {
                ret = SearchType.ROUTE;
            } else if(hasContextFrom()) {
                ret = SearchType.POINT_FROM;
            } else if(hasContextTo()) {
                ret = SearchType.POINT_TO;
            }

            return ret;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the Parcel constructor: id, from, to, fromPt, toPt,
            // date.
            dest.writeInt(this.idRoute);
            dest.writeString(this.from);
            dest.writeString(this.to);
            dest.writeParcelable(this.fromPt, 0);
            dest.writeParcelable(this.toPt, 0);
            ParcelableUtils.write(dest, this.date);
        }

        public static final Parcelable.Creator<RouteContext> CREATOR = new Parcelable.Creator<RouteContext>() {
            public RouteContext createFromParcel(Parcel source) {
                return new RouteContext(source);
            }

            public RouteContext[] newArray(int size) {
                return new RouteContext[size];
            }
        };

        protected RouteContext(Parcel in) {
            this.idRoute = in.readInt();
            this.from = in.readString();
            this.to = in.readString();
            this.fromPt = in.readParcelable(LatLng.class.getClassLoader());
            this.toPt = in.readParcelable(LatLng.class.getClassLoader());
            this.date = ParcelableUtils.readDate(in);
        }
    }
}
