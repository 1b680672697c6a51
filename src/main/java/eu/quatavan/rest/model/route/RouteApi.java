/*
 * Wraps the route REST endpoints (search, add, details, broadcast, remove and price calculation)
 * behind static methods and two builders that share one Retrofit proxy. Static methods turn dates
 * into SQL date strings and points into lon/lat strings before they call the proxy, and results
 * come back through a RestCallback. Search gathers search criteria, checks them in execute and
 * then calls search. AddRoute fills in derived values in update (the missing start or end time,
 * the default rooms, the suggested price), checks them in validate, and then serves as the request
 * body itself: Retrofit streams it through writeTo as form fields and returns an Observable. Both
 * builders are Parcelable, so their state can be saved and restored across Android components.
 */
package eu.quatavan.rest.model.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.common.SearchType;
import eu.quatavan.rest.service.PostBodyBuilder;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoSecurity;
import eu.quatavan.util.ParcelableUtils;
import eu.quatavan.util.Validate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedOutput;

import rx.Observable;

public class RouteApi {

    /**
     * Retrofit proxy definition. Each void method that takes a trailing callback delivers its
     * result through that callback, and addRoute instead returns an Observable.
     */
    interface RouteApiInterface {
        /**
         * The polyline goes in the form body and every other criterion goes in the query string.
         * Retrofit leaves out null query and field values, so criteria the builder never set are
         * not sent.
         */
        @FormUrlEncoded
        @POST("/api/rest/v2/route/search")
        void search(
                @Field("pline") String pline,
                @Query("search_from") String from,
                @Query("search_fromPt") String fromPt,
                @Query("search_to") String to,
                @Query("search_toPt") String toPt,
                @Query("search_type") SearchType search_type,
                @Query("type") Route.Type type,
                @Query("dateType") Route.DateType dateType,
                @Query("date") String date,
                @Query("days") Integer days,
                @Query("idCarnet") Integer idCarnet,
                @Query("visibility") Visibility visibility,
                @Query("offset") Integer offset,
                @Query("limit") Integer limit,
                RestCallback<RouteSearchResponse> callback);


        /**
         * This method is not marked as form-encoded because AddRoute writes its own bytes as a
         * TypedOutput. The header declares the same content type that AddRoute.mimeType returns.
         */
        @Headers("Content-Type: application/x-www-form-urlencoded")
        @POST("/api/rest/v2/route/add-route")
        Observable<RouteAddResponse> addRoute(@Body Builder.AddRoute args);

        /**
         * The hash is always sent with the id. The date and the from/to names and points are
         * optional and are dropped when null.
         */
        @GET("/api/rest/v2/route/details")
        void details(
                @Query("id") int idRoute,
                @Query("hash") String hash,
                @Query("date") String date,
                @Query("from") String from,
                @Query("fromPt") String fromPt,
                @Query("to") String to,
                @Query("toPt") String toPt,
                RestCallback<RouteDetailsResponse> callback
        );

        @GET("/api/rest/v2/route/broadcast")
        void broadcast(@Query("idRoute") int idRoute, RestCallback<EmptyResponse> callback);

        @GET("/api/rest/v2/route/remove")
        void removeRoute(@Query("idRoute") int idRoute, RestCallback<EmptyResponse> callback);

        /**
         * The server computes the price from the distance and room count, and the response carries
         * both the maximum and the suggested value.
         */
        @FormUrlEncoded
        @POST("/api/rest/v2/route/calculatePrice")
        void calculatePrice(
                @Field("distance") int distance,
                @Field("rooms") int rooms,
                RestCallback<CalcPriceResponse> callback
        );
    }

    /**
     * Created once when the class is initialized and shared by every static method and by both
     * builders' execute methods.
     */
    static RouteApiInterface api = ServiceFactory.create(RouteApiInterface.class);

    /**
     * Sends only the route id, its link hash and an optional date. A null date leaves the date
     * parameter out, and all four place parameters are null.
     */
    public static void getDetails(int idRoute, Date date, RestCallback<RouteDetailsResponse> callback) {
        api.details(idRoute, OtoSecurity.Hash.LINK.getHash(idRoute),
                date != null ? DateUtils.format(DateUtils.Format.SQL_DATE, date) : null,
                null, null, null, null, callback);
    }

    /**
     * Reads the id, date, place names and points from the route context, then formats the date and
     * points the same way as the other overloads.
     */
    public static void getDetails(RouteManager.RouteContext context, RestCallback<RouteDetailsResponse> callback) {
        api.details(context.idRoute, OtoSecurity.Hash.LINK.getHash(context.idRoute),
                context.date != null ? DateUtils.format(DateUtils.Format.SQL_DATE, context.date) : null,
                context.from, LatLngUtils.toLonLat(context.fromPt),
                context.to, LatLngUtils.toLonLat(context.toPt), callback);
    }

    /**
     * Sends the place names as given and converts each point to a lon/lat string before the call.
     */
    public static void getDetails(int idRoute, Date date, String from, LatLng fromPt, String to, LatLng toPt, RestCallback<RouteDetailsResponse> callback) {
        api.details(idRoute, OtoSecurity.Hash.LINK.getHash(idRoute),
                date != null ? DateUtils.format(DateUtils.Format.SQL_DATE, date) : null,
                from, LatLngUtils.toLonLat(fromPt),
                to, LatLngUtils.toLonLat(toPt), callback);
    }

    /**
     * Response for Search.execute, with routes holding the returned matches and foundRows the row
     * count the server reports.
     */
    public static class RouteSearchResponse extends BaseApiResponse {
        public List<RouteSearch> routes;
        public int foundRows;
    }

    /**
     * Maximum and suggested price for the passed distance and rooms.
     */
    public static class CalcPriceResponse extends BaseApiResponse {
        public float max;

        public float suggest;

        public Currency maxInCurrency;

        public Currency suggestInCurrency;
    }

    /**
     * Never instantiated (the constructor is private) and only serves as a namespace for the two
     * request builders.
     */
    public static class Builder {

        private Builder() {

        }

        /**
         * Builds a route search. The constructors are private, so instances come only from the
         * static factories, which fix the search type. Type defaults to ALL and date type to ANY
         * until a setter changes them.
         */
        public static class Search implements Parcelable {

            String mFrom;
            String mTo;
            LatLng mFromPt;
            LatLng mToPt;
            String mPline;
            SearchType mSearchType;
            Route.Type mType = Route.Type.ALL;
            Route.DateType mDateType = Route.DateType.ANY;
            Date mDate;
            Integer mDays;
            Integer mIdCarnet;
            Visibility mVisibility;

            /**
             * writeToParcel does not write these two fields, so a copy restored from a parcel has
             * both offset and limit null.
             */
            Integer mOffset;
            Integer mLimit;

            private Search(SearchType searchType) {
                this.mSearchType = searchType;
            }

            private Search(SearchType searchType, String from, LatLng fromPt) {
                this.mSearchType = searchType;
                this.mFrom = from;
                this.mFromPt = fromPt;
            }

            /**
             * ROUTE search: both endpoints, their names and the encoded polyline all come from the
             * given route.
             */
            public static Search route(OtoRoute route) {
                Search search = new Search(SearchType.ROUTE);
                search.mFrom = route.getPlaceNameA();
                search.mFromPt = route.getPlaceA();
                search.mTo = route.getPlaceNameB();
                search.mToPt = route.getPlaceB();
                search.mPline = route.getPolylineAsString();
                return search;
            }

            /**
             * The point factories set only the from name and point. pointTo and pointAll also
             * store their single location in mFrom and mFromPt, and the search type tells the
             * server how to use it.
             */
            public static Search pointFrom(String from, LatLng fromPt) {
                return new Search(SearchType.POINT_FROM, from, fromPt);
            }

            public static Search pointTo(String from, LatLng fromPt) {
                return new Search(SearchType.POINT_TO, from, fromPt);
            }

            public static Search pointAll(String from, LatLng fromPt) {
                return new Search(SearchType.POINT_ALL, from, fromPt);
            }

            public Search setType(Route.Type type) {
                mType = type;
                return this;
            }

            /**
             * Switches to a fixed date and clears any periodic days, so when setDate and setDays
             * are both called, the later call wins.
             */
            public Search setDate(Date date) {
                mDateType = Route.DateType.SET;
                mDate = date;
                mDays = null;
                return this;
            }

            /**
             * Switches to periodic mode and clears any fixed date. Example: setDate(d) then
             * setDays(5) sends dateType PERIODIC with days 5 and no date.
             */
            public Search setDays(int days) {
                mDateType = Route.DateType.PERIODIC;
                mDays = days;
                mDate = null;
                return this;
            }

            /**
             * Optional. If an id is given, validate requires a non-zero id and a non-null
             * visibility.
             */
            public Search setCarnet(Integer idCarnet, Visibility visibility) {
                mIdCarnet = idCarnet;
                mVisibility = visibility;
                return this;
            }

            public Search setLimit(Integer offset, Integer limit) {
                mOffset = offset;
                mLimit = limit;
                return this;
            }

            /**
             * Validation runs before any request, so invalid criteria fail on the calling thread
             * and the callback is never invoked. Null points and a null date are passed as null
             * and so are left out of the request.
             */
            public void execute(RestCallback<RouteSearchResponse> callback) {
                validate();
                api.search(
                        mPline, mFrom,
                        mFromPt != null ? LatLngUtils.toLonLat(mFromPt) : null,
                        mTo,
                        mToPt != null ? LatLngUtils.toLonLat(mToPt) : null,
                        mSearchType, mType, mDateType,
                        mDate != null ? DateUtils.format(DateUtils.Format.SQL_DATE, mDate) : null,
                        mDays, mIdCarnet, mVisibility, mOffset, mLimit, callback);
            }

            /**
             * Each check is delegated to Validate. The condition passed to Validate.If describes
             * the rejected case, as its message shows. A null mSearchType or mType makes its
             * switch throw a NullPointerException.
             */
            private void validate() {
                Validate.notNull(mType, "type");
                Validate.notNull(mDateType, "dateType");
                Validate.notNullOrEmpty(mFrom, "from");
                Validate.notNull(mFromPt, "fromPt");

                // Only a ROUTE search needs a destination name and point. The three point modes
                // need only the from values checked above.
                switch (mSearchType) {
                    case ROUTE:
                        Validate.notNullOrEmpty(mTo, "to");
                        Validate.notNull(mToPt, "toPt");
                        break;
                    case POINT_FROM:
                    case POINT_TO:
                    case POINT_ALL:
                        break;
                    default:
                        throw new RuntimeException("illegal type");
                }

                // A PERSON search needs a polyline. Only route() sets mPline, so a PERSON search
                // built from a point factory fails here.
                switch (mType) {
                    case VEHICLE:
                    case ALL:
                        break;
                    case PERSON:
                        Validate.notNullOrEmpty(mPline, "pline");
                        break;
                    default:
                        throw new RuntimeException("illegal type");
                }

                // Periodic searches need days from 1 to 127: 0 and 128 are rejected, while 1 and
                // 127 pass. A SET search needs a date. ANY has no case and needs nothing more.
                switch (mDateType) {
                    case PERIODIC:
                        Validate.notNull(mDays, "days");
                        Validate.notZero(mDays, "days");
                        Validate.If(mDays > 127, "days bigger than 127");
                        Validate.If(mDays <= 0, "days less or equal than 0");
                        break;
                    case SET:
                        Validate.notNull(mDate, "date");
                        break;
                }

                if (mIdCarnet != null) {
                    Validate.notZero(mIdCarnet, "idCarnet");
                    Validate.notNull(mVisibility, "visibility");
                }

            }


            /**
             * Reads fields in exactly the order writeToParcel writes them. A change to either
             * method must be matched in the other, or later fields are read from the wrong
             * position.
             */
            protected Search(Parcel in) {
                mFrom = ParcelableUtils.readString(in);
                mTo = ParcelableUtils.readString(in);
                mFromPt = in.readParcelable(LatLng.class.getClassLoader());
                mToPt = in.readParcelable(LatLng.class.getClassLoader());
                mPline = ParcelableUtils.readString(in);
                mSearchType = ParcelableUtils.readEnum(in, SearchType.class);
                mType = ParcelableUtils.readEnum(in, Route.Type.class);
                mDateType = ParcelableUtils.readEnum(in, Route.DateType.class);
                mDate = ParcelableUtils.readDate(in);
                mDays = ParcelableUtils.readInteger(in);
                mIdCarnet = ParcelableUtils.readInteger(in);
                mVisibility = ParcelableUtils.readEnum(in, Visibility.class);
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                ParcelableUtils.write(dest, mFrom);
                ParcelableUtils.write(dest, mTo);
                dest.writeParcelable(mFromPt, 0);
                dest.writeParcelable(mToPt, 0);
                ParcelableUtils.write(dest, mPline);
                ParcelableUtils.write(dest, mSearchType);
                ParcelableUtils.write(dest, mType);
                ParcelableUtils.write(dest, mDateType);
                ParcelableUtils.write(dest, mDate);
                ParcelableUtils.write(dest, mDays);
                ParcelableUtils.write(dest, mIdCarnet);
                ParcelableUtils.write(dest, mVisibility);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Android uses this Parcelable creator to rebuild Search instances and arrays from a
             * parcel.
             */
            public static final Creator<Search> CREATOR = new Creator<Search>() {
                @Override
                public Search createFromParcel(Parcel in) {
                    return new Search(in);
                }

                @Override
                public Search[] newArray(int size) {
                    return new Search[size];
                }
            };
        }

        /**
         * Builds a new route offer and also acts as the HTTP body (TypedOutput) for
         * RouteApiInterface.addRoute. The type defaults to UNDEFINED, the time base to TIME_START
         * and the visibility to ALL.
         */
        public static class AddRoute implements Parcelable, TypedOutput {


            /**
             * update applies this room count to UNDEFINED and VEHICLE routes whose room count was
             * never set, before it computes the suggested price.
             */
            public static final int DEFAULT_ROOMS = 3;

            OtoRoute mRoute;

            Route.Type mType = Route.Type.UNDEFINED;

            Route.DateType mDateType;
            Date mDate;
            Integer mDays;

            Time mTStart;
            Time mTEnd;
            Route.TimeBase mTimeBase = Route.TimeBase.TIME_START;

            Float mPrice;
            boolean mPriceNegotiable;
            boolean mCompanyCar;
            Integer mRooms;
            String mDescription;
            boolean mEnabled;

            Integer mIdCarnet;
            Visibility mVisibility = Visibility.ALL;

            /**
             * Starts with the price neither negotiable nor a company car. The date type stays
             * null, so a setDate or setDays call is needed before validate can pass.
             */
            public AddRoute(boolean enabled) {
                mEnabled = enabled;
                mPriceNegotiable = false;
                mCompanyCar = false;
            }

            public AddRoute setType(Route.Type type) {
                mType = type;
                return this;
            }

            /**
             * With updateTime true, the date's time of day also becomes the start time through
             * setTStart, which recomputes the end time when a route is already set.
             */
            public AddRoute setDate(Date date, boolean updateTime) {
                mDateType = Route.DateType.SET;
                mDate = date;
                if (updateTime) {
                    setTStart(new Time(date));
                }
                return this;
            }

            /**
             * A null days value changes nothing. The date, if given, supplies only the start time,
             * and mDate stays as it was.
             */
            public AddRoute setDays(Integer days, Date date) {
                if (days != null) {
                    mDateType = Route.DateType.PERIODIC;
                    mDays = days;
                    if (date != null) {
                        setTStart(new Time(date));
                    }
                }
                return this;
            }

            /**
             * Makes the start time the base and derives the end time from the route duration, but
             * only when a route is already set. Otherwise update derives the end time at execute.
             * If the route's duration is zero, calcTEnd's check rejects it.
             */
            public AddRoute setTStart(Time time) {
                mTStart = time;
                mTimeBase = Route.TimeBase.TIME_START;
                if (mRoute != null) {
                    calcTEnd();
                }
                return this;
            }

            /**
             * Mirrors setTStart: the end time becomes the base, and the start time is derived by
             * subtracting the route duration.
             */
            public AddRoute setTEnd(Time time) {
                mTEnd = time;
                mTimeBase = Route.TimeBase.TIME_END;
                if (mRoute != null) {
                    calcTStart();
                }
                return this;
            }

            /**
             * Setting the route does not recompute times, so times set before the route are only
             * completed by update during execute.
             */
            public AddRoute setRoute(OtoRoute route) {
                mRoute = route;
                return this;
            }

            public AddRoute setRooms(Integer rooms) {
                mRooms = rooms;
                return this;
            }

            /**
             * A price of -1 also marks the price as negotiable. For UNDEFINED and VEHICLE routes,
             * update later turns any negative price into 0, so -1 is sent as price 0 with
             * priceNegotiable 1. Any other value leaves the negotiable flag as it was.
             */
            public AddRoute setPrice(Float price) {
                mPrice = price;
                if (price != null && price == -1.0f) {
                    mPriceNegotiable = true;
                }
                return this;
            }

            public AddRoute setPriceNegotiable(boolean priceNegotiable) {
                mPriceNegotiable = priceNegotiable;
                return this;
            }

            public AddRoute setCompanyCar(boolean companyCar) {
                mCompanyCar = companyCar;
                return this;
            }

            public AddRoute setDescription(String description) {
                mDescription = description;
                return this;
            }

            public AddRoute setCarnet(Integer idCarnet, Visibility visibility) {
                mIdCarnet = idCarnet;
                mVisibility = visibility;
                return this;
            }

            public AddRoute setEnabled(boolean enabled) {
                mEnabled = enabled;
                return this;
            }

            public Route.Type getType() {
                return mType;
            }

            public Route.DateType getDateType() {
                return mDateType;
            }

            public Date getDate() {
                return mDate;
            }

            public Time getTStart() {
                return mTStart;
            }

            public Time getTEnd() {
                return mTEnd;
            }

            public Route.TimeBase getTimeBase() {
                return mTimeBase;
            }

            public Integer getDays() {
                return mDays;
            }

            /**
             * Returns the time chosen as base: the start time for TIME_START, the end time for
             * TIME_END, and null when no base is set.
             */
            public Time getTime() {
                if (mTimeBase != null) {
                    switch (mTimeBase) {
                        case TIME_START:
                            return mTStart;
                        case TIME_END:
                            return mTEnd;
                    }
                }
                return null;
            }

            public OtoRoute getRoute() {
                return mRoute;
            }

            public String getDescription() {
                return mDescription;
            }

            public boolean isCompanyCar() {
                return mCompanyCar;
            }

            public boolean isEnabled() {
                return mEnabled;
            }

            /**
             * Order matters. update fills in the derived times, rooms and price that validate then
             * requires, and only after both pass is the request built from writeTo.
             */
            public Observable<RouteAddResponse> execute() {
                update();
                validate();

                return api.addRoute(this);
            }





            /**
             * Fills in only missing values: the time opposite the base when it is null, then rooms
             * before price because the suggested price depends on the room count. PERSON routes
             * get no defaults. A null time base or type makes its switch throw.
             */
            void update() {
                switch (mTimeBase) {
                    case TIME_START:
                        if (mTEnd == null) {
                            calcTEnd();
                        }
                        break;
                    case TIME_END:
                        if (mTStart == null) {
                            calcTStart();
                        }
                        break;
                }

                switch (mType) {
                    case UNDEFINED:
                    case VEHICLE:
                        if (mRooms == null) {
                            mRooms = DEFAULT_ROOMS;
                        }

                        if (mPrice == null) {
                            calcSuggestPrice();
                        }

                        // For UNDEFINED and VEHICLE routes, clamps a negative price to 0, which
                        // also covers the -1 negotiable marker set through setPrice.
                        if (mPrice < 0.0f) {
                            mPrice = 0.0f;
                        }
                }
            }

            /**
             * Start time is the end time minus the route duration in seconds. Example: an end time
             * of 10:30:00 with a duration of 5400 gives 09:00:00. The end time, the route and a
             * non-zero duration are all required.
             */
            @SuppressWarnings("ConstantConditions")
            private void calcTStart() {
                Validate.notNull(mTEnd, "tEnd");
                Validate.notNull(mRoute, "route");
                Validate.notZero(mRoute.getDuration(), "travelDuration");
                Calendar startCal = GregorianCalendar.getInstance();
                startCal.setTimeInMillis(mTEnd.getTime());
                startCal.add(Calendar.SECOND, -mRoute.getDuration());
                mTStart = new Time();
                mTStart.setTime(startCal.getTimeInMillis());
            }

            /**
             * End time is the start time plus the route duration in seconds. Example: a start time
             * of 08:15:00 with a duration of 2700 gives 09:00:00.
             */
            @SuppressWarnings("ConstantConditions")
            private void calcTEnd() {
                Validate.notNull(mTStart, "tStart");
                Validate.notNull(mRoute, "route");
                Validate.notZero(mRoute.getDuration(), "travelDuration");
                Calendar startCal = GregorianCalendar.getInstance();
                startCal.setTimeInMillis(mTStart.getTime());
                startCal.add(Calendar.SECOND, mRoute.getDuration());
                mTEnd = new Time();
                mTEnd.setTime(startCal.getTimeInMillis());
            }

            /**
             * Requires a route with a non-zero distance, and uses mRooms as update has already set
             * it.
             */
            @SuppressWarnings("ConstantConditions")
            private void calcSuggestPrice() {
                Validate.notNull(mRoute, "route");
                Validate.notZero(mRoute.getDistance(), "distance");
                mPrice = eu.quatavan.util.Route.getSuggestPrice(mRoute.getDistance(), mRooms);
            }

            /**
             * Requires a logged-in session, a complete route (both names, both points, non-zero
             * distance and duration) and both times. Unlike Search.validate, ANY is not an
             * accepted date type here and falls through to the default throw.
             */
            void validate() {
                Validate.If(!OtoSession.getInstance().isLogged(), "not logged");

                Validate.notNull(mType, "type");
                Validate.notNull(mDateType, "dateType");

                Validate.notNull(mRoute, "route");
                Validate.notNullOrEmpty(mRoute.getPlaceNameA(), "from");
                Validate.notNullOrEmpty(mRoute.getPlaceNameB(), "to");
                Validate.notNull(mRoute.getPlaceA(), "fromPt");
                Validate.notNull(mRoute.getPlaceB(), "toPt");
                Validate.notZero(mRoute.getDistance(), "distance");
                Validate.notZero(mRoute.getDuration(), "travelDuration");

                Validate.notNull(mTStart, "tStart");
                Validate.notNull(mTEnd, "tEnd");

                // PERSON offers carry no rooms or price. UNDEFINED and VEHICLE must have both,
                // which update normally supplies.
                switch (mType) {
                    case PERSON:
                        break;
                    case UNDEFINED:
                    case VEHICLE:
                        Validate.notNull(mRooms, "rooms");
                        Validate.notNull(mPrice, "price");
                        break;
                    default:
                        throw new RuntimeException("illegal type");
                }

                // Same period rules as a search: periodic routes need days from 1 to 127, and
                // fixed-date routes need a date.
                switch (mDateType) {
                    case PERIODIC:
                        Validate.notNull(mDays, "days");
                        Validate.notZero(mDays, "days");
                        Validate.If(mDays > 127, "days bigger than 127");
                        Validate.If(mDays <= 0, "days less or equal than 0");
                        break;
                    case SET:
                        Validate.notNull(mDate, "date");
                        break;
                    default:
                        throw new RuntimeException("illegal dateType");
                }

                if (mIdCarnet != null) {
                    Validate.notZero(mIdCarnet, "idCarnet");
                    Validate.notNull(mVisibility, "visibility");
                }
            }

            /**
             * Reads fields in the same order writeToParcel writes them, so the two methods must be
             * changed together.
             */
            protected AddRoute(Parcel in) {
                mRoute = in.readParcelable(OtoRoute.class.getClassLoader());
                mType = ParcelableUtils.readEnum(in, Route.Type.class);
                mDateType = ParcelableUtils.readEnum(in, Route.DateType.class);
                mDate = ParcelableUtils.readDate(in);
                mDays = ParcelableUtils.readInteger(in);
                mTStart = ParcelableUtils.readDate(in, Time.class);
                mTEnd = ParcelableUtils.readDate(in, Time.class);
                mTimeBase = ParcelableUtils.readEnum(in, Route.TimeBase.class);
                mPrice = ParcelableUtils.readFloat(in);
                mPriceNegotiable = ParcelableUtils.readBoolean(in);
                mCompanyCar = ParcelableUtils.readBoolean(in);
                mRooms = ParcelableUtils.readInteger(in);
                mDescription = ParcelableUtils.readString(in);
                mIdCarnet = ParcelableUtils.readInteger(in);
                mVisibility = ParcelableUtils.readEnum(in, Visibility.class);
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(mRoute, 0);
                ParcelableUtils.write(dest, mType);
                ParcelableUtils.write(dest, mDateType);
                ParcelableUtils.write(dest, mDate);
                ParcelableUtils.write(dest, mDays);
                ParcelableUtils.write(dest, mTStart);
                ParcelableUtils.write(dest, mTEnd);
                ParcelableUtils.write(dest, mTimeBase);
                ParcelableUtils.write(dest, mPrice);
                ParcelableUtils.write(dest, mPriceNegotiable);
                ParcelableUtils.write(dest, mCompanyCar);
                ParcelableUtils.write(dest, mRooms);
                ParcelableUtils.write(dest, mDescription);
                ParcelableUtils.write(dest, mIdCarnet);
                ParcelableUtils.write(dest, mVisibility);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Android uses this Parcelable creator to rebuild AddRoute instances and arrays from a
             * parcel.
             */
            public static final Creator<AddRoute> CREATOR = new Creator<AddRoute>() {
                @Override
                public AddRoute createFromParcel(Parcel in) {
                    return new AddRoute(in);
                }

                @Override
                public AddRoute[] newArray(int size) {
                    return new AddRoute[size];
                }
            };

            /**
             * Matches the Content-Type header declared on addRoute.
             */
            @Override
            public String mimeType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public long length() {
                // By TypedOutput's contract, -1 means the length is unknown in advance, because
                // the body is generated while it is written.
                return -1;
            }

            @Override
            public String fileName() {
                return null;
            }

            /**
             * Serializes the validated state as form fields. It dereferences the route and both
             * times without checks, so it relies on execute having run update and validate first.
             * Each query key is sent as null next to the resolved name and lon/lat point.
             */
            @Override
            public void writeTo(OutputStream out) throws IOException {
                PostBodyBuilder body = new PostBodyBuilder();

                body.put("gis[from][query]", null);
                body.put("gis[from][result]", mRoute.getPlaceNameA());
                body.put("gis[from][point]", LatLngUtils.toLonLat(mRoute.getPlaceA()));

                body.put("gis[to][query]", null);
                body.put("gis[to][result]", mRoute.getPlaceNameB());
                body.put("gis[to][point]", LatLngUtils.toLonLat(mRoute.getPlaceB()));

                body.put("gis[pline]", mRoute.getPolylineAsString());
                body.put("gis[distance]", mRoute.getDistance());
                body.put("gis[duration]", mRoute.getDuration());

                // Waypoints keep their list order and are indexed from 0, for example
                // gis[waypoints][0][result] and gis[waypoints][1][point].
                for (int i = 0; i < mRoute.getWaypoints().size(); i++) {
                    OtoRoute.Waypoint waypoint = mRoute.getWaypoints().get(i);
                    body.put("gis[waypoints][" + i + "][query]", null);
                    body.put("gis[waypoints][" + i + "][result]", waypoint.getAddress());
                    body.put("gis[waypoints][" + i + "][point]", LatLngUtils.toLonLat(waypoint.getPoint()));
                }

                body.put("type", mType);
                body.put("dateType", mDateType);
                // Only the field for the current date type carries a value: days for PERIODIC, and
                // the date as an SqlDate built from mDate's milliseconds for SET. The other field
                // is sent as null.
                body.put("days", mDateType == Route.DateType.PERIODIC ? mDays : null);
                body.put("date", mDateType == Route.DateType.SET ? new SqlDate(mDate.getTime()) : null);
                body.put("tStart", mTStart.toStringHMS());
                body.put("tEnd", mTEnd.toStringHMS());
                body.put("timeBase", mTimeBase);
                // Rooms, price and both flags are sent only when the type reports itself as a
                // driver. The price is rounded up to a whole number, so 12.1 becomes 13, and each
                // flag becomes 1 or 0.
                body.put("rooms", mType.isDriver() ? mRooms : null);
                body.put("price", mType.isDriver() ? (int) Math.ceil(mPrice) : null);
                body.put("priceNegotiable", mType.isDriver() ? mPriceNegotiable ? 1 : 0 : null);
                body.put("companyCar", mType.isDriver() ? mCompanyCar ? 1 : 0 : null);
                body.put("options", 0);
                body.put("description", mDescription);
                // The user id comes from the stored preferences user, not from the builder.
                body.put("idUser", OtoPreferences.getInstance().getUser().idUser);
                // The carnet id and visibility are sent only for a positive carnet id, so without
                // one the default visibility ALL is not sent.
                body.put("idCarnet", mIdCarnet != null && mIdCarnet > 0 ? mIdCarnet : null);
                body.put("visibility", mIdCarnet != null && mIdCarnet > 0 ? mVisibility : null);
                body.put("companyRelated", null);

                body.writeTo(out);
            }
        }
    }

    public static class RouteAddResponse extends BaseApiResponse {
        /**
         * Returned from addRoute, with the map keys and values as the server supplies them.
         */
        public Map<Integer, String> added;
    }

    public static class RouteDetailsResponse extends BaseApiResponse {
        public RouteDetails details;
    }

    public static void removeRoute(int idRoute, RestCallback<EmptyResponse> callback) {
        api.removeRoute(idRoute, callback);
    }

    /**
     * Fire-and-forget broadcast: a failure is shown through RestError.show and a success is
     * ignored, so callers get no result.
     */
    public static void broadcast(int idRoute) {
        api.broadcast(idRoute, new RestCallback<EmptyResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(EmptyResponse emptyResponse, Response response) {
            }
        });
    }

    public static void calculatePrice(int distance, int rooms, RestCallback<CalcPriceResponse> callback) {
        api.calculatePrice(distance, rooms, callback);
    }

}
