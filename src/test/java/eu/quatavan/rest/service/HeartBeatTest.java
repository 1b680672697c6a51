package eu.quatavan.rest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.model.session.OtoSession;

/**
 * Once logged in, the app pings the server's checkLogin on an alarm every ten minutes and schedules
 * the next ping at once; a ping the server does not answer is only logged, the user stays logged in
 * and the pings go on. After logout the alarm pings no more.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE));

    @Test
    public void pingsOnItsAlarmWhileLoggedIn() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        ShadowAlarmManager.ScheduledAlarm alarm = pingAlarm();
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue("ping in " + minutes + " min", minutes >= 9 && minutes <= 10);

        alarms.fireAlarm(alarm);
        AppDriver.follow(home);
        assertEquals(List.of("Ping: loginStatus=true"), pings());

        AppDriver.server().setAvailable(false);
        alarms.fireAlarm(pingAlarm());
        AppDriver.follow(home);
        AppDriver.server().setAvailable(true);
        assertEquals(List.of("Ping: loginStatus=true", "Ping: loginStatus=false or error"), pings());
        assertTrue(OtoSession.getInstance().isLogged());
        assertEquals(HomeActivity.class, AppDriver.follow(home).getClass());

        // as the profile's logout button does
        OtoSession.getInstance().logout(null);
        AppDriver.follow(home);
        alarms.fireAlarm(pingAlarm());
        AppDriver.follow(home);
        assertEquals(2, pings().size());
    }

    private ShadowAlarmManager.ScheduledAlarm pingAlarm() {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && HeartBeatService.API_PING_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().orElseThrow(() -> new AssertionError("no ping alarm"));
    }

    private static List<String> pings() {
        return ShadowLog.getLogsForTag(HeartBeatService.class.getCanonicalName()).stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("Ping:")).collect(Collectors.toList());
    }
}
