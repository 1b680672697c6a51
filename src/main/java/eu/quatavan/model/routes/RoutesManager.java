/*
 * A process-wide cache of route details keyed by route id, plus thin wrappers around the routes
 * API. getRoute(int, listener) serves a cached route while its expiration lies in the future;
 * otherwise it fetches the route, merges it and then notifies the listener. Each request builds a
 * URL through RoutesUrl and runs an OtoApiTask. Its callback shows errors on failure and calls the
 * listener only on success, so on failure the listener is never called. RouteContext is a
 * Parcelable value holding a route id and its two endpoints.
 */
package eu.quatavan.model.routes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiTask.OnApiResponseExListener;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.common.BooleanActionResponse;
import eu.quatavan.model.routes.api.RouteDetails;
import eu.quatavan.model.routes.api.RoutesUrl;
import eu.quatavan.model.routes.api.UpcomingTrips;
import eu.quatavan.model.session.OtoSession;

import java.util.Date;
import java.util.List;

public class RoutesManager {
    private static final String TAG = RoutesManager.class.getCanonicalName();
    /**
     * Lifetime of a cached route, counted from the moment it was merged.
     */
    private static final long EXPIRATION_TIME_MSEC = 10 * 60 * 1000; // 10 min
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RoutesManager mInstance;
    /**
     * Parallel maps keyed by route id: merge writes both and clear empties both. isValid consults
     * only the expiration map.
     */
    private SparseArray<RouteDetails.Route> mRoutes = new SparseArray<>();
    private SparseArray<Date> mExpirations = new SparseArray<>();

    private RoutesManager() {
    }

    /**
     * Returns the RoutesManager instance
     *
     * @return instance
     */
    public static RoutesManager getInstance() {
        if (mInstance == null) {
            mInstance = new RoutesManager();
        }
        return mInstance;
    }

    /**
     * After clearing, every getRoute(int, listener) call goes to the network until routes are
     * merged again.
     */
    public void clear() {
        mRoutes.clear();
        mExpirations.clear();
    }

    public boolean isValid(int idRoute) {
        Date expiration = mExpirations.get(idRoute);
        // An unknown id has no expiration and yields false. Otherwise the route is valid only
        // while now is strictly before its expiration; a route merged at time T ms stays valid
        // until T+600000.
        return expiration != null ? new Date().before(expiration) : false;
    }

    /**
     * Merges (replace or insert) the route into manager local storage
     *
     * @param route
     */
    private void merge(RouteDetails.Route route) {
        // Replaces any existing entry for the id and restarts its expiration from now.
        mRoutes.put(route.idRoute, route);
        mExpirations.put(route.idRoute, new Date(System.currentTimeMillis() + EXPIRATION_TIME_MSEC));
    }

    /**
     * Load route details in callback listener
     *
     * @param idRoute
     * @param listener
     */
    public void getRoute(final int idRoute, final OnRouteLoadListener listener) {
        // A cache hit needs both a stored route and an unexpired expiration. On a hit the listener
        // is called synchronously; on a miss it is called later from the API callback.
        if (mRoutes.indexOfKey(idRoute) >= 0 && isValid(idRoute)) {
            if (listener != null) {
                listener.onRouteLoad(mRoutes.get(idRoute));
            }
        } else {
            OnApiResponseExListener<RouteDetails> callback = new OnApiResponseExListener<RouteDetails>() {
                @Override
                public void onApiResponse(RouteDetails result, OtoApiException errors) {
                    if (!BaseApiResponse.isValid(result, errors)) {
                        BaseApiResponse.showErrors(result, errors);
                    } else {
                        Log.d(TAG, "getRoute: " + result.details.idRoute);
                        // The route is stored under the id it carries, and the listener is then
                        // given whatever is stored under the requested id.
                        RoutesManager.this.merge(result.details);
                        if (listener != null) {
                            listener.onRouteLoad(mRoutes.get(idRoute));
                        }
                    }
                }
            };
            OtoApiUrl url = RoutesUrl.forDetails(idRoute);
            OtoApiTask.factory(RouteDetails.class, callback).execute(url);
        }
    }

    /**
     * Load route details in callback listener
     *
     * @param idRoute
     * @param listener
     */
    public void getRoute(final int idRoute, String from, com.google.android.gms.maps.model.LatLng fromPt,
                         String to, com.google.android.gms.maps.model.LatLng toPt, final OnRouteLoadListener listener) {
        // Bypasses the cache completely: it neither reads nor merges, and it hands the fetched
        // details straight to the listener. The endpoint names and points are passed to
        // RoutesUrl.forDetails together with the id.
        OnApiResponseExListener<RouteDetails> callback = new OnApiResponseExListener<RouteDetails>() {
            @Override
            public void onApiResponse(RouteDetails result, OtoApiException errors) {
                if (!BaseApiResponse.isValid(result, errors)) {
                    BaseApiResponse.showErrors(result, errors);
                } else {
                    Log.d(TAG, "getRoute: " + result.details.idRoute);
                    if (listener != null) {
                        listener.onRouteLoad(result.details);
                    }
                }
            }
        };
        OtoApiUrl url = RoutesUrl.forDetails(idRoute, from, fromPt, to, toPt);
        OtoApiTask.factory(RouteDetails.class, callback).execute(url);
    }

    /**
     * Loads list of upcoming user trips in callback listener
     *
     * @param from     - number of rows from top
     * @param limit    - number of rows for pagination
     * @param listener - callback listener
     */
    public void loadUpcomingTrips(final int from, final int limit, final OnUpcomingTripsLoadListener listener) {
        OnApiResponseExListener<UpcomingTrips> apiCall = new OnApiResponseExListener<UpcomingTrips>() {
            @Override
            public void onApiResponse(UpcomingTrips result, OtoApiException errors) {
                if (!BaseApiResponse.isValid(result, errors)) {
                    BaseApiResponse.showErrors(result, errors);
                } else {
                    if (listener != null) {
                        listener.onLoad(result.routes, result.foundRows);
                    }
                }
            }
        };

        // With no logged-in session no request is sent, and the listener is never called.
        if (OtoSession.getInstance().isLogged()) {
            OtoApiUrl url = RoutesUrl.forUpcomingTrips(from, limit);
            OtoApiTask.factory(UpcomingTrips.class, apiCall).execute(url);
        }
    }

    /**
     * Loads list of upcoming carnet routes in callback listener
     * @param from     - number of rows from top
     * @param limit    - number of rows for pagination
     * @param carnetIds - ids of the carnets to load routes for
     * @param listener - callback listener
     */
    public void loadCarnetUpcomingRoutes(final int from, final int limit, Integer[] carnetIds,
                                         final OnUpcomingTripsLoadListener listener) {
        OnApiResponseExListener<UpcomingTrips> apiCall = new OnApiResponseExListener<UpcomingTrips>() {
            @Override
            public void onApiResponse(UpcomingTrips result, OtoApiException errors) {
                if (!BaseApiResponse.isValid(result, errors)) {
                    BaseApiResponse.showErrors(result, errors);
                } else {
                    if (listener != null) {
                        listener.onLoad(result.routes, result.foundRows);
                    }
                }
            }
        };

        // As in loadUpcomingTrips, no request is sent and the listener is never called without a
        // logged-in session.
        if (OtoSession.getInstance().isLogged()) {
            OtoApiUrl url = RoutesUrl.forCarnetUpcomingRoutes(from, limit, carnetIds);
            OtoApiTask.factory(UpcomingTrips.class, apiCall).execute(url);
        }
    }

    /**
     * Set new date/time for ride
     *
     * @param idRoute
     * @param date
     * @param listener
     * @param loaderContext
     */
    public void setTripDateTime(final int idRoute, Date date, final OnActionCompleteListener listener,
                                Context loaderContext) {
        // A null date throws here, before any request is built.
        Log.d(TAG, "setTripDateTime: idRoute=" + idRoute + ", date=" + date.getTime());
        OnApiResponseExListener<BooleanActionResponse> apiCall = new OnApiResponseExListener<BooleanActionResponse>()
        {
            @Override
            public void onApiResponse(BooleanActionResponse result, OtoApiException errors) {
                if (!BaseApiResponse.isValid(result, errors)) {
                    BaseApiResponse.showErrors(result, errors);
                } else {
                    // The listener receives the boolean result field of the response.
                    if (listener != null)
                        listener.onActionComplete(result.result);
                }
            }
        };
        OtoApiUrl url = RoutesUrl.forSetTripDateTime(idRoute, date);
        // loaderContext is passed to showLoaderForContext before the request executes.
        OtoApiTask.factory(BooleanActionResponse.class, apiCall)
                .showLoaderForContext(loaderContext)
                .execute(url);
    }

    /**
     * Cancel trip
     *
     * @param idRoute
     * @param date
     * @param listener
     * @param loaderContext
     */
    public void cancelTrip(final int idRoute, final Date date, final OnActionCompleteListener listener,
                                Context loaderContext) {
        // Same request and callback flow as setTripDateTime, but built with
        // RoutesUrl.forCancelTrip.
        OnApiResponseExListener<BooleanActionResponse> apiCall = new OnApiResponseExListener<BooleanActionResponse>()
        {
            @Override
            public void onApiResponse(BooleanActionResponse result, OtoApiException errors) {
                if (!BaseApiResponse.isValid(result, errors)) {
                    BaseApiResponse.showErrors(result, errors);
                } else {
                    if (listener != null)
                        listener.onActionComplete(result.result);
                }
            }
        };
        OtoApiUrl url = RoutesUrl.forCancelTrip(idRoute, date);
        OtoApiTask.factory(BooleanActionResponse.class, apiCall)
                .showLoaderForContext(loaderContext)
                .execute(url);
    }

    public interface OnUpcomingTripsLoadListener {
        void onLoad(List<UpcomingTrips.UpcomingTrip> routes, int foundRows);
    }

    public interface OnActionCompleteListener {
        void onActionComplete(boolean result);
    }

    /**
     * Receives either a cached route or freshly fetched details, depending on which getRoute
     * overload was used.
     */
    public interface OnRouteLoadListener {
        void onRouteLoad(RouteDetails.Route route);
    }

    /**
     * Ride context value object
     */
    public static class RouteContext implements Parcelable {
        public int idRoute;
        public String from;
        public String to;
        public com.google.android.gms.maps.model.LatLng fromPt;
        public com.google.android.gms.maps.model.LatLng toPt;

        public RouteContext() {
        }

        /**
         * Requires a non-zero id, non-empty from and to texts, and a from point; toPt is not
         * checked.
         */
        public boolean isValid() {
            return idRoute != 0 && from != null && from.length() > 0 && fromPt != null &&
                    to != null && to.length() > 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (id, from, to, fromPt, toPt) must match the read order in the Parcel
            // constructor, or the fields are restored shifted.
            dest.writeInt(this.idRoute);
            dest.writeString(this.from);
            dest.writeString(this.to);
            dest.writeParcelable(this.fromPt, 0);
            dest.writeParcelable(this.toPt, 0);
        }

        protected RouteContext(Parcel in) {
            this.idRoute = in.readInt();
            this.from = in.readString();
            this.to = in.readString();
            // The LatLng class loader is passed so readParcelable can resolve the stored point
            // type.
            this.fromPt = in.readParcelable(com.google.android.gms.maps.model.LatLng.class.getClassLoader());
            this.toPt = in.readParcelable(com.google.android.gms.maps.model.LatLng.class.getClassLoader());
        }

        /**
         * Required by Parcelable, so that Android can rebuild instances from a Parcel through the
         * protected constructor.
         */
        public static final Creator<RouteContext> CREATOR = new Creator<RouteContext>() {
            @Override
            public RouteContext createFromParcel(Parcel source) {
                return new RouteContext(source);
            }

            @Override
            public RouteContext[] newArray(int size) {
                return new RouteContext[size];
            }
        };
    }
}
