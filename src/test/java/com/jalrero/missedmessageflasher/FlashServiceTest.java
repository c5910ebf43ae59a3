/*
 * Exercises NotifyService end to end through broadcasts. Calls and provider changes add triggers,
 * and screen and lock events start or stop the Blinker. The tests also cover the two-second
 * pending window, the test flash with its reset, and the status strings. Host.broadcast and
 * Host.deliver run every queued service start, so each assertion sees the state after all commands
 * have run.
 */
package com.jalrero.missedmessageflasher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FlashServiceTest {
    private static final String LOCKED = "com.teslacoilsw.widgetlocker.intent.LOCKED";

    @Before
    public void setUp() {
        Host.reset();
    }

    private static void phone(String state) {
        Host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private static void gmail(int count) {
        // Sent through Host.deliver to a new MissedMonitor, since Robolectric does not match a
        // broadcast with a data URI to the manifest receiver.
        Host.deliver(new MissedMonitor(), new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://gmail-ls/unread/^i"))
                .putExtra("count", count));
    }

    private static void screenEvent(String action) {
        Host.broadcast(new Intent(action));
    }

    @Test
    public void missedCallFlashesWithTheScreenOffAndAnAnsweredOneDoesNot() {
        // No service is started first; the missed call's addNotification starts it.
        Host.screen(false, true);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // Ringing, off-hook, idle is an answered call and adds nothing. Ringing followed by idle
        // is a missed call and flashes.
        assertFalse(Blinker.isActive());
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(Blinker.isActive());
        assertEquals("Missed Call", NotifyService.describeTriggers());
    }

    @Test
    public void withTheScreenOnATriggerWaitsTwoSecondsForTheScreenOff() {
        Host.startService();
        Host.screen(true, false);
        gmail(1);
        // The screen is on and unlocked, so the trigger only sets pendingSince.
        assertFalse(Blinker.isActive());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Host.screen(false, false);
        // 1500 ms after the trigger is within the 2000 ms window, so command 200 flashes.
        screenEvent(Intent.ACTION_SCREEN_OFF);
        assertTrue(Blinker.isActive());

        screenEvent(Intent.ACTION_USER_PRESENT);
        Host.screen(true, false);
        gmail(2);
        // 2500 ms is past the window: pendingSince is cleared and nothing flashes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        Host.screen(false, false);
        screenEvent(Intent.ACTION_SCREEN_OFF);
        assertFalse(Blinker.isActive());
    }

    @Test
    public void userPresentStopsTheFlashAndClearedTriggersStopIt() {
        Host.startService();
        Host.screen(false, true);
        gmail(1);
        assertTrue(Blinker.isActive());
        screenEvent(Intent.ACTION_USER_PRESENT);
        assertFalse(Blinker.isActive());
        assertEquals("User Present (1)", NotifyService.describeStopReason());
        // The stop leaves lastTriggers as it was, so the source is still named.
        assertEquals("Gmail", NotifyService.describeTriggers());

        gmail(0);
        // gmail(3) flashes again because the screen stayed off and locked, and the new flash
        // resets stopReason to 0. The next gmail(0) clears the last bit and so records reason 4.
        gmail(3);
        assertTrue(Blinker.isActive());
        gmail(0);
        assertFalse(Blinker.isActive());
        assertEquals("Removed (4)", NotifyService.describeStopReason());
    }

    @Test
    public void widgetLockerAndScreenOnEvents() {
        // keyguard false makes the service also listen for SCREEN_ON. It must be set before
        // startService because the filter is built in onCreate.
        Host.prefs().edit().putBoolean("keyguard", false).commit();
        Host.startService();
        Host.screen(true, false);
        NotifyService.addNotification(NotifyService.sms);
        Host.run();
        Host.screen(false, false);
        screenEvent(LOCKED);
        assertTrue(Blinker.isActive());

        // a blink turns the screen on: the Blinker's own wake lock is held
        Blinker.wakeLock = ((PowerManager) App.getServiceByName(App.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "");
        Blinker.wakeLock.acquire();
        screenEvent(Intent.ACTION_SCREEN_ON);
        assertTrue(Blinker.isActive());
        Blinker.wakeLock.release();
        screenEvent(Intent.ACTION_SCREEN_ON);
        assertFalse(Blinker.isActive());

        NotifyService.addNotification(NotifyService.sms);
        Host.run();
        assertTrue(Blinker.isActive());
        screenEvent("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
        assertEquals("WidgetLocker Unlocked (6)", NotifyService.describeStopReason());
    }

    @Test
    public void bootStartsTheService() {
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A non-null controller means the boot broadcast led to a start request for NotifyService.
        assertNotNull(Host.service);
    }

    @Test
    public void testFlashThenTheUserComingBackResetsIt() {
        Host.startService();
        // Same as choosing the test option. SCREEN_OFF then sends 200, which adds the Test bit and
        // flashes.
        App.stateFlag = 1;
        Host.screen(false, true);
        screenEvent(Intent.ACTION_SCREEN_OFF);
        assertTrue(Blinker.isActive());
        assertEquals("Test", NotifyService.describeTriggers());

        screenEvent(Intent.ACTION_USER_PRESENT);
        // USER_PRESENT sends 201 and falls into the 203 steps. stateFlag goes from 2 to 0, a
        // screen wake lock is held for up to 5000 ms, and ResetRunnable clears the Test bit after
        // 1000 ms.
        assertEquals(0, App.stateFlag);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0x2, NotifyService.triggers);
        Host.later(1000);
        assertEquals(0, NotifyService.triggers);
    }

    @Test
    public void describeTriggersNamesEachBit() {
        NotifyService.lastTriggers = 0x2 | 0x40 | 0x2000;
        assertEquals("Test, Google Voice, Other Apps", NotifyService.describeTriggers());
    }
}
