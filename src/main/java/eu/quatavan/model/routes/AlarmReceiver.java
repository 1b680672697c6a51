package eu.quatavan.model.routes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Handles a route's alarm: it syncs subscriptions first, then decides from fresh data whether to
 * unlock the departure panel and notify.
 */
public class AlarmReceiver extends BroadcastReceiver implements SubscriptionsManager.OnSyncEndListener
{

	// attributi privati
	private static final String TAG = AlarmReceiver.class.getCanonicalName();
	/**
	 * Context and intent are kept from onReceive for the onSyncEnd callback, which must follow
	 * onReceive on the same instance.
	 */
	private Context mContext;
	private Intent mIntent;
	private SubscriptionsManager mRoutesAlarmManager = SubscriptionsManager.getInstance();

	public static final String BUNDLE_KEY_ID_ROUTE = AlarmReceiver.class.getName() + ".BUNDLE_KEY_ID_ROUTE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "onReceive: intent=" + intent);

		// salvo il contesto e l'intent
		mContext = context;
		mIntent = intent;

		// e lancio la sincronizzione
		mRoutesAlarmManager.synchronizeSubscriptions(this);
	}

	@Override
	public void onSyncEnd(boolean success)
	{
		Log.d(TAG, "onSyncEnd: success=" + success);

		// The route id comes from the extra set by AlarmSubscription.getIntentForRoute, and is 0
		// when that extra is absent.
		int idRoute = mIntent.getIntExtra(BUNDLE_KEY_ID_ROUTE, 0);
		AlarmSubscription subs = mRoutesAlarmManager.getAlarm(idRoute);
		if (subs != null)
		{
			Calendar travel = subs.getNextTravelTime(null);
			// Trips earlier than now plus UNLOCK_DEPART_PANEL_MINUTES count as close. For example,
			// if this runs at 08:41, a 09:00 trip is before the 09:01 limit.
			Date limit = new Date(System.currentTimeMillis() + AlarmSubscription.UNLOCK_DEPART_PANEL_MINUTES * (1000 * 60));
			boolean isCloseToNow = (travel != null) && (travel.getTime().before(limit));
			boolean isAllowed = (travel != null) && subs.isAlarmValid(travel) && subs.isAlarmAllowed();
			Log.d(TAG, "onSyncEnd: travel=" + (travel != null ? DateUtils.format(DateUtils.Format.OTO_DATETIMESEC, travel.getTime()) : null) + ", isCloseToNow=" + isCloseToNow + ", isAllowed=" + isAllowed);
			// The next alarm is re-armed only in this branch. Unlock and setAlarm run before save
			// so the stored state includes both.
			if (isCloseToNow && isAllowed)
			{
				// sblocco il panel per partire
				subs.unlock(travel.getTime());

				// imposto la notifica
				setNotification();

				// imposto il prossimo allarme della subscription
				subs.setAlarm(mContext);

				// e salvo i dati
				mRoutesAlarmManager.save();
			}
		}
	}

	private void setNotification()
	{
		Intent callIntent = new Intent(mContext, HomeActivity.class);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and flags 0 let every notification share one PendingIntent to
		// HomeActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, callIntent, 0);

		// creo la notifica

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)                                                                                .setSmallIcon(R.drawable.ic_oto_launcher).setAutoCancel(true).setContentTitle(mContext.getString(R.string.upcoming_confirm_departue)).setContentText(mContext.getString(R.string.upcoming_let_them_now_when_you_depart))
					.setStyle(new NotificationCompat.BigTextStyle()	.bigText(mContext.getString(R.string.upcoming_let_them_now_when_you_depart))).setWhen(0).setLights(Color.RED, 500, 500).setVibrate(new long[] { 100, 200 }).setContentIntent(contentIntent)
					.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.alert_call));

		NotificationManager notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 makes each new notification replace the previous one.
		notificationMgr.notify(0, mBuilder.build());

	}
}
