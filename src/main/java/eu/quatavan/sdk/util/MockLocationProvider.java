/*
 * Feeds synthetic fixes into the Android location system through a test provider registered under
 * the given name. The constructor registers and enables the provider, and pushLocation sends one
 * fix. startTrack replays a list of points on a timer, estimating speed from consecutive points.
 * shutdown stops the timer and removes the provider.
 */
package eu.quatavan.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import eu.quatavan.sdk.model.SdkLonLat;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MockLocationProvider
{
    String providerName;
    Context ctx;
    /**
     * The last point sent by the track task; it is never cleared, so the first point of a later
     * track gets a speed measured from the previous track's end.
     */
    SdkLonLat lastMockLocation;
    Timer timer;

    public MockLocationProvider(String name, Context ctx)
    {
        this.providerName = name;
        this.ctx = ctx;

        LocationManager lm = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        // Declares no network, satellite, cell or cost requirement and no altitude support, but
        // declares support for speed and bearing.
        lm.addTestProvider(providerName, false, false, false, false, false,
                true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        lm.setTestProviderEnabled(providerName, true);
    }

    public void pushLocation(double lat, double lon)
    {
        pushLocation(lat, lon, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void pushLocation(double lat, double lon, float speed)
    {
        LocationManager lm = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);

        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setSpeed(speed);
        mockLocation.setAltitude(0);
        mockLocation.setAccuracy(0);
        // The elapsed-realtime setter exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mockLocation.setElapsedRealtimeNanos(1);
        }
        mockLocation.setTime(System.currentTimeMillis());

        lm.setTestProviderLocation(providerName, mockLocation);

    }

    public void shutdown()
    {
        stopTracking();
        LocationManager lm = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        lm.removeTestProvider(providerName);

    }

    public void startTrack(final List<SdkLonLat> path, int delay, final int period)
    {
        stopTracking();
        // Timer(false) runs on a non-daemon thread. Once the iterator is exhausted the task keeps
        // firing without pushing anything until stopTracking, so isTracking stays true.
        timer = new Timer(false);

        final Iterator<SdkLonLat> i = path.iterator();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (i.hasNext()){
                    SdkLonLat next = i.next();
                    float speed = 0;
                    // speed derived from the distance covered since the previous point within one period
                    if (lastMockLocation != null) {
                        // With a period of 500 ms the divisor is 0.5 s, so 10 distance units
                        // between points give a speed of 20 per second.
                        speed = (float) (lastMockLocation.distance(next)/(period/1e3));
                    }
                    pushLocation(next.getLat(), next.getLon(), speed);
                    lastMockLocation = next;
                }
            }
        };

        timer.scheduleAtFixedRate(task, delay, period);

    }

    public void stopTracking()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public boolean isTracking()
    {
        return timer!=null;
    }
}
