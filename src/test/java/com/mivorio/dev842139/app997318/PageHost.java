package com.mivorio.dev842139.app997318;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the services when a page runs in Robolectric: the pages' bindService gets the
 * services' own binders, and started intents reach their services (a bound service's onStartCommand, an
 * IntentService's onHandleIntent); tracks play as 30 silent seconds.
 */
final class PageHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> bound = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();

    PageHost() {
        // Replaces whatever duration provider an earlier setup installed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The bind intent must match the page's bindService intent by action and component, or
        // Robolectric returns no binder.
        bindable(new Intent("com.mivorio.dev842139.app997318.audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type, intent).create().get();
        // Keyed by class name, the form the intents' components give in runStarted.
        bound.put(intent.getComponent().getClassName(), service);
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The service that the pages' bindService gets. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(bound.get(type.getName()));
    }

    /**
     * Delivers the intents that were started, and those that they start in turn, each followed by its broadcasts.
     * An IntentService's onStartCommand runs at once, its onHandleIntent in turn: a CANCEL is seen by the work queued
     * before it.
     */
    void runStarted() throws Exception {
        ShadowLooper.idleMainLooper();
        // Intents started while a batch is handled are collected into the next batch. The loop
        // ends once a pass finds none.
        for (List<Intent> batch = new ArrayList<>(); ; batch.clear()) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (!binds.contains(new Intent.FilterComparison(i))) {
                    batch.add(i); // Robolectric lists the pages' bindService intents among the started ones
                }
            }
            if (batch.isEmpty()) {
                return;
            }
            for (Intent i : batch) {
                // Every CANCEL's onStartCommand runs before any onHandleIntent in the batch, as it
                // would on a device.
                if (i.getAction() != null && i.getAction().endsWith("action.CANCEL")) {
                    Robolectric.buildIntentService(intentService(i), i).create().get().onStartCommand(i, 0, 1);
                }
            }
            for (Intent i : batch) {
                // Bound services receive onStartCommand. Any other service is treated as an
                // IntentService.
                Service service = bound.get(i.getComponent().getClassName());
                if (service != null) {
                    service.onStartCommand(i, 0, 1);
                } else {
                    // onHandleIntent is protected, so it is called by reflection.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    // Each intent is handled by a newly created instance.
                    handle.invoke(Robolectric.buildIntentService(intentService(i), i).create().get(), i);
                }
                // Each intent's broadcasts are delivered before the next intent runs.
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static Class<? extends IntentService> intentService(Intent i) throws ClassNotFoundException {
        return Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
    }
}
