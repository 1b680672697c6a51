/*
 * Checks that request builders reject bad arguments with an IllegalArgumentException whose message
 * names the first field that fails, under Robolectric. failure runs a call, requires that
 * exception and returns its message for comparison. The second test shows that a push confirmation
 * throws IllegalStateException on the main thread and returns true when called from a worker
 * thread.
 */
package eu.quatavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.mqtt.api.MqttPush;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.Visibility;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** The callers' checks stop a bad request before it is sent, naming what is wrong. */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {

    private static final LatLng KRAKOW = new LatLng(50.06, 19.94);

    private static String failure(ThrowingRunnable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }

    @Test
    public void aRequestFailsWithTheMessageOfTheFirstCheckItBreaks() {
        // execute(null) never gets far enough to use its argument, because the check throws first;
        // an empty name fails before the point is looked at.
        assertEquals("from", failure(() -> RouteApi.Builder.Search.pointFrom("", KRAKOW).execute(null)));
        assertEquals("fromPt", failure(() -> RouteApi.Builder.Search.pointFrom("Kraków", null).execute(null)));
        // days 0 fails with "days", and 128 fails with its own message, so the accepted range ends
        // at 127.
        assertEquals("days", failure(() -> RouteApi.Builder.Search.pointAll("Kraków", KRAKOW).setDays(0).execute(null)));
        assertEquals("days bigger than 127",
                failure(() -> RouteApi.Builder.Search.pointAll("Kraków", KRAKOW).setDays(128).execute(null)));
        // days 127 passes every check before the carnet's
        assertEquals("idCarnet", failure(() -> RouteApi.Builder.Search.pointTo("Kraków", KRAKOW)
                .setDays(127).setCarnet(0, Visibility.ALL).execute(null)));
        assertEquals("visibility", failure(() -> RouteApi.Builder.Search.pointTo("Kraków", KRAKOW)
                .setDays(127).setCarnet(5, null).execute(null)));

        // The same setDate call with false fails on the start time; with true that check does not
        // fire and the missing route is reported instead.
        assertEquals("tStart", failure(() -> new RouteApi.Builder.AddRoute(true).setDate(new Date(), false).execute()));
        assertEquals("route", failure(() -> new RouteApi.Builder.AddRoute(true).setDate(new Date(), true).execute()));
    }

    @Test
    public void aPushIsConfirmedOnlyOffTheMainThread() throws Exception {
        // The test thread is Robolectric's main looper thread, so confirm throws there.
        MqttPush.Push push = new MqttPush.Push(0, true, null);
        assertEquals("Cannot call this method on main thread.",
                assertThrows(IllegalStateException.class, push::confirm).getMessage());

        AtomicReference<Object> result = new AtomicReference<>();
        // On a worker thread confirm runs; a RuntimeException is stored in place of the result, so
        // it shows up as a failed equality check instead of dying silently on the thread.
        Thread worker = new Thread(() -> {
            try {
                result.set(push.confirm());
            } catch (RuntimeException e) {
                result.set(e);
            }
        });
        worker.start();
        // join makes the worker's write to result visible to the test thread before it is read.
        worker.join();
        assertEquals(Boolean.TRUE, result.get());
    }
}
