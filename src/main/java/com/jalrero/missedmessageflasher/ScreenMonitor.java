/*
 * Turns screen and lock broadcasts into NotifyService commands. Screen off or the external LOCKED
 * action sends 200. The user coming back or the external UNLOCKED action records a stop reason and
 * sends 201. Events are acted on only while ignoreEvents is false, and NotifyService.onCreate sets
 * it back to false.
 */
package com.jalrero.missedmessageflasher;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen and lock events for NotifyService, which registers it in onCreate: screen off or a
 * WidgetLocker lock may start a pending flash, the user coming back stops it.
 */
public class ScreenMonitor extends BroadcastReceiver {
    /** While true, events are dropped. */
    static boolean ignoreEvents = false;

    public static boolean isKeyguardLocked() {
        return ((KeyguardManager) App.getServiceByName(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** Starts NotifyService if it is not running, which registers this receiver. */
    public static void ensureStarted() {
        NotifyService.checkNotifications();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ignoreEvents)
            return;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action) || "com.teslacoilsw.widgetlocker.intent.LOCKED".equals(action)) {
            NotifyService.sendCommand(200);
        } else if (Intent.ACTION_USER_PRESENT.equals(action) || (Intent.ACTION_SCREEN_ON.equals(action)
                // the Blinker's own wake lock means a blink turned the screen on
                && (Blinker.wakeLock == null || !Blinker.wakeLock.isHeld()))) {
            // Set before sending 201 because setStopReason keeps only the first reason. This one
            // therefore wins over any reason set later during the same stop.
            NotifyService.setStopReason(1);
            NotifyService.sendCommand(201);
        } else if ("com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)) {
            NotifyService.setStopReason(6);
            NotifyService.sendCommand(201);
        }
    }
}
