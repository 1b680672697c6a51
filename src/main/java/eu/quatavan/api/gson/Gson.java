/*
 * Builds one Gson instance, configured once in static state, and hands it out through getInstance.
 * Number fields go through adapters that also accept quoted or empty values. Each project date
 * type is paired with its own string pattern or epoch-seconds form, and LatLng and SparseArray get
 * their own handling. The adapters live in static fields captured by that single instance, so all
 * threads using it share them.
 */
package eu.quatavan.api.gson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

import eu.quatavan.rest.gson.SparseArrayTypeAdapterFactory;

import java.io.IOException;

public class Gson {

    /**
     * Each numeric adapter differs only in its parse step. One instance serves both the primitive
     * and the boxed type, so an int field and an Integer field treat "" and null alike.
     */
    private static TypeAdapter<Number> mLongTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String string) throws IOException {
            return Long.parseLong(string);
        }
    };

    private static TypeAdapter<Number> mIntTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String string) throws IOException {
            return Integer.parseInt(string);
        }
    };

    private static TypeAdapter<Number> mDoubleTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String string) throws IOException {
            return Double.parseDouble(string);
        }
    };

    private static TypeAdapter<Number> mFloatTypeAdapter = new NullNumberAdapter() {
        @Override
        public Number parse(String string) throws IOException {
            return Float.parseFloat(string);
        }
    };

    /**
     * The Oto types use day-first patterns and the Sql types use year-first patterns. The Oto
     * patterns repeat the FORMAT constants of OtoDate and OtoDateTime, so their toString output
     * matches what these adapters read.
     */
    private static DateAdapter<OtoDate> mDateAdapter = new DateAdapter<OtoDate>("dd-MM-yyyy", OtoDate.class);
    private static DateAdapter<OtoDateTime> mDateTimeAdapter = new DateAdapter<OtoDateTime>("dd-MM-yyyy HH:mm", OtoDateTime.class);
    private static DateAdapter<OtoDateTimeSec> mDateTimeSecAdapter = new DateAdapter<OtoDateTimeSec>("dd-MM-yyyy HH:mm:ss", OtoDateTimeSec.class);

    private static DateAdapter<SqlDate> mSqlDateAdapter = new DateAdapter<SqlDate>("yyyy-MM-dd", SqlDate.class);
    private static DateAdapter<SqlDateTime> mSqlDateTimeAdapter = new DateAdapter<SqlDateTime>("yyyy-MM-dd HH:mm", SqlDateTime.class);
    private static DateAdapter<SqlDateTimeSec> mSqlDateTimeSecAdapter = new DateAdapter<SqlDateTimeSec>("yyyy-MM-dd HH:mm:ss", SqlDateTimeSec.class);

    private static Time.TimeAdapter mTimeAdapter = new Time.TimeAdapter();

    private static TimestampDate.TimestampDateAdapter mTimestampAdapter = new TimestampDate.TimestampDateAdapter();

    private static LatLngAdapter mLatLngAdapter = new LatLngAdapter();

    /**
     * registerTypeAdapter matches the exact declared type, so a Date subclass without an entry
     * here is not handled by these adapters. serializeNulls writes null fields as JSON null
     * instead of dropping them. enableComplexMapKeySerialization writes maps with object keys as
     * arrays of key-value pairs. The yyyy-MM-dd HH:mm:ss format applies to plain java.util.Date
     * values.
     */
    private static final com.google.gson.Gson mGSON = new GsonBuilder()
            .registerTypeAdapter(long.class, mLongTypeAdapter)
            .registerTypeAdapter(Long.class, mLongTypeAdapter)

            .registerTypeAdapter(int.class, mIntTypeAdapter)
            .registerTypeAdapter(Integer.class, mIntTypeAdapter)

            .registerTypeAdapter(double.class, mDoubleTypeAdapter)
            .registerTypeAdapter(Double.class, mDoubleTypeAdapter)

            .registerTypeAdapter(float.class, mFloatTypeAdapter)
            .registerTypeAdapter(Float.class, mFloatTypeAdapter)

            .registerTypeAdapter(OtoDate.class, mDateAdapter)
            .registerTypeAdapter(OtoDateTime.class, mDateTimeAdapter)
            .registerTypeAdapter(OtoDateTimeSec.class, mDateTimeSecAdapter)

            .registerTypeAdapter(SqlDate.class, mSqlDateAdapter)
            .registerTypeAdapter(SqlDateTime.class, mSqlDateTimeAdapter)
            .registerTypeAdapter(SqlDateTimeSec.class, mSqlDateTimeSecAdapter)

            .registerTypeAdapter(TimestampDate.class, mTimestampAdapter)

            .registerTypeAdapter(Time.class, mTimeAdapter)

            .registerTypeAdapter(LatLng.class, mLatLngAdapter)

            .registerTypeAdapterFactory(new SparseArrayTypeAdapterFactory())

            .serializeNulls()
            .enableComplexMapKeySerialization()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Returns the same instance on every call; it is built once when the class initialises.
     */
    public static com.google.gson.Gson getInstance() {
        return mGSON;
    }
}
