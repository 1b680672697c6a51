package eu.quatavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.mqtt.service.MqttService;
import eu.quatavan.util.OtoSecurity;
import server.ReplacementServer;

/**
 * Runs the app the way a user's device does: from the launcher intent, with the replacement server on
 * 127.0.0.1:18080 (where the app's default_api_url points) and Debian's mosquitto as the MQTT broker it
 * names in boot, running each service and following each activity the app starts (and, when it finishes,
 * back to the activity that started it, with its result if it was started for one).
 */
public final class AppDriver {

    public static final int BROKER_PORT = 18830;

    private static ReplacementServer sServer;
    private static final Map<String, Service> sServices = new HashMap<>();
    /** Each running service's last start id: its stopSelf(id) stops it only with that id, as Android's does. */
    private static final Map<Service, Integer> sLastStarts = new HashMap<>();
    private static int sStarts;
    private static final List<Intent> sOutside = new ArrayList<>();
    /** The activities the app started: their controllers, and the caller and request code (null: no result) of each. */
    private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<>();
    private static final Map<Activity, Object[]> sCallers = new HashMap<>();

    private AppDriver() {
    }

    public static ReplacementServer server() throws IOException {
        if (sServer == null) {
            Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(BROKER_PORT)).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                broker.destroy();
                try {
                    broker.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            sServer = ReplacementServer.start(18080);
            sServer.setMqttBroker("127.0.0.1", BROKER_PORT);
        }
        return sServer;
    }

    /** Leaves a user's login stored, as the app keeps it after a login, with the walkthrough seen. */
    public static void storeLogin(String email, String password) {
        OtoPreferences preferences = OtoPreferences.getInstance();
        preferences.setWalkthroughSeen(true);
        OtoPreferences.User user = preferences.getUser();
        user.email = email;
        user.passwordHash = OtoSecurity.sha1(password);
        user.autologin = true;
        user.save();
    }

    /** Taps the app's icon and lets it run until it stops starting activities. */
    public static Activity launch() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(start(SplashActivity.class, launch));
    }

    /**
     * Taps the app's icon with a stored login and runs the app on until the home screen shows and the
     * MQTT client has connected, so that the server's pushes reach it.
     */
    public static Activity launchHome() throws IOException {
        Activity current = launch();
        for (int i = 0; i < 20 && !(current instanceof HomeActivity && mqttConnected()); i++) current = follow(current);
        return current;
    }

    private static boolean mqttConnected() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MqttService.ACTION_STATUS.equals(intent.getAction())
                    && MqttService.ConnectionStatus.CONNECTED.name().equals(intent.getStringExtra("eu.quatavan.mqtt.STATUS_STATUS"))) return true;
        }
        return false;
    }

    /**
     * Runs the main looper (and waits for the server's answers) until the app is quiet: for 1.5 s of both
     * the clock and the looper's time, no new activity or service starts and the server takes no call.
     */
    public static Activity follow(Activity current) {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        int quietRounds = 0;
        long calls = sServer.calls();
        while (System.currentTimeMillis() - quietSince < 1500 || quietRounds < 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
            quietRounds++;
            boolean busy = sServer.calls() != calls;
            calls = sServer.calls();
            Intent service;
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                stop(service);
            }
            for (Service running : new ArrayList<>(sServices.values())) {
                int stopId = shadowOf(running).getStopSelfId();
                if (shadowOf(running).isStoppedBySelf() && (stopId == 0 || stopId == sLastStarts.get(running))) {
                    stop(new Intent(app, running.getClass()));
                }
            }
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                run(service);
                busy = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                sOutside.add(next);
            } else if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(current).peekNextStartedActivityForResult();
                boolean wantsResult = forResult != null && forResult.intent.filterEquals(next);
                if (wantsResult) shadowOf(current).getNextStartedActivityForResult();
                try {
                    Activity caller = current;
                    current = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    sCallers.put(current, new Object[]{caller, wantsResult ? forResult.requestCode : null});
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
                quietRounds = 0;
            }
            // an activity that finishes after starting another one hands over to that one, not back to its caller
            Object[] caller = current.isFinishing() && shadowOf(app).peekNextStartedActivity() == null ? sCallers.remove(current) : null;
            if (caller != null && !((Activity) caller[0]).isFinishing()) {
                ActivityController<?> controller = sControllers.get(caller[0]).pause();
                if (caller[1] != null) {
                    shadowOf((Activity) caller[0]).callOnActivityResult((int) caller[1], shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                }
                current = controller.resume().get();
                quietSince = System.currentTimeMillis();
            }
        }
        return current;
    }

    /** The intents the app sent to other apps (dialer, mail, share), oldest first. */
    public static List<Intent> outsideIntents() {
        return sOutside;
    }

    private static Activity start(Class<? extends Activity> clazz, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(clazz, intent).setup();
        sControllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the app for another one (the store, the dialer) and comes back to this activity. */
    public static Activity comeBack(Activity activity) {
        leave(activity);
        return back(activity);
    }

    /** The user leaves the app for another one: the activity stops, its state saved. */
    public static void leave(Activity activity) {
        sControllers.get(activity).pause().stop();
    }

    /** The user comes back to the activity left. */
    public static Activity back(Activity activity) {
        sControllers.get(activity).restart().start().resume();
        return follow(activity);
    }

    /** The user turns the phone: Android makes the activity anew from the state it saved. */
    public static Activity turn(Activity activity) {
        ActivityController<? extends Activity> controller = sControllers.remove(activity).recreate();
        sControllers.put(controller.get(), controller);
        sCallers.put(controller.get(), sCallers.remove(activity));
        return follow(controller.get());
    }

    /**
     * Runs a started service as Android does: created once (then running, and bound to by who binds it), then
     * given each start intent, the first one before anything its creation posted. A service that the manifest
     * puts in a process of its own (ACRA's report sender) does not run in this one.
     */
    private static void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            Application app = RuntimeEnvironment.getApplication();
            if (!app.getPackageName().equals(app.getPackageManager().getServiceInfo(intent.getComponent(), 0).processName)) return;
            Service service = sServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get();
                service.onCreate();
                sServices.put(name, service);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), service.onBind(intent));
                announceRunning();
            }
            sLastStarts.put(service, ++sStarts);
            service.onStartCommand(intent, 0, sStarts);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops a service as Android does when the app stops it: destroyed, and created anew by a later start. */
    private static void stop(Intent intent) {
        Service service = sServices.remove(intent.getComponent().getClassName());
        if (service != null) service.onDestroy();
        announceRunning();
    }

    /** Tells the activity manager which services run, as it tells the app (getRunningServices). */
    private static void announceRunning() {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : sServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** On the walkthrough: goes to its last page and taps its button, as a user who read it does. */
    public static Activity finishWalkthrough(Activity walkthrough) {
        ViewPager pager = walkthrough.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        follow(walkthrough);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button done = pager.getChildAt(i).findViewById(R.id.dropdown_button);
            if (done != null && done.isShown()) {
                done.performClick();
                break;
            }
        }
        return follow(walkthrough);
    }

    /** Starts an activity by its intent from the one showing, as another app or a notification does. */
    public static Activity start(Activity from, Intent intent) {
        from.startActivity(intent);
        return follow(from);
    }

    /** Taps the view with this id in the activity, then runs the app on until it settles. */
    public static Activity tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " in " + activity);
        return tap(activity, view);
    }

    /** Taps the view, then runs the app on until it settles; returns the activity showing then. */
    public static Activity tap(Activity activity, View view) {
        if (!view.isShown()) throw new AssertionError("not shown: " + view);
        view.performClick();
        return follow(activity);
    }

    /**
     * Lets the activity's window draw frames for a second, as a device's screen does, so views that
     * move as they are drawn (a sliding panel, a scroller) settle; then runs the app on.
     */
    public static Activity frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return follow(activity);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Unless the side menu shows, taps the toolbar's menu button; returns the texts of the menu. */
    public static List<String> openMenu(FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && !SlidingMenuManager.getManager(activity).getMenu().isMenuShowing()) {
                tap(activity, toolbar.getChildAt(i));
            }
        }
        List<String> texts = new ArrayList<>();
        collect(activity.getSupportFragmentManager().findFragmentById(R.id.menu__frame_left).getView(), texts);
        return texts;
    }

    /** Opens the side menu with the toolbar's menu button and taps the item with this title. */
    public static Activity menu(Activity activity, int title) {
        return menu(activity, activity.getString(title));
    }

    /** Opens the side menu with the toolbar's menu button and taps the item that shows this text. */
    public static Activity menu(Activity activity, String title) {
        openMenu((FragmentActivity) activity);
        ListView list = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.menu__frame_left)
                .getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(title)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return follow(activity);
            }
        }
        throw new AssertionError("no menu item " + title + " in " + texts(activity));
    }

    /** Types the text into the field with this id, as a user replacing what it held. */
    public static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the option (or the action bar's home button) with this id, then runs the app on. */
    public static Activity tapOption(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        return follow(activity);
    }

    /**
     * Taps what shows this text in the activity's window: the nearest clickable view around the
     * text, else its list row through the list. Then runs the app on until it settles.
     */
    public static Activity tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        for (; view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.isClickable()) return tap(activity, view);
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return follow(activity);
            }
        }
        throw new AssertionError("nothing to tap around \"" + text + "\"");
    }

    /** Taps (or long-taps) the shown list row that holds this text, then runs the app on. */
    public static Activity tapRow(Activity activity, String text, boolean longTap) {
        for (AdapterView<?> list : adapterViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                if (list.isShown() && texts.contains(text)) {
                    int position = list.getPositionForView(list.getChildAt(i));
                    if (longTap) {
                        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    } else {
                        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    }
                    return follow(activity);
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(activity));
    }

    private static List<AdapterView<?>> adapterViews(View view, List<AdapterView<?>> found) {
        if (view instanceof AdapterView) found.add((AdapterView<?>) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) adapterViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Calls the server as the user with this login would from another device (logs in, then calls
     * the path with the parameters, name then value), or as no one when login is null.
     */
    public static JsonObject call(String login, String password, String path, String... params) throws IOException {
        return (login != null ? new OtherDevice(login, password) : new OtherDevice()).call(path, params);
    }

    /**
     * Waits for a snackbar in the activity or the dialog showing over it and gives its text; the clock stands
     * still meanwhile (as follow lets it run, a snackbar's time would run out there).
     */
    public static String snackbar(Activity activity) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (View window : new View[]{activity.getWindow().getDecorView(), dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null}) {
                TextView text = window != null ? window.findViewById(com.google.android.material.R.id.snackbar_text) : null;
                if (text != null && text.isShown()) return text.getText().toString();
            }
            sleep(20);
        }
        throw new AssertionError("no snackbar in " + texts(activity));
    }

    /** The texts of the dialog showing now (an AlertDialog or a DialogFragment's), empty when none is. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts the user sees in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
