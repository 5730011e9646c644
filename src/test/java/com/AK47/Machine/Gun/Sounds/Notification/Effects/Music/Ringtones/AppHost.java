package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper that plays the part of Android around the app under Robolectric: it starts the
 * launcher activity as a phone's launcher does, hands each intent the app starts to its service
 * (one instance per service, the bound one where the app binds it), and waits for the work the
 * app does on its own background threads.
 */
final class AppHost
{
    static {
        // Binding creates the real service and hands its binder to the app.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final String BIND = "AppHost.BIND";
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final Map<ComponentName, ServiceConnection> connections = new HashMap<>();
    private static ActivityController<Audio530571> screen;
    private static Application lastApp;
    /**
     * The last start id given to each IntentService; it stops itself with that id when its queue
     * is done.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity that the manifest marks MAIN/LAUNCHER.
     */
    static Activity launch() throws Exception {
        freshProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The first matching activity is taken.
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Closes the audio screen and unbinds this helper from the services, then clears what the app
     * keeps in static fields, as a new process of the app would have it.
     */
    static void freshProcess() throws Exception {
        // Robolectric gives each test a new Application, so a different app marks a new test.
        if (app() != lastApp) {
            // A new test: what this helper knew belongs to the last test's app.
            lastApp = app();
            screen = null;
            connections.clear();
            services.clear();
            lastStartIds.clear();
        }
        if (screen != null) {
            // The screen is destroyed before the helper drops its own connections.
            screen.pause().stop().destroy();
            screen = null;
        }
        for (ServiceConnection connection : connections.values()) {
            app().unbindService(connection);
        }
        connections.clear();
        // The old process finishes what it started before it ends.
        runServices();
        // A phone has its shared storage mounted and plays any track: here each lasts ten seconds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Cleared after runServices, so the next process gets new service instances rather than
        // the ones the old process used.
        services.clear();
        lastStartIds.clear();
        AudioCacheService.registerCache(AudioCacheMap.SHARED_FILE_NAME, null);
        AudioCacheService.registerCache("Audio530571_cache.dat", null);
        Audio530571_PlaylistManager.setCurrentPlaylist(null);
        // LocalBroadcastManager keeps a static instance; clearing it drops the receivers that old
        // screens registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Opens the audio screen from the dashboard's item, as a user does.
     */
    static Audio530571 openAudioScreen() throws Exception {
        startAudioScreen();
        runServices();
        return screen.get();
    }

    /**
     * Opens the audio screen as openAudioScreen does, but leaves the intents that it starts for
     * the caller to hand on.
     */
    static Audio530571 startAudioScreen() throws Exception {
        Activity dashboard = launch();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Robolectric does not launch the started activity, so the audio screen is built here from
        // the intent the dashboard's first item sent.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio530571.class, intent).setup();
        return screen.get();
    }

    static RecyclerView trackList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Long-presses the row and picks the menu item with the title.
     */
    static void chooseFromMenu(View row, int titleId) {
        row.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = row.getContext().getString(titleId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking the list row picks the menu entry, as a tap would.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands every intent started so far to its service, without waiting for the service's work.
     */
    static void startServices() {
        idle();
        ShadowApplication shadowApp = shadowOf(app());
        // Each intent can start more services, and idling after each one queues them before the
        // next poll.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
            // Robolectric lists bind intents with the started ones; this helper's own are skipped.
            if (!intent.hasCategory(BIND)) {
                Service service = service(intent.getComponent());
                // A finished IntentService is destroyed and a new one made, as Android does for a
                // later start.
                if (service instanceof IntentService && isDone(service)) {
                    destroy(service, intent.getComponent());
                    service = service(intent.getComponent());
                }
                // A single counter keeps start ids distinct across all services.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    lastStartIds.put(service, startId);
                    // stopSelf() without a start id, as a cancel request calls it
                    if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == 0) {
                        destroy(service, intent.getComponent());
                    }
                }
            }
        }
    }

    /**
     * An IntentService is done, and Android destroys it, once it stops itself with its last start
     * id.
     */
    private static boolean isDone(Service service) {
        Integer lastStartId = lastStartIds.get(service);
        // A stopSelf with an older start id leaves the service running.
        return lastStartId != null && shadowOf(service).getStopSelfId() == lastStartId;
    }

    private static void destroy(Service service, ComponentName component) {
        service.onDestroy();
        services.remove(component);
        lastStartIds.remove(service);
    }

    /**
     * Hands every started intent to its service and waits until the IntentServices have done
     * their work, until the app starts no more.
     */
    static void runServices() throws Exception {
        // This repeats until no IntentService has work left and idling started no new intent, and
        // it fails after ten seconds.
        waitFor(() -> {
            startServices();
            for (Service service : lastStartIds.keySet()) {
                if (!isDone(service)) {
                    return false;
                }
            }
            idle();
            return shadowOf(app()).peekNextStartedService() == null;
        });
    }

    /**
     * The running instance of a service: the bound one for a service the app binds, a new one for
     * an IntentService.
     */
    static Service service(ComponentName component) {
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // create() starts the service's real worker thread, whose work runServices
                    // waits for.
                    service = Robolectric.buildService(serviceClass).create().get();
                } else {
                    final Service[] bound = new Service[1];
                    ServiceConnection connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder) {
                            bound[0] = (Service) ((ServiceBinder) binder).serviceReference.get();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                    // The BIND category marks this helper's own bind intent, so startServices
                    // skips it.
                    app().bindService(new Intent(app(), serviceClass).addCategory(BIND), connection, 0);
                    connections.put(component, connection);
                    // onServiceConnected runs on the main looper, which must be idled before
                    // bound[0] is read.
                    idle();
                    service = bound[0];
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, service);
        }
        return service;
    }

    static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(service(new ComponentName(app(), serviceClass)));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sleeping 10 ms between polls lets the app's background threads make progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
} // class AppHost
