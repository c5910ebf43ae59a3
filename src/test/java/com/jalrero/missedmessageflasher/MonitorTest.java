/*
 * Checks how each source turns into trigger bits: SMS and MMS broadcasts, phone state, provider
 * changes with their priority filter, accessibility notification events in AcService, the
 * notification sound observer, and the option migration in App.onCreate. Most tests read
 * NotifyService.triggers right after the event. Those that need the resulting commands handled
 * start the service first.
 */
package com.jalrero.missedmessageflasher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.FileObserver;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private static final String SMS = "android.provider.Telephony.SMS_RECEIVED";

    @Before
    public void setUp() {
        Host.reset();
    }

    private static void missedCall() {
        // Ringing followed by idle, with no off-hook in between, is a missed call.
        for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE })
            Host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private static void gmail(Intent intent) {
        // Adds the action and a count of 1 to whatever extras the caller set.
        Host.deliver(new MissedMonitor(), intent.setAction(Intent.ACTION_PROVIDER_CHANGED).putExtra("count", 1));
    }

    @Test
    public void smsAndMmsAddTheSmsTrigger() {
        // Sent as a real broadcast. The WAP push below is delivered straight to MissedMonitor and
        // gives the same 0x8.
        Host.broadcast(new Intent(SMS));
        assertEquals(0x8, NotifyService.triggers);
        // Reset by hand, so the second assertion sees only the bit the WAP push adds.
        NotifyService.triggers = 0;
        Host.deliver(new MissedMonitor(), new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED"));
        assertEquals(0x8, NotifyService.triggers);
    }

    @Test
    public void optionsTurnSourcesOff() {
        // With "enabled" false no trigger is added and no service is created.
        Host.prefs().edit().putBoolean("enabled", false).commit();
        Host.broadcast(new Intent(SMS));
        missedCall();
        assertEquals(0, NotifyService.triggers);
        assertNull(Host.service);

        // moncalls false stops missed calls. With moncalls true and monac+calls2 true, the
        // phone-state call is still not added; the later test adds the missed-call bit 0x4 through
        // AcService under that option.
        Host.prefs().edit().putBoolean("enabled", true).putBoolean("moncalls", false).commit();
        missedCall();
        Host.prefs().edit().putBoolean("moncalls", true).putBoolean("monac+calls2", true).commit();
        missedCall();
        assertEquals(0, NotifyService.triggers);
    }

    @Test
    public void gmailPriorityFilter() {
        // With mongmailprio on, a change counts only when tagLabel contains "^iim". No label, or
        // "^i" alone, adds nothing.
        Host.prefs().edit().putBoolean("mongmailprio", true).commit();
        gmail(new Intent());
        gmail(new Intent().putExtra("tagLabel", "^i"));
        assertEquals(0, NotifyService.triggers);
        gmail(new Intent().putExtra("tagLabel", "^i ^iim"));
        assertEquals(0x20, NotifyService.triggers);
    }

    @Test
    public void missedCallForceLock() {
        Host.prefs().edit().putBoolean("AdvForceLockMissedCall", true).commit();
        // Without an active admin the missed call opens the activation request, and the device
        // stays unlocked.
        missedCall();
        Intent asked = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertFalse(ScreenMonitor.isKeyguardLocked());

        shadowOf((DevicePolicyManager) App.getServiceByName(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(App.instance, ForceLock.class));
        // With the admin active, the same call locks the device and adds the missed-call bit 0x4.
        missedCall();
        assertTrue(ScreenMonitor.isKeyguardLocked());
        assertEquals(0x4, NotifyService.triggers);
    }

    private static AcService acService() {
        // A fresh AcService that is created but never given a start command.
        return Robolectric.buildService(AcService.class).create().get();
    }

    private static int notify(AcService service, String pkg, Notification n, String text) {
        // triggers is cleared first, so the return value holds only the bits this one event added.
        NotifyService.triggers = 0;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setParcelableData(n);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        return NotifyService.triggers;
    }

    private static Notification lights(int flags, int defaults, int argb, int onMs) {
        Notification n = new Notification();
        n.flags = flags;
        n.defaults = defaults;
        n.ledARGB = argb;
        n.ledOnMS = onMs;
        return n;
    }

    @Test
    public void appNotificationRules() {
        Host.startService();
        // Each package is watched through its monac_ key. com.example.chat has no rule of its own
        // and falls under otherApp.
        for (String app : new String[] { "com.fsck.k9", "com.whatsapp", "com.skype.raider", "com.google.android.apps.googlevoice",
                "com.example.chat" })
            Host.prefs().edit().putBoolean("monac_" + app, true).commit();
        AcService service = acService();
        Notification plain = new Notification();
        Notification light = lights(Notification.FLAG_SHOW_LIGHTS, 0, 0, 0);
        Notification k9 = new Notification();
        k9.number = 2;

        // Rules as asserted: the first package needs a nonzero number, the next two need
        // FLAG_SHOW_LIGHTS, the voice package needs text such as "New voicemail", and any other
        // watched package counts as it is.
        assertEquals(0x100, notify(service, "com.fsck.k9", k9, ""));
        assertEquals(0, notify(service, "com.fsck.k9", plain, ""));
        assertEquals(0x200, notify(service, "com.whatsapp", light, ""));
        assertEquals(0, notify(service, "com.whatsapp", plain, ""));
        assertEquals(0x400, notify(service, "com.skype.raider", light, ""));
        assertEquals(0x40, notify(service, "com.google.android.apps.googlevoice", plain, "New voicemail"));
        assertEquals(0, notify(service, "com.google.android.apps.googlevoice", plain, ""));
        assertEquals(0x2000, notify(service, "com.example.chat", plain, ""));

        // an event whose data is no Notification is dropped
        NotifyService.triggers = 0;
        // An event without parcelable data is dropped, and the last notification info still names
        // com.example.chat from the previous event.
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        other.setPackageName("com.whatsapp");
        service.onAccessibilityEvent(other);
        assertEquals(0, NotifyService.triggers);
        assertTrue(AcService.getLastNotificationInfo().startsWith("name=com.example.chat/"));
    }

    @Test
    public void phoneAppMissedCallAndTheLedRule() {
        Host.startService();
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        // The phone package is installed for this test, and its missed-call icon is what the 0x4
        // rule matches.
        shadowOf(App.instance.getPackageManager()).installPackage(phone);
        AcService service = acService();
        Notification missed = new Notification();
        missed.icon = android.R.drawable.stat_notify_missed_call;
        Notification defaultLights = lights(Notification.FLAG_SHOW_LIGHTS, Notification.DEFAULT_LIGHTS, 0, 0);
        Notification red = lights(Notification.FLAG_SHOW_LIGHTS, 0, 0xffff0000, 500);

        // Before the options are set, neither the phone's missed call nor a lit notification adds
        // a bit.
        assertEquals(0, notify(service, "com.android.phone", missed, ""));
        assertEquals(0, notify(service, "com.example.mail", red, ""));
        // With monac+led, an unwatched app counts when it shows lights with DEFAULT_LIGHTS, or
        // with 0xffff0000 and 500 ms on. A zero top byte, a zero on time, or FLAG_ONGOING_EVENT
        // adds nothing.
        Host.prefs().edit().putBoolean("monac+calls2", true).putBoolean("monac+led", true).commit();
        assertEquals(0x4, notify(service, "com.android.phone", missed, ""));
        assertEquals(0x2000, notify(service, "com.example.mail", defaultLights, ""));
        assertEquals(0x2000, notify(service, "com.example.mail", red, ""));
        assertEquals(0, notify(service, "com.example.mail", lights(Notification.FLAG_SHOW_LIGHTS, 0, 0x00ff0000, 500), ""));
        assertEquals(0, notify(service, "com.example.mail", lights(Notification.FLAG_SHOW_LIGHTS, 0, 0xffff0000, 0), ""));
        assertEquals(0, notify(service, "com.example.mail",
                lights(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT, Notification.DEFAULT_LIGHTS, 0, 0), ""));
    }

    @Test
    public void startActionStopsTheServiceWhenNothingIsWatched() {
        // With no app options stored in this test, the start action makes AcService stop itself.
        Intent start = new Intent(App.instance, AcService.class).setAction("AcService");
        ServiceController<AcService> controller = Robolectric.buildService(AcService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aSoundPlayedAddsTheToneTriggerOnce() throws Exception {
        Host.startService();
        // Built through ReflectionHelpers with the notification sound directory as its path.
        FileObserver observer = ReflectionHelpers.callConstructor(NotificationDirObserver.class,
                ReflectionHelpers.ClassParameter.from(String.class, "/system/media/audio/notifications"));
        // An event with a null path is ignored.
        observer.onEvent(FileObserver.ACCESS, null);
        assertEquals(0, NotifyService.triggers);
        observer.onEvent(FileObserver.ACCESS, "ding.ogg");
        assertEquals(0x10, NotifyService.triggers);
        NotifyService.triggers = 0;
        // A second access to the same file, after the bit was cleared, adds nothing.
        observer.onEvent(FileObserver.ACCESS, "ding.ogg");
        assertEquals(0, NotifyService.triggers);
    }

    @Test
    public void appStartMigratesOldOptionsAndTurnsTheAdminOff() {
        DevicePolicyManager dpm = (DevicePolicyManager) App.getServiceByName(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(App.instance, ForceLock.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // Old options are stored before App.onCreate runs again. The old voice key moves to its
        // monac_ form and is removed, and the email and calendar keys turn on the related monac_
        // keys asserted below.
        Host.prefs().edit().putBoolean("mongvoice", true).putBoolean("monac_com.android.email", true)
                .putBoolean("monac_com.android.calendar", true).putBoolean("AdvForceLock", true).commit();
        App.instance.onCreate();
        assertTrue(Host.prefs().getBoolean("monac_com.google.android.apps.googlevoice", false));
        assertFalse(Host.prefs().contains("mongvoice"));
        assertTrue(Host.prefs().getBoolean("monac_com.htc.android.mail", false));
        assertTrue(Host.prefs().getBoolean("monac_com.htc.calendar", false));
        assertTrue(Host.prefs().getBoolean("monac_com.google.android.calendar", false));
        // With AdvForceLock true the admin stays active. Once it is set false, onCreate removes
        // the admin.
        assertTrue(dpm.isAdminActive(admin));

        Host.prefs().edit().putBoolean("AdvForceLock", false).commit();
        App.instance.onCreate();
        assertFalse(dpm.isAdminActive(admin));
    }
}
