/*
 * Runs a repeating alert. start loads timing and sound settings, may lower the screen timeout and
 * turn off stay-awake, and sets an RTC_WAKEUP alarm whose broadcast returns to onReceive. Each
 * onReceive plays the ringtone, vibrates and wakes the screen unless a call is active, then sets
 * the next alarm with a gap that grows with elapsed time. All state is static and shared with
 * NotifyService. stop cancels the alarm, restores saved system settings and releases the wake
 * lock.
 */
package com.jalrero.missedmessageflasher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Blinker extends BroadcastReceiver {

    /**
     * Milliseconds the screen stays on per blink, also added to each alarm delay; -1 when screen
     * waking is off.
     */
    private static int screenDuration;

    /**
     * Alarm gaps in seconds: initialDelay before the first blink, then delay15, delay30 or delay60
     * while elapsed time is within that many minutes, and delayMax after that.
     */
    private static int initialDelay;
    private static int delay15;
    private static int delay30;
    private static int delay60;
    private static int delayMax;
    /**
     * Blinking ends once elapsed time plus the next gap would pass this limit.
     */
    private static int maxTime; // in seconds
    private static boolean vibrate;
    private static boolean keyguardCheck;
    private static boolean forceScreenOff;
    static boolean advForceLock;

    static PowerManager.WakeLock wakeLock = null;
    private static PendingIntent alarmIntent = null;
    /**
     * Milliseconds at which the current run began; zero after stop. isActive treats any positive
     * value as running, including the 1 set when the time limit ends a run.
     */
    private static long startTime = 0;

    private static int pendingBlinks = 0;
    private static Ringtone ringtone = null;

    private static Handler handler = new Handler();
    private static Runnable screenOffTask = new ScreenOffTask();

    /**
     * Clears any pending alarm first, so this class has at most one alarm outstanding.
     */
    private static void scheduleNextBlink(boolean first) {
        cancelAlarm();

        // instant blink
        boolean instant = pendingBlinks > 0;
        pendingBlinks = 0;

        int minDelay = 3; // in seconds
        long now = System.currentTimeMillis();
        if (pendingBlinks > 0) {
            // blink immediately
            minDelay = pendingBlinks;
        } else if (instant) {
            // blink immediately
            startTime = now; // (re)start timer
        } else if (first) {
            startTime = now;
            minDelay = initialDelay;
        } else {
            // subsequent
            int delay;
            // Whole seconds since startTime, e.g. 1,000,000 ms gives 1000 s, which falls in the
            // 30-minute band.
            long timePassed = (now - startTime) / 1000;
            // After the first 15 seconds, an unlocked keyguard stops the run and records stop
            // reason 5 with NotifyService.
            if (keyguardCheck && timePassed > 15 && !ScreenMonitor.isKeyguardLocked()) {
                stop();
                NotifyService.stopReason = 5;
                NotifyService.sendCommand(203);
                return;
            }
            boolean within15Minutes = timePassed <= 15 * 60;
            boolean within30Minutes = timePassed <= 30 * 60;
            boolean within60Minutes = timePassed <= 60 * 60;

            if (within15Minutes) {
                delay = delay15;
            } else if (within30Minutes) {
                delay = delay30;
            } else if (within60Minutes) {
                delay = delay60;
            } else {
                delay = delayMax;
            }

            // Example: maxtime 180 gives maxTime 10800 s; at timePassed 10750 with delayMax 60,
            // 10810 exceeds it and the run ends. startTime is then set to 1, not 0, so isActive
            // keeps returning true.
            if (timePassed + delay > maxTime) {
                stop();
                startTime = 1;
                NotifyService.stopReason = 3;
                return;
            }
            minDelay = delay;
        }
        Intent i = new Intent(App.instance, Blinker.class);
        alarmIntent = PendingIntent.getBroadcast(App.instance, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) App.getServiceByName(Context.ALARM_SERVICE);
        // Adding the screen-on time measures each gap from the end of the previous wake, e.g. a 10
        // s delay with duration 1000 fires at now + 11000 ms.
        am.set(AlarmManager.RTC_WAKEUP, now + (minDelay * 1000) + screenDuration, alarmIntent);
    }

    public static boolean isActive() {
        return alarmIntent != null || startTime > 0;
    }

    /**
     * Reloads every setting on each call. Returns without scheduling when the current silent or
     * vibrate ringer mode is mapped to disable.
     */
    public static void start() {
        SharedPreferences prefs = App.getDefaultPreferences();

        initialDelay = prefs.getInt("initdelay", 10);
        delay15 = prefs.getInt("m15", 10);
        delay30 = prefs.getInt("m30", 15);
        delay60 = prefs.getInt("m60", 30);
        delayMax = prefs.getInt("mmax", 60);
        maxTime = prefs.getInt("maxtime", 180) * 60; // in minutes
        vibrate = prefs.getBoolean("vibrate", true);
        keyguardCheck = prefs.getBoolean("keyguard", true);

        AudioManager am = (AudioManager) App.getServiceByName(Context.AUDIO_SERVICE);
        if (am != null) {
            int ringerMode = am.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                // The insilent or invibrate choice overrides the vibrate preference: vibrate
                // forces it on, !vibrate forces it off, any other value keeps it.
                String prefId = (ringerMode == AudioManager.RINGER_MODE_SILENT ? "insilent" : "invibrate");
                String flags = prefs.getString(prefId, "");
                if (flags != null) {
                    if (flags.equals("disable")) {
                        return;
                    } else if (flags.equals("vibrate")) {
                        vibrate = true;
                    } else if (flags.equals("!vibrate")) {
                        vibrate = false;
                    }
                }
            }
        }

        String soundf = prefs.getString("sound", "");
        if (soundf.length() > 0) {
            ringtone = RingtoneManager.getRingtone(App.instance, Uri.parse(soundf));
            if (ringtone != null) {
                ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            }
        } else {
            ringtone = null;
        }

        boolean enableScreen = prefs.getBoolean("screen", true);
        if (enableScreen) {
            screenDuration = prefs.getInt("duration", 1000);
            forceScreenOff = prefs.getBoolean("ForceScreenOff", false);
            // The assignment inside the condition stores the preference in advForceLock and, when
            // true, also forces the screen off.
            if (advForceLock = prefs.getBoolean("AdvForceLock", false))
                forceScreenOff = true;
            if (forceScreenOff && screenDuration < 750) // minimum duration when forcing the screen off
                screenDuration = 750;

            boolean updatedSettings = false;
            ContentResolver cr = App.instance.getContentResolver();
            SharedPreferences.Editor edit = prefs.edit();
            // Saves the current timeout before shrinking it to one second so stop can restore it.
            // A value under 5000 ms counts as already shrunk, so the saved value is reused
            // instead.
            if (prefs.getBoolean("ReduceScreenTimeout", false)) {
                try {
                    int origTimeout = Settings.System
                            .getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
                    if (origTimeout < 5000) {
                        origTimeout = prefs.getInt("OrigScreenTimeout", origTimeout);
                    }
                    if (origTimeout >= 5000) {
                        // store for restoration later
                        edit.putInt("OrigScreenTimeout", origTimeout);
                        updatedSettings = true;
                        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stay-awake is cleared only if it was on, and its old value is saved for stop.
            if (prefs.getBoolean("DisableStayAwake", false)) {
                try {
                    int prevStayAwake = Settings.System.getInt(cr,
                            "stay_on_while_plugged_in");
                    if (prevStayAwake != 0) {
                        // store for restoration later
                        edit.putInt("OrigStayAwake", prevStayAwake);
                        updatedSettings = true;
                        Settings.System.putInt(cr, "stay_on_while_plugged_in", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (updatedSettings)
                edit.commit();
        } else {
            screenDuration = -1;
        }

        scheduleNextBlink(true);
    }

    /**
     * Each restore step acts only on values saved earlier, an OrigScreenTimeout of at least 5000
     * or a non-zero OrigStayAwake, and resets them afterwards.
     */
    public static void stop() {
        cancelAlarm();
        if (forceScreenOff)
            handler.removeCallbacks(screenOffTask);

        // restore previous screen timeout if necessary
        ContentResolver cr = App.instance.getContentResolver();
        SharedPreferences prefs = App.getDefaultPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        boolean updatedSettings = false;
        try {
            int origTimeout = prefs.getInt("OrigScreenTimeout", -1);
            if (origTimeout >= 5000) {
                int curTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
                // The saved timeout is written back only if it is longer than the current one, so
                // a longer timeout set meanwhile is kept.
                if (origTimeout > curTimeout) {
                    // restore
                    Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, origTimeout);
                }
                // clear old settings
                edit.putInt("OrigScreenTimeout", -1);
                updatedSettings = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int origStayAwake = prefs.getInt("OrigStayAwake", 0);
            if (origStayAwake != 0) {
                int curStayAwake = Settings.System.getInt(cr, "stay_on_while_plugged_in");
                if (origStayAwake != curStayAwake) {
                    // restore
                    Settings.System.putInt(cr, "stay_on_while_plugged_in", origStayAwake);
                }
                // clear old settings
                edit.putInt("OrigStayAwake", 0);
                updatedSettings = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (updatedSettings)
            edit.commit();

        startTime = 0;
        pendingBlinks = 0;
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // held untimed while the screen is forced off, and screenOffTask no longer releases it
        if (forceScreenOff && wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
        NotifyService.blinkState = 0;

    }

    private static void cancelAlarm() {
        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) App.getServiceByName(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * do/while(false) lets break skip the rest. A broadcast with no alarm recorded calls stop
     * again and schedules nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        do {
            if (alarmIntent == null) {
                stop();
                break;
            }

            NotifyService.checkNotifications();

            if (pendingBlinks <= 0) {
                Context mContext = context.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

                // do not alert during a call
                int state = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    int wakeTime = 0;
                    if (ringtone != null) {
                        ringtone.play();
                        wakeTime = 200;
                    }

                    if (vibrate) {
                        int vibrateLen = prefs.getInt("vibratelen", 200);
                        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(vibrateLen);
                        wakeTime = Math.max(wakeTime, vibrateLen);
                    }

                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    // With forceScreenOff the full wake lock is held with no timeout and
                    // screenOffTask is reposted to run after screenDuration ms. Otherwise a timed
                    // acquire lets the lock lapse by itself, and a lock already held is not
                    // extended.
                    if (screenDuration > 0) {
                        if (wakeLock == null) {
                            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "");
                            wakeLock.setReferenceCounted(false);
                        }

                        if (forceScreenOff) {
                            wakeLock.acquire();
                            handler.removeCallbacks(screenOffTask);
                            handler.postDelayed(screenOffTask, screenDuration);
                        } else {
                            if (!wakeLock.isHeld())
                                wakeLock.acquire(screenDuration);
                        }
                    } else if (wakeTime > 0) {
                        if (wakeLock == null) {
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                            wakeLock.setReferenceCounted(false);
                        }

                        wakeLock.acquire(wakeTime + 100);
                    }
                }
            }
            scheduleNextBlink(false);
        } while (false);
    }
}
