/*
 * Listens for notification-state accessibility events from other apps, maps each qualifying
 * notification to a NotifyService category and passes it to NotifyService.addNotification.
 * updateServiceInfo reads the preferences when the service connects and when it gets an
 * "AcService" start command. It subscribes to events only while the global switch and at least one
 * monac option are on. Each event carrying a Notification also records a one-line description in a
 * static string, read through getLastNotificationInfo.
 */
package com.jalrero.missedmessageflasher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

@SuppressWarnings("deprecation")
public class AcService extends AccessibilityService {
    private static String lastNotificationInfo = "";

    /**
     * Returns the text built from the latest event that carried a Notification; empty until one
     * arrives.
     */
    public final static String getLastNotificationInfo() {
        synchronized (lastNotificationInfo) {
            return lastNotificationInfo;
        }
    }

    /**
     * Resolves a resource id in another package to its entry name, e.g. an icon id to its short
     * name. Returns an empty string when the resources cannot be loaded or the id is unknown, so
     * callers can run string checks without a null test.
     */
    private String getResourceName(String packageName, int resId) {
        String res = "";
        try {
            Resources rs = getPackageManager().getResourcesForApplication(packageName);
            if (rs != null) {
                res = rs.getResourceEntryName(resId);
            }
        } catch (Exception e) {
            // ignore
        }
        return res;
    }

    private boolean updateServiceInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean monitor = prefs.getBoolean("enabled", true);
        // All monac flags default to false, so a fresh install subscribes to nothing even though
        // "enabled" defaults to true.
        if (monitor) {
            monitor = (prefs.getBoolean("monac_com.android.email", false)
                    || prefs.getBoolean("monac_com.android.calendar", false)
                    || prefs.getBoolean("monac_com.google.android.apps.plus", false)
                    || prefs.getBoolean("monac_com.jb.gosms", false)
                    || prefs.getBoolean("monac_com.google.android.apps.googlevoice", false)
                    || prefs.getBoolean("monac_com.fsck.k9", false)
                    || prefs.getBoolean("monac_com.skype.raider", false)
                    || prefs.getBoolean("monac_com.whatsapp", false)
                    || prefs.getBoolean("monac+calls2", false)
                    || prefs.getBoolean("monac+led", false)
                    || prefs.getBoolean("monac+otherapps", false));
        }

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = (monitor ? AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED : 0);
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.notificationTimeout = 1;
        setServiceInfo(info);

        return monitor;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Parcelable p = event.getParcelableData();
            // Events without a Notification parcel are logged and dropped.
            if (!(p instanceof Notification)) {
                Log.d("mmf", "invalid data");
                return;
            }
            Notification n = (Notification) p;
            String name = event.getPackageName().toString();
            String res = getResourceName(name, n.icon);
            String info = "name=" + name + "/i=" + res + " (" + n.icon + ") /f=" + n.flags + "/d=" + n.defaults + "/l="
                    + n.ledARGB + "/lon=" + n.ledOnMS + "/num=" + n.number;
            Log.d("mmf", "mmf/ac: " + info);
            synchronized (lastNotificationInfo) {
                lastNotificationInfo = info;
            }
            // Same key format as the monac_ keys read in updateServiceInfo; a switched-on package
            // with no special case below falls to otherApp.
            String id = "monac_" + name;

            int notifNum = -1;
            if (prefs.getBoolean(id, false)) {

                // Each listed package has its own filter, using icon entry name, event text, count
                // or the show-lights flag. A failing filter leaves notifNum at -1 for the
                // fallbacks below.
                if (id.equals("monac_com.google.android.apps.plus")) {
                    if (res.equals("notification_icon"))
                        notifNum = NotifyService.googlePlus;
                } else if (id.equals("monac_com.google.android.apps.googlevoice")) {
                    int len = TextUtils.join("", event.getText()).length();
                    if (len > 0)
                        notifNum = NotifyService.googleVoice;
                } else if (id.equals("monac_com.jb.gosms")) {
                    if (res.contains("state_notify_msg"))
                        notifNum = NotifyService.goSms;
                } else if (id.equals("monac_com.fsck.k9")) {
                    if (n.number > 0)
                        notifNum = NotifyService.k9Mail;
                    else if (res.startsWith("stat_notify_email"))
                        notifNum = NotifyService.k9Mail;
                } else if (id.equals("monac_com.skype.raider")) {
                    if ((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0) {
                        notifNum = NotifyService.skype;
                    } else if (res.equals("notification_chat") || res.equals("notification_missed_call")) {
                        notifNum = NotifyService.skype;
                    }
                } else if (id.equals("monac_com.whatsapp")) {
                    if ((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0)
                        notifNum = NotifyService.whatsApp;
                } else {
                    notifNum = NotifyService.otherApp;
                }
            }
            
            // Phone-app notifications count as missed calls only with the monac+calls2 option set
            // and an icon name containing missed or voicemail.
            if (notifNum == -1 && n != null && name.equals("com.android.phone") && prefs.getBoolean("monac+calls2", false)
                    && (res.contains("missed") || res.contains("voicemail"))) {
                notifNum = NotifyService.missedCall;
            }

            // The mask keeps both bits, so FLAG_SHOW_LIGHTS alone passes but an ongoing lit
            // notification does not. It then needs default lights, or a colour with a non-zero
            // alpha byte and a positive on-time, e.g. ledARGB 0xff00ff00 with ledOnMS 500.
            if (notifNum == -1 && (n.flags & (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT))
                    == Notification.FLAG_SHOW_LIGHTS && prefs.getBoolean("monac+led", false)) {
                // a led notification
                if ((n.defaults & Notification.DEFAULT_LIGHTS) != 0 || ((n.ledARGB & 0xff000000) != 0 && n.ledOnMS > 0))
                    notifNum = NotifyService.otherApp;
            }

            if (notifNum != -1) {
                NotifyService.addNotification(notifNum);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onInterrupt() {
        // ignore
    }

    @Override
    public void onServiceConnected() {
        updateServiceInfo();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the "AcService" action re-reads the settings; if monitoring ends up off the service
        // stops itself, and START_NOT_STICKY is returned either way.
        if (intent.getAction().equals("AcService")) {
            if (!updateServiceInfo())
                stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
