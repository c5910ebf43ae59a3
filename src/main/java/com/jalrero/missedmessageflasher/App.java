/*
 * Keeps the running Application in a static field so static helpers elsewhere can reach
 * preferences and system services without a Context. On startup it moves and mirrors old
 * preference keys, then turns device admin off when neither force-lock option is set.
 */
package com.jalrero.missedmessageflasher;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class App extends Application {
    /**
     * Null until onCreate runs; getDefaultPreferences and getServiceByName depend on it being set.
     */
    public static App instance = null;
    public static byte stateFlag = 0;

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static Object getServiceByName(String name) {
        return instance.getSystemService(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        try {
            // migration code
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            boolean save = false;
            // Moves the old mongvoice switch to its monac_ key and removes the old key, so this
            // step runs only once.
            if (prefs.contains("mongvoice")) {
                edit.putBoolean("monac_com.google.android.apps.googlevoice", prefs.getBoolean("mongvoice", false));
                edit.remove("mongvoice");
                save = true;
            }
            {
                // Keeps the alternate email and calendar package keys equal to the main ones, so
                // one switch in the settings covers each pair. Only a differing value marks the
                // editor for commit.
                boolean emailPref = prefs.getBoolean("monac_com.android.email", false);
                if (prefs.getBoolean("monac_com.htc.android.mail", false) != emailPref) {
                    edit.putBoolean("monac_com.htc.android.mail", emailPref);
                    save = true;
                }

                boolean calPref = prefs.getBoolean("monac_com.android.calendar", false);
                if (prefs.getBoolean("monac_com.htc.calendar", false) != calPref) {
                    edit.putBoolean("monac_com.htc.calendar", calPref);
                    save = true;
                }
                
                calPref = prefs.getBoolean("monac_com.android.calendar", false);
                if (prefs.getBoolean("monac_com.google.android.calendar", false) != calPref) {
                    edit.putBoolean("monac_com.google.android.calendar", calPref);
                    save = true;
                }
            }
            if (save)
                edit.commit();

            // Device admin is only switched off here, and only on FROYO or later while both
            // force-lock options are false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if (!prefs.getBoolean("AdvForceLock", false)
                        && !prefs.getBoolean("AdvForceLockMissedCall", false)) {
                    if (ForceLock.isAdminActive()) {
                        Log.d("mmf", "DA was on, turning off");
                        ForceLock.disableAdmin();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
