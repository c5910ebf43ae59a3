/*
 * Turns phone-state, incoming SMS or WAP push, and provider-changed broadcasts into NotifyService
 * notifications while the global enabled switch is on. A static ringing flag tracks calls: a ring
 * followed by idle adds a missed call, and a ring followed by off-hook clears it. Call tracking is
 * skipped when monac+calls2 is on, since AcService then reports missed calls.
 */
package com.jalrero.missedmessageflasher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MissedMonitor extends BroadcastReceiver {
    /**
     * Static so the state persists between onReceive calls; set on RINGING and cleared on the next
     * OFFHOOK or IDLE.
     */
    private static boolean ringing = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("enabled", true)) {

            String action = intent.getAction();
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                ScreenMonitor.ensureStarted();
                if (prefs.getBoolean("moncalls", true) && !prefs.getBoolean("monac+calls2", false)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    Log.d("mmf", "mmf/mm: " + "state=" + state + " rang=" + (ringing ? "y" : "n"));
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        ringing = true;
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // the ringing call was answered
                        if (ringing) {
                            ringing = false;
                            NotifyService.clearNotification(NotifyService.missedCall);
                        }
                    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        // a ringing call ended without being answered
                        if (ringing) {
                            ringing = false;

                            // On FROYO or later with the missed-call force-lock option, device
                            // admin is enabled before the notification is added.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                                    && prefs.getBoolean("AdvForceLockMissedCall", false)) {
                                ForceLock.enableAdmin();
                            }
                            ScreenMonitor.ensureStarted();

                            NotifyService.addNotification(NotifyService.missedCall);
                        } else {
                            NotifyService.checkNotifications();
                        }
                    }
                }
            } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
                    || "android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {

                if (prefs.getBoolean("monsms", true)) {
                    NotifyService.addNotification(NotifyService.sms);
                }
            } else if ("android.intent.action.PROVIDER_CHANGED".equals(action)) {
                if (prefs.getBoolean("mongmail", true)) {
                    // With the priority option, only broadcasts whose tagLabel contains ^iim are
                    // handled; a missing label skips the broadcast.
                    if (prefs.getBoolean("mongmailprio", false)) {
                        String tagLabel = intent.getStringExtra("tagLabel");
                        if (tagLabel == null || !tagLabel.contains("^iim"))
                            return;
                    }
                    // A positive count adds the gmail category; zero or a missing extra clears it.
                    int count = intent.getIntExtra("count", 0);
                    if (count > 0) {
                        NotifyService.addNotification(NotifyService.gmail);
                    } else {
                        NotifyService.clearNotification(NotifyService.gmail);
                    }
                }
            }
        }
    }
}
