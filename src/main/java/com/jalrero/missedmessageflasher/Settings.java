/*
 * Shows the preferences from R.xml.settings and refreshes a status line from NotifyService and
 * AcService each time the screen comes to the front. Clicks on the enable and test options become
 * service commands. Leaving the screen makes AcService reload its settings.
 */
package com.jalrero.missedmessageflasher;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * The launcher activity: every option, links to Other apps and About, a test flash and the
 * status of the last flash.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so it shows the triggers and stop reason reached while the
        // screen was away.
        findPreference("status").setSummary("Triggers: " + NotifyService.describeTriggers()
                + "\nStopped by: " + NotifyService.describeStopReason()
                + "\nLast notification: " + AcService.getLastNotificationInfo());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AcService re-reads which apps are watched.
        startService(new Intent(this, AcService.class).setAction("AcService"));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
        if ("enabled".equals(pref.getKey())) {
            // checkNotifications starts the service only when the stored "enabled" value reads
            // true; unchecking stops the service outright.
            if (((CheckBoxPreference) pref).isChecked())
                NotifyService.checkNotifications();
            else
                NotifyService.stopFlasher();
        } else if ("test".equals(pref.getKey())) {
            // The next screen off flashes with the Test trigger.
            App.stateFlag = 1;
            // A running service has ScreenMonitor registered, so the next screen off sends 200
            // with stateFlag 1 and flashes the Test bit.
            NotifyService.checkNotifications();
        }
        return super.onPreferenceTreeClick(screen, pref);
    }
}
