/*
 * Runs the subscription alarm flow against the replacement server. The driver logs in on the
 * device, a ServerCalls session adds a daily route departing ten minutes from now, and a passenger
 * session subscribes to it. A broadcast to AlarmReceiver with the route id must then post one
 * notification and schedule the next alarm for the following day. Finally, AlarmReceiverActivity
 * must play the alarm sound under a wake lock and stop when the off button is tapped.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import eu.quatavan.AlarmReceiverActivity;
import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.model.routes.AlarmReceiver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/**
 * A driver's subscription alarm: when it goes off shortly before the departure of a route that a
 * passenger follows, the driver is notified to confirm the departure and the next trip's alarm is
 * set; the alarm screen rings until it is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionAlarmTest {

    @Test
    public void alarmBeforeAFollowedDepartureNotifiesTheDriver() throws Exception {
        // The HomeActivity check below relies on the login being stored before launch.
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        // Seconds and nanos are cleared so the start is sent as HH:mm. The expected trigger time
        // below is rebuilt from this same value, so both sit on a whole minute.
        LocalTime departure = LocalTime.now().plusMinutes(10).withSecond(0).withNano(0);
        // days 127 sets all seven weekday bits, so the route runs every day and its next trip is
        // tomorrow at the same time.
        String added = new ServerCalls("jan.kowalski@example.com", "haslo123").call("/api/rest/v2/route/add-route",
                "gis[from][result]", "Warszawa, Polska", "gis[from][point]", "21.01 52.23",
                "gis[to][result]", "Kraków, Polska", "gis[to][point]", "19.94 50.06",
                "gis[distance]", "290000", "gis[duration]", "10800", "type", "vehicle", "dateType", "periodic",
                "days", "127", "tStart", departure.toString(), "tEnd", departure.plusHours(3).toString(),
                "rooms", "3", "price", "40");
        // The route id is the first key of the answer's added object; an answer without that shape
        // throws here.
        int idRoute = Integer.parseInt(JsonParser.parseString(added).getAsJsonObject().getAsJsonObject("added").keySet().iterator().next());
        // A second account subscribes, which gives the route a follower for the alarm to act on.
        new ServerCalls("anna.nowak@example.com", "haslo456").call("/api/reservations/subscribe", "idRoute", String.valueOf(idRoute));

        // Sends the broadcast straight to the receiver with the route id instead of waiting for
        // AlarmManager.
        home.sendBroadcast(new Intent(home, AlarmReceiver.class).putExtra(AlarmReceiver.BUNDLE_KEY_ID_ROUTE, idRoute));
        AppDriver.follow(home);
        List<Notification> notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Are you leaving?", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        // the next alarm: 20 minutes before tomorrow's departure
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> a.operation != null && new ComponentName(home, AlarmReceiver.class)
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent())).findFirst().get();
        // For example, a departure at 14:10 today gives tomorrow at 14:10 in the default zone. The
        // trigger must then be 20 minutes earlier, 13:50, to the millisecond.
        long nextTrip = LocalDateTime.of(LocalDate.now(), departure).plusDays(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(nextTrip - 20 * 60 * 1000, next.getTriggerAtMs());

        // The shadow media player has no data for the default alarm ringtone URI unless it is
        // registered here, in this case as 60 s long.
        DataSource alarmSound = DataSource.toDataSource(home, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ShadowMediaPlayer.addMediaInfo(alarmSound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The sound and the volume are set up before the activity starts, because it is already
        // playing once open, as the STARTED check shows.
        Activity ringing = AppDriver.start(home, new Intent(home, AlarmReceiverActivity.class));
        assertEquals(AlarmReceiverActivity.class, ringing.getClass());
        // The player is read by reflection from the activity's private mMediaPlayer field, so
        // renaming that field breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(ringing, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppDriver.tap(ringing, R.id.alarm_receiver_btn_off);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // Tapping off both stops playback and finishes the activity.
        assertTrue(ringing.isFinishing());
    }
}
