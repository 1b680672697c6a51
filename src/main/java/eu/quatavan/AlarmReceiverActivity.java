/*
 * Wakes the device and shows a full-screen alarm over the lock screen, plays the default alarm
 * sound on the alarm stream, and closes when the stop button is pressed. The wake lock is held
 * from onCreate until onStop. The media player is created in onCreate through playSound and
 * released in onDestroy.
 */
package eu.quatavan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

public class AlarmReceiverActivity extends Activity implements View.OnClickListener {

    private static final String TAG = AlarmReceiverActivity.class.getName();
    private static final String WAKELOCK_TAG = "AlarmReceiverWakeLock";
    private MediaPlayer mMediaPlayer;
    private PowerManager.WakeLock mWakeLock;
    private Button mStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the sound plays. It is acquired once
        // here and released in onStop.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        mWakeLock.acquire();
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the window appear over the keyguard, turn the screen on and keep it on
        // while the alarm shows.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        setContentView(R.layout.alarm_receiver__activity);
        mStopButton = (Button) findViewById(R.id.alarm_receiver_btn_off);
        mStopButton.setOnClickListener(AlarmReceiverActivity.this);
        playSound(getAlarmUri());

    }

    // Plays the given sound on the alarm stream
    private void playSound(Uri alert) {
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(AlarmReceiverActivity.this, alert);
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Do not play alarm if the alarm volume is off
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                // The stream type has to be set before prepare for the player to use the alarm
                // stream.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // prepare is synchronous and blocks the main thread until the player is ready. An
                // IOException from it or from setDataSource is only logged, and the activity stays
                // silent.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            Log.i(TAG, "No audio files are found!");
        }
    }

    // Default alarm sound, falling back to the notification sound and then the ringtone
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop can run again after a restart, but the lock is acquired only once, so the guard
        // avoids releasing a lock that is no longer held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_receiver_btn_off:
                // In the zero-volume path the player is never prepared, and stop is not a valid
                // call in that state, so it is only stopped while playing.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // Finishing leads to onStop and onDestroy, which release the wake lock and the
                // player.
                AlarmReceiverActivity.this.finish();
                break;

            default:
                break;
        }
    }
}
