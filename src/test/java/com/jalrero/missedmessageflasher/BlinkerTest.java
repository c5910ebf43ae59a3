/*
 * Drives the Blinker through an SMS trigger with the screen off and locked, and checks its
 * schedule through Robolectric's alarm manager shadow. The tests cover the first blink, the
 * growing delay, the limits that stop it, the ringer and call rules, and the system settings it
 * changes and restores. Time moves only through ShadowSystemClock and fired alarms, so every delay
 * is exact.
 */
package com.jalrero.missedmessageflasher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    private ShadowAlarmManager alarms;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // Statics are cleared first, then the screen is set off and locked before the service
        // starts, so any trigger can flash at once.
        Host.reset();
        Host.screen(false, true);
        Host.startService();
        alarms = shadowOf((AlarmManager) App.getServiceByName(Context.ALARM_SERVICE));
        vibrator = shadowOf((Vibrator) App.getServiceByName(Context.VIBRATOR_SERVICE));
    }

    /** An SMS arrives with the screen off: the service starts the Blinker. */
    private static void flash() {
        NotifyService.addNotification(NotifyService.sms);
        Host.run();
    }

    /** Milliseconds from now to the next blink. */
    private long nextBlinkIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // -1 stands for no alarm scheduled, which the tests use to check that the Blinker stopped.
        return alarm == null ? -1 : alarm.triggerAtTime - SystemClock.uptimeMillis();
    }

    /** Lets the given seconds pass since the flash started, then the alarm fires. */
    private void blinkAfter(long secondsSinceLastCall) {
        // Moves the clock by the given seconds, then fires the next alarm whether or not its time
        // has come. The argument is therefore the time since the previous blink.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsSinceLastCall));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.run();
    }

    @Test
    public void firstBlinkAtInitialDelayPlusScreenTime() {
        flash();
        // With default preferences the first alarm is 11000 ms after the flash starts. Firing it
        // vibrates for 200 ms and holds the Blinker's wake lock.
        assertEquals(11000, nextBlinkIn());
        blinkAfter(11);
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
        assertTrue(Blinker.wakeLock.isHeld());
    }

    @Test
    public void delayStepsAt15And30And60Minutes() {
        flash();
        blinkAfter(11);
        // Each blinkAfter adds to how long flashing has lasted. About 16 min in gives a 16000 ms
        // delay, 31 min in gives 31000 ms, and 61 min in gives 61000 ms.
        assertEquals(11000, nextBlinkIn());
        blinkAfter(16 * 60);
        assertEquals(16000, nextBlinkIn());
        blinkAfter(15 * 60);
        assertEquals(31000, nextBlinkIn());
        blinkAfter(30 * 60);
        assertEquals(61000, nextBlinkIn());
    }

    @Test
    public void maxTimeStopsWithReason3() {
        // maxtime 1 ends the flash at the blink 55 s in: no alarm is left and reason 3 is kept.
        Host.prefs().edit().putInt("maxtime", 1).commit();
        flash();
        blinkAfter(55);
        assertEquals(-1, nextBlinkIn());
        assertEquals("Max Time (3)", NotifyService.describeStopReason());
    }

    @Test
    public void unlockedAfter15sStopsWithReason5() {
        flash();
        blinkAfter(11);
        assertTrue(Blinker.isActive());
        // The screen is now on and unlocked while flashing. The next blink sees this and stops
        // with reason 5.
        Host.screen(true, false);
        blinkAfter(11);
        assertFalse(Blinker.isActive());
        assertEquals("Unlocked In Blinker (5)", NotifyService.describeStopReason());
    }

    @Test
    public void ringerModeOverrides() {
        AudioManager audio = (AudioManager) App.getServiceByName(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode "disable" keeps the flash from starting. In vibrate mode "!vibrate"
        // blinks without vibrating. Then silent mode with "vibrate" vibrates even though the
        // vibrate option is off.
        Host.prefs().edit().putString("insilent", "disable").putString("invibrate", "!vibrate").commit();
        flash();
        assertFalse(Blinker.isActive());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        flash();
        blinkAfter(11);
        assertFalse(vibrator.isVibrating());

        // Stopped by hand because the vibrate-mode flash is still running, and flashIfTriggered
        // would leave it alone instead of starting a new one.
        Blinker.stop();
        Host.prefs().edit().putString("insilent", "vibrate").putBoolean("vibrate", false).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        flash();
        blinkAfter(11);
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void noAlertDuringACall() {
        // During an off-hook call the blink is skipped, with no vibration and no wake lock. The
        // next alarm is still set 11000 ms ahead.
        shadowOf((TelephonyManager) App.getServiceByName(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        flash();
        blinkAfter(11);
        assertFalse(vibrator.isVibrating());
        assertNull(Blinker.wakeLock);
        assertEquals(11000, nextBlinkIn());
    }

    @Test
    public void screenTimeoutAndStayAwakeChangedThenRestored() throws Exception {
        ContentResolver cr = App.instance.getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.System.putInt(cr, "stay_on_while_plugged_in", 3);
        // With both options on, starting the flash sets the screen timeout to 1000 ms and the
        // stay-awake setting to 0. Blinker.stop puts back 30000 and 3.
        Host.prefs().edit().putBoolean("ReduceScreenTimeout", true).putBoolean("DisableStayAwake", true).commit();
        flash();
        assertEquals(1000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, Settings.System.getInt(cr, "stay_on_while_plugged_in"));
        Blinker.stop();
        assertEquals(30000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(3, Settings.System.getInt(cr, "stay_on_while_plugged_in"));
    }

    @Test
    public void forcedScreenOffReleasesTheScreenThenLocks() {
        shadowOf((DevicePolicyManager) App.getServiceByName(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(App.instance, ForceLock.class));
        // duration 100 moves the first alarm to 10750 ms. With AdvForceLock and an active admin,
        // the held wake lock is released 750 ms after the blink, and the device is then locked.
        Host.prefs().edit().putInt("duration", 100).putBoolean("AdvForceLock", true).commit();
        flash();
        assertEquals(10750, nextBlinkIn());
        // Unlocked here, so the locked keyguard at the end can only come from the lock through
        // ForceLock.
        Host.screen(false, false);
        blinkAfter(11);
        assertTrue(Blinker.wakeLock.isHeld());
        // 749 ms and then 1 ms pin the release to exactly 750 ms after the blink.
        Host.later(749);
        assertTrue(Blinker.wakeLock.isHeld());
        Host.later(1);
        assertFalse(Blinker.wakeLock.isHeld());
        assertTrue(ScreenMonitor.isKeyguardLocked());
    }

    @Test
    public void unlockingDuringTheForcedScreenOffHoldReleasesTheScreen() {
        // ForceScreenOff keeps the wake lock held after the blink. USER_PRESENT goes through
        // ScreenMonitor to command 201, whose Blinker.stop leaves the lock released.
        Host.prefs().edit().putBoolean("ForceScreenOff", true).commit();
        flash();
        blinkAfter(11);
        PowerManager.WakeLock lock = Blinker.wakeLock;
        assertTrue(lock.isHeld());
        Host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(Blinker.isActive());
        assertFalse(lock.isHeld());
    }
}
