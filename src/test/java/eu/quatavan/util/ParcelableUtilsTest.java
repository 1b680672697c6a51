/*
 * Checks that route, reservation and route-request objects come back unchanged after being written
 * to an Android Parcel and read again, under Robolectric. marshall writes a value with its class
 * name into a fresh Parcel and returns the bytes. roundTrip reads those bytes back and demands
 * that every byte is consumed, that the class is the same and that the copy writes identical
 * bytes. set writes private fields by reflection so a route can be put in the state a directions
 * answer leaves. Each test fills an object, round-trips it and checks fields, with nulls, zeros
 * and empty lists among them.
 */
package eu.quatavan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.routeadd.PriceRoomsDialogFragment;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

/** Routes, reservations and route requests carried from one screen to the next in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableUtilsTest {

    /**
     * writeParcelable puts the class name before the contents, which is what lets readParcelable
     * rebuild the right type later; flags are 0.
     */
    private static byte[] marshall(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            return parcel.marshall();
        } finally {
            // Recycling in finally returns the Parcel even when writing throws; the bytes were
            // taken out before.
            parcel.recycle();
        }
    }

    /** Reads the value back from its bytes; the copy must write the very same bytes again. */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        // The bytes go into a second Parcel so that reading starts from what was actually
        // marshalled, not from the writer's live object state.
        byte[] bytes = marshall(value);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data; without rewinding,
            // readParcelable would start past everything written.
            parcel.setDataPosition(0);
            T copy = parcel.readParcelable(value.getClass().getClassLoader());
            // Position equal to size means the reader consumed exactly what the writer produced; a
            // field written but never read, or read twice, leaves the two apart.
            assertEquals("all read", parcel.dataSize(), parcel.dataPosition());
            assertSame(value.getClass(), copy.getClass());
            // Writing the copy again must give the same bytes, which catches fields read into the
            // wrong member (two ints swapped, say) that the tests' getter checks do not look at.
            assertArrayEquals(bytes, marshall(copy));
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found and the test fails with NoSuchFieldException.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void aRouteReachesThePriceDialogWhole() throws Exception {
        OtoRoute route = new OtoRoute();
        route.setPlaceA(new LatLng(50.06, 19.94), "Kraków");
        route.setPlaceB(new LatLng(50.04, 21.99), "Rzeszów");
        // The first waypoint is passed false explicitly; the second uses the two-argument form,
        // and the copy reports it as a stopover.
        route.addWaypoint(new LatLng(50.01, 20.99), "Tarnów", false);
        route.addWaypoint(new LatLng(50.03, 21.5), "Dębica");
        route.getPolyline().addAll(Arrays.asList(new LatLng(50.06, 19.94), new LatLng(50.04, 21.99)));
        route.getLegs().add(new OtoRoute.Leg(Arrays.asList(new LatLng(50.06, 19.94)), 80000, 4000));
        // A leg with a null path checks that a missing list comes back as null, not as an empty
        // list.
        route.getLegs().add(new OtoRoute.Leg(null, 40000, 2000));
        // what a directions answer sets
        set(route, "mDistance", 165000);
        set(route, "mDuration", 9000);
        set(route, "mBoundsNE", new LatLng(50.1, 22.0));
        set(route, "mBoundsSW", new LatLng(50.0, 19.9));

        Bundle args = new Bundle();
        // The route goes inside a Bundle under the price dialog's key, the way fragment arguments
        // carry it.
        args.putParcelable(PriceRoomsDialogFragment.KEY_OTOROUTE, route);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        parcel.setDataPosition(0);
        // OtoRoute's class loader is given so the Bundle can find the OtoRoute class when
        // getParcelable unpacks the route.
        Bundle restored = parcel.readBundle(OtoRoute.class.getClassLoader());
        parcel.recycle();
        OtoRoute copy = restored.getParcelable(PriceRoomsDialogFragment.KEY_OTOROUTE);

        assertEquals("Kraków", copy.getPlaceNameA());
        assertEquals(new LatLng(50.04, 21.99), copy.getPlaceB());
        assertEquals("Tarnów", copy.getWaypoints().get(0).getAddress());
        assertFalse(copy.getWaypoints().get(0).getStopover());
        assertTrue(copy.getWaypoints().get(1).getStopover());
        assertEquals(route.getPolyline(), copy.getPolyline());
        assertEquals(4000, copy.getLegs().get(0).getDuration());
        assertEquals(Arrays.asList(new LatLng(50.06, 19.94)), copy.getLegs().get(0).getPath());
        assertNull(copy.getLegs().get(1).getPath());
        assertEquals(new LatLng(50.0, 19.9), copy.getBoundsSW());
        assertEquals(9000, copy.getDuration());
        // getMaxPrice(3) is computed from the route's state, so equal results with zero tolerance
        // show that whatever it reads survived the trip.
        assertEquals(route.getMaxPrice(3), copy.getMaxPrice(3), 0f);
        // After the field checks, roundTrip also compares the full route byte for byte.
        roundTrip(route);

        // a route not yet set keeps its empty places and bounds
        route.clearAll();
        // After clearAll the places and bounds are null, so the format must write and read a null
        // LatLng and a null name distinctly from real values.
        copy = roundTrip(route);
        assertNull(copy.getPlaceA());
        assertNull(copy.getPlaceNameB());
        assertNull(copy.getBoundsNE());
        assertTrue(copy.getWaypoints().isEmpty());
        assertFalse(copy.isRouteSet());
    }

    @Test
    public void aReservationContextKeepsItsNullsZerosDatesAndEnums() {
        // Every field is filled; date and dateTo are plain Dates, while dateFrom is a
        // TimestampDate and is compared only by getTime.
        ReservationManager.ReservationContext full = new ReservationManager.ReservationContext();
        full.idRoute = 12;
        full.from = "Kraków";
        full.fromPt = new LatLng(50.06, 19.94);
        full.to = "Rzeszów";
        full.toPt = new LatLng(50.04, 21.99);
        full.date = new Date(1_700_000_000_000L);
        // idPassenger is an Integer set to 0, and the copy must return 0, not null; the empty
        // context later checks the reverse.
        full.idPassenger = 0;
        full.idRoutePassenger = 34;
        full.role = Role.DRIVER;
        // days 31 makes getDateType report PERIODIC; with days null the date type is null too.
        full.days = 31;
        full.dateFrom = new TimestampDate(1_700_000_360_000L);
        full.dateTo = new Date(1_700_086_400_000L);
        full.rooms = 2;
        full.description = "bagaż";
        full.status = Reservation.Status.ACCEPTED;

        ReservationManager.ReservationContext copy = roundTrip(full);
        assertEquals(12, copy.idRoute);
        assertEquals("Rzeszów", copy.to);
        assertEquals(new LatLng(50.06, 19.94), copy.fromPt);
        assertEquals(full.date, copy.date);
        assertEquals(Integer.valueOf(0), copy.idPassenger);
        assertEquals(Integer.valueOf(34), copy.idRoutePassenger);
        assertEquals(Role.DRIVER, copy.role);
        assertEquals(Route.DateType.PERIODIC, copy.getDateType());
        assertEquals(full.dateFrom.getTime(), copy.dateFrom.getTime());
        assertEquals(full.dateTo, copy.dateTo);
        assertEquals(2, copy.rooms);
        assertEquals("bagaż", copy.description);
        assertEquals(Reservation.Status.ACCEPTED, copy.status);

        ReservationManager.ReservationContext empty = new ReservationManager.ReservationContext();
        // role and status are set to null explicitly, so the null branch of both enum fields is
        // written whatever the constructor puts there.
        empty.role = null;
        empty.status = null;
        empty.rooms = 3;
        copy = roundTrip(empty);
        assertNull(copy.from);
        assertNull(copy.toPt);
        assertNull(copy.date);
        assertNull(copy.idPassenger);
        assertNull(copy.days);
        assertNull(copy.getDateType());
        assertNull(copy.dateFrom);
        assertNull(copy.role);
        assertNull(copy.status);
        assertEquals(3, copy.rooms);
    }

    @Test
    public void routeRequestsKeepTimesPricesAndFlags() {
        OtoRoute route = new OtoRoute();
        route.setPlaceA(new LatLng(50.06, 19.94), "Kraków");
        route.setPlaceB(new LatLng(50.04, 21.99), "Rzeszów");
        // The end time is set before the start time, and the copy reports TIME_START as its time
        // base; the negative price and the carnet are checked only by roundTrip's byte comparison.
        RouteApi.Builder.AddRoute request = new RouteApi.Builder.AddRoute(true)
                .setType(Route.Type.VEHICLE)
                .setDays(31, null)
                .setTEnd(new Time(17, 45))
                .setTStart(new Time(16, 30))
                .setRoute(route)
                .setPrice(-1.0f)
                .setCompanyCar(true)
                .setDescription("bez zwierząt")
                .setCarnet(7, Visibility.CARNET_AND_PARTNERS);
        RouteApi.Builder.AddRoute copy = roundTrip(request);
        assertEquals("Kraków", copy.getRoute().getPlaceNameA());
        assertEquals(Route.Type.VEHICLE, copy.getType());
        assertEquals(Route.DateType.PERIODIC, copy.getDateType());
        assertEquals(Integer.valueOf(31), copy.getDays());
        assertNull(copy.getDate());
        // The exact class is checked so that the start time comes back as a Time, the type
        // toStringHMS is called on.
        assertEquals(Time.class, copy.getTStart().getClass());
        assertEquals("16:30:00", copy.getTStart().toStringHMS());
        assertEquals("17:45:00", copy.getTEnd().toStringHMS());
        assertEquals(Route.TimeBase.TIME_START, copy.getTimeBase());
        assertTrue(copy.isCompanyCar());
        assertEquals("bez zwierząt", copy.getDescription());

        // nothing set: no route, no times, no price, rooms or flags
        copy = roundTrip(new RouteApi.Builder.AddRoute(false).setDate(new Date(1_700_000_000_000L), false));
        // The second request never sets a route or times, so null must come back for both, and the
        // flag must read false.
        assertNull(copy.getRoute());
        assertNull(copy.getTStart());
        assertEquals(new Date(1_700_000_000_000L), copy.getDate());
        assertFalse(copy.isCompanyCar());

        // The two search builders are checked only through roundTrip; pointTo(null, null) makes
        // the name and the point both null.
        roundTrip(RouteApi.Builder.Search.pointFrom("Kraków", new LatLng(50.06, 19.94)).setDays(31).setCarnet(7, Visibility.ALL));
        roundTrip(RouteApi.Builder.Search.pointTo(null, null).setDate(new Date(1_700_000_000_000L)));
    }
}
