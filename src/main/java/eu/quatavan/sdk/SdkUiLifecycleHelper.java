/*
 * Ties the active SdkSession to an activity's lifecycle, with the host forwarding its lifecycle
 * calls here. On create it makes sure some session is active, restoring one from saved state or
 * creating a new one. Between resume and pause it attaches the caller's callback to that session,
 * listens locally for the active session being set or unset, and registers receivers for MQTT
 * message and status broadcasts. Those broadcasts are routed to whichever session is active when
 * they arrive. Resume and pause must stay paired, since pause undoes each registration that resume
 * makes.
 */
package eu.quatavan.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.qonect.protocols.mqtt.MqttServiceDelegate;
import com.qonect.protocols.mqtt.service.MqttService;

import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.util.Validate;

public class SdkUiLifecycleHelper implements MqttServiceDelegate.MessageHandler, MqttServiceDelegate.StatusHandler {
  public static final String TAG = SdkUiLifecycleHelper.class.getCanonicalName();

  private final Context                                       mContext;

  private final SdkSession.SdkCallback                                 mCallback;
  private final BroadcastReceiver                             mReceiver;

  private final LocalBroadcastManager                         mBroadcastManager;

  private MqttServiceDelegate.MessageReceiver                 mMqttMsgReceiver;
  private MqttServiceDelegate.StatusReceiver                  mMqttStatusReceiver;

  /*
   * @param context the context that's creating this.
   * 
   * @param callback the session status callback to be invoked.
   */
  public SdkUiLifecycleHelper(Context context, SdkSession.SdkCallback callback) {
    // Only the context is checked; the callback may be null, and the paths that add or remove it
    // skip it in that case.
    Validate.notNull(context, "context");

    mContext = context;
    mCallback = callback;
    // One receiver instance is reused across every resume and pause cycle, so the instance that
    // was registered is the one that gets unregistered.
    mReceiver = new ActiveSessionBroadcastReceiver();
    mBroadcastManager = LocalBroadcastManager.getInstance(context);
  }

  public void onCreate(Bundle savedInstanceState) {
    // Work happens only when no session is active, so an existing session survives activity
    // recreation untouched.
    SdkSession fb = SdkSession.getActiveSession();
    // If there is no active session, restore one from the saved state
    // or create a new one, and make it the active session.
    if (fb == null) {
      if (savedInstanceState != null) {
        fb = SdkSession.restoreSession(mContext, mCallback, savedInstanceState);
      }

      // Covers both a null bundle and a restore that yields null, and falls back to a fresh
      // session in either case.
      if (fb == null) {
        fb = new SdkSession(mContext);
      }

      SdkSession.setActiveSession(fb);
    }
  }

  public void onResume() {
    SdkSession fb = SdkSession.getActiveSession();
    if (fb != null) {
      if (mCallback != null) {
        fb.addCallback(mCallback);
      }
    }

    // These local broadcasts let the callback follow the active session when it changes while the
    // helper is resumed.
    IntentFilter filter = new IntentFilter();
    filter.addAction("eu.quatavan.sdk.ACTIVE_SESSION_SET");
    filter.addAction("eu.quatavan.sdk.ACTIVE_SESSION_UNSET");
    mBroadcastManager.registerReceiver(mReceiver, filter);

    // Each resume creates new MQTT receiver instances, and each pause releases them; this is why
    // the unbind methods reset the fields to null.
    bindMqttMessageReceiver();
    bindMqttStatusReceiver();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    SdkSession fb = SdkSession.getActiveSession();
    if (fb != null) {
      // The cast requires the helper to have been built with an Activity as its context; any other
      // context fails here with ClassCastException.
      fb.handleActivityResult((Activity)mContext, requestCode, resultCode, data);
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    // Saves whatever getActiveSession returns, which may be null when no session is active;
    // saveSession decides how that case is stored.
    SdkSession.saveSession(SdkSession.getActiveSession(), outState);
  }

  public void onPause() {
    // Undoes the registrations made in onResume, then detaches the callback so the session stops
    // notifying it while the screen is paused.
    mBroadcastManager.unregisterReceiver(mReceiver);

    unbindMqttMessageReceiver();
    unbindMqttStatusReceiver();

    if (mCallback != null) {
      SdkSession fb = SdkSession.getActiveSession();
      if (fb != null) {
        fb.removeCallback(mCallback);
      }
    }
  }

  public void onStop() {
  }

  public void onDestroy() {
  }

  private void bindMqttMessageReceiver() {
    Log.d(TAG, "Mqtt message receiver bind");
    mMqttMsgReceiver = new MqttServiceDelegate.MessageReceiver();
    mMqttMsgReceiver.registerHandler(this);
    mContext.registerReceiver(mMqttMsgReceiver, new IntentFilter("com.qonect.services.mqtt.MSGRECVD"));
  }

  private void unbindMqttMessageReceiver() {
    // The null check makes unbinding harmless when no bind has run or when an unbind has already
    // run.
    if (mMqttMsgReceiver != null) {
      Log.d(TAG, "Mqtt message receiver unbind");
      mMqttMsgReceiver.unregisterHandler(this);
      mContext.unregisterReceiver(mMqttMsgReceiver);
      mMqttMsgReceiver = null;
    }
  }

  private void bindMqttStatusReceiver() {
    Log.d(TAG, "Mqtt status receiver bind");
    mMqttStatusReceiver = new MqttServiceDelegate.StatusReceiver();
    mMqttStatusReceiver.registerHandler(this);
    mContext.registerReceiver(mMqttStatusReceiver, new IntentFilter("com.qonect.services.mqtt.STATUS"));
  }

  private void unbindMqttStatusReceiver() {
    if (mMqttStatusReceiver != null) {
      Log.d(TAG, "Mqtt status receiver unbind");
      mMqttStatusReceiver.unregisterHandler(this);
      mContext.unregisterReceiver(mMqttStatusReceiver);
      mMqttStatusReceiver = null;
    }
  }

  // MessageHandler & StatusHandler implementation
  @Override
  public void handleMessage(String topic, byte[] payload) {
    // The session is looked up on each delivery rather than cached, so a message reaches whichever
    // session is active now and is dropped when none is.
    SdkSession session = SdkSession.getActiveSession();
    if (session != null) {
      session.handleMessage(topic, payload);
    }
  }

  @Override
  public void handleStatus(MqttService.ConnectionStatus status, String msg) {
    // Uses the same lookup on each delivery as handleMessage; status updates that arrive with no
    // active session are discarded.
    SdkSession session = SdkSession.getActiveSession();
    if (session != null) {
      session.handleStatus(status, msg);
    }
  }

  /**
   * Keeps the callback attached to the active session as local broadcasts report it being set or
   * unset while the helper is resumed.
   */
  private class ActiveSessionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("eu.quatavan.sdk.ACTIVE_SESSION_SET".equals(intent.getAction())) {
        // When a session is set, we want to hook up the calback to
        // receive session state changes.
        SdkSession session = SdkSession.getActiveSession();
        if (session != null && mCallback != null) {
          session.addCallback(mCallback);
        }
      } else if ("eu.quatavan.sdk.ACTIVE_SESSION_UNSET".equals(intent.getAction())) {
        // When a session is unset, we want to remove the calback we have
        // hooked up to the session.
        SdkSession session = SdkSession.getActiveSession();
        if (session != null && mCallback != null) {
          session.removeCallback(mCallback);
        }
      }
    }
  }

}
