/*
 * Every helper ends in run(). It keeps idling the main looper and feeding queued NotifyService
 * starts into one ServiceController until none are left, then destroys the service if a stop was
 * requested. Static fields here and in the app classes carry over between tests, hence reset() in
 * every setUp.
 */
package com.jalrero.missedmessageflasher;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the tests: delivers the services' start and stop requests, the screen
 * and lock state, and clears the static state that the app's classes keep between tests.
 */
final class Host {
    /**
     * Null while the service is not running. run() creates it on the first start request and
     * clears it on a stop.
     */
    static ServiceController<NotifyService> service;

    static App reset() {
        service = null;
        NotifyService.triggers = NotifyService.lastTriggers = NotifyService.stopReason = 0;
        NotifyService.pendingSince = 0;
        App.stateFlag = 0;
        Blinker.stop();
        return App.instance;
    }

    /** The service as it runs from boot on. */
    static void startService() {
        NotifyService.checkNotifications();
        run();
    }

    static SharedPreferences prefs() {
        return App.getDefaultPreferences();
    }

    static void screen(boolean on, boolean locked) {
        // Robolectric's power and keyguard shadows answer isScreenOn and isKeyguardLocked from
        // these values.
        shadowOf((PowerManager) App.getServiceByName(Context.POWER_SERVICE)).setIsInteractive(on);
        shadowOf((KeyguardManager) App.getServiceByName(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    static void broadcast(Intent intent) {
        App.instance.sendBroadcast(intent);
        run();
    }

    /** For broadcasts with data, which Robolectric does not match against the manifest's filters. */
    static void deliver(BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(App.instance, intent);
        run();
    }

    /** Runs the main looper and hands NotifyService its start commands, as Android does. */
    static void run() {
        ShadowApplication app = shadowOf(App.instance);
        for (;;) {
            // Idling first runs posted work, which may queue more starts. A new service's onCreate
            // queues command 202, which is handled in the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = app.getNextStartedService();
            if (i == null)
                break;
            // Other services, such as AcService started from Settings, are taken off the queue but
            // not run.
            if (!i.getComponent().getClassName().equals(NotifyService.class.getName()))
                continue;
            if (service == null)
                service = Robolectric.buildService(NotifyService.class, i).create();
            service.withIntent(i).startCommand(0, 0);
        }
        // Only one stop request is checked, after all starts are handled.
        if (app.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    static void later(long ms) {
        // idleFor also advances the clock, so delayed posts such as ResetRunnable or ScreenOffTask
        // run when their time comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }
}
