/*
 * Builds the single app-wide Gson instance and exposes it through getInstance. gson-fire first
 * adds hooks, a subtype selector for UpcomingTrip and lenient enum handling. The resulting
 * GsonBuilder then registers adapters that read numbers, dates, times, coordinates and polylines
 * from the string forms the API uses. Adapters are registered per exact class, so each primitive
 * type and its boxed type are listed separately.
 */
package eu.quatavan.rest.gson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.TypeAdapter;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.common.Price;
import eu.quatavan.rest.model.ride.RideDay;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.model.route.UpcomingTripReservation;
import eu.quatavan.rest.model.route.UpcomingTripRoute;

import io.gsonfire.GsonFireBuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class Gson {

    /**
     * Returns the same instance on every call; it is fully built during class initialisation.
     */
    public static com.google.gson.Gson getInstance() {
        return mGSON;
    }

    /**
     * Each number adapter returns null for JSON null or "" and hands any other text to its own
     * parse, so "42" and 42 both give 42L here.
     */
    private static TypeAdapter<Number> mLongTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String value) throws IOException {
            return Long.parseLong(value);
        }
    };

    private static TypeAdapter<Number> mIntTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String value) throws IOException {
            return Integer.parseInt(value);
        }
    };

    private static TypeAdapter<Number> mDoubleTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String value) throws IOException {
            return Double.parseDouble(value);
        }
    };

    private static TypeAdapter<Number> mFloatTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String value) throws IOException {
            return Float.parseFloat(value);
        }
    };

    /**
     * These adapter fields must stay declared above mGSON: static fields initialise in text order,
     * so mGSON would otherwise see them as null.
     */
    private static DateAdapter<SqlDate> mSqlDateAdapter =
            new DateAdapter<>(SqlDate.FORMAT, SqlDate.class);

    private static DateAdapter<SqlDateTime> mSqlDateTimeSecAdapter =
            new DateAdapter<>(SqlDateTime.FORMAT, SqlDateTime.class);

    private static Time.TimeAdapter mTimeAdapter = new Time.TimeAdapter();

    private static TimestampDate.TimestampDateAdapter mTimestampAdapter =
            new TimestampDate.TimestampDateAdapter();

    private static LatLngAdapter mLatLngAdapter =
            new LatLngAdapter();

    private static PolylineAdapter mPolylineAdapter =
            new PolylineAdapter();

    private static final com.google.gson.Gson mGSON = new GsonFireBuilder()
            .enableHooks(RideDay.class)
            .enableHooks(Price.class)
            .registerTypeSelector(UpcomingTrip.class, element -> {
                // Picks the concrete UpcomingTrip subclass from the object's "type" member:
                // "route" maps to UpcomingTripRoute and "reservation" to UpcomingTripReservation,
                // while any other value returns null to gson-fire.
                String type = element.getAsJsonObject().get("type").getAsString();
                switch (type) {
                    case "route":
                        return UpcomingTripRoute.class;
                    case "reservation":
                        return UpcomingTripReservation.class;
                }
                return null;
            })
            .softEnum(BaseApiResponse.ErrorType.class, BaseApiResponse.ErrorType.EXCEPTION)
            .createGsonBuilder()
            // transient marks what Java serialization writes by hand (GeofenceArea.point); JSON keeps it
            .excludeFieldsWithModifiers(Modifier.STATIC)
            .registerTypeAdapter(long.class,    mLongTypeAdapter)
            .registerTypeAdapter(Long.class,    mLongTypeAdapter)
            .registerTypeAdapter(int.class,     mIntTypeAdapter)
            .registerTypeAdapter(Integer.class, mIntTypeAdapter)
            .registerTypeAdapter(double.class,  mDoubleTypeAdapter)
            .registerTypeAdapter(Double.class,  mDoubleTypeAdapter)
            .registerTypeAdapter(float.class,   mFloatTypeAdapter)
            .registerTypeAdapter(Float.class,   mFloatTypeAdapter)
            .registerTypeAdapter(SqlDate.class,      mSqlDateAdapter)
            .registerTypeAdapter(SqlDateTime.class,  mSqlDateTimeSecAdapter)
            .registerTypeAdapter(TimestampDate.class, mTimestampAdapter)
            .registerTypeAdapter(Time.class,          mTimeAdapter)
            .registerTypeAdapter(LatLng.class,        mLatLngAdapter)
            .registerTypeAdapter(Polyline.class,      mPolylineAdapter)
            .registerTypeAdapterFactory(new SparseArrayTypeAdapterFactory())
            .serializeNulls()
            .enableComplexMapKeySerialization()
            .setDateFormat(SqlDateTime.FORMAT)
            .create();
}
