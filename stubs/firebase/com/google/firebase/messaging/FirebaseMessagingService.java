/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real SDK receives
 * messages from Google's servers, which cannot be reached here). A started Service: an intent
 * with action ACTION_MESSAGING_EVENT becomes a RemoteMessage passed to onMessageReceived, and one
 * with action ACTION_NEW_TOKEN passes its "token" extra to onNewToken. As in the SDK, the intents
 * are handled one after another on a background thread; the service stops itself after each.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mExecutor.execute(() -> {
            if (intent != null) {
                if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                }
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }
}
