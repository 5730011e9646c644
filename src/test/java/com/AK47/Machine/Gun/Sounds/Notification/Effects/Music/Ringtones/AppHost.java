package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper that plays the part of Android around the app under Robolectric: it starts the
 * launcher activity as a phone's launcher does, hands each intent the app starts to its service
 * (one instance per service, the bound one where the app binds it), and waits for work that runs
 * on the app's own background threads.
 */
final class AppHost
{
    static {
        // Binding creates the real service and hands its binder to the app.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity that the manifest marks MAIN/LAUNCHER.
     */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        services.clear();
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that the last startActivity call named.
     */
    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        runServices();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands every intent started so far to its service, until the app starts no more.
     */
    static void runServices() {
        idle();
        ShadowApplication shadowApp = shadowOf(app());
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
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
                    service = Robolectric.buildService(serviceClass).create().get();
                } else {
                    final Service[] bound = new Service[1];
                    app().bindService(new Intent(app(), serviceClass), new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder) {
                            bound[0] = (Service) ((ServiceBinder) binder).serviceReference.get();
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    }, 0);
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

    /**
     * Runs the app's services and main looper until the condition holds, for at most ten seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runServices();
        }
    }
} // class AppHost
