/*
 * Drives the app's screens under Robolectric. Each test opens Settings the way the launcher would,
 * or opens OtherApps or About, and clicks preferences through click(), which calls Host.run()
 * after every click. The tests then check stored values through Host.prefs(), along with started
 * intents, toasts and services. leaveSettings pauses Settings and builds AcService from the intent
 * that the pause sent. openOtherApps polls until the app list has loaded, and only then do the
 * tests read rows through shownApps.
 */
package com.jalrero.missedmessageflasher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs ToastWithView for every test, so a toast shown by any screen can hand back a view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.ToastWithView.class)
public class ScreensTest {
    /** A device's text toast has a view; Robolectric's has none. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected View getView() {
            // Returns a new empty View bound to the application on each call.
            return new View(RuntimeEnvironment.getApplication());
        }
    }

    @Before
    public void setUp() {
        // Called before each test, ahead of any activity being built.
        Host.reset();
    }

    /**
     * Resolves the launcher intent first, so the test fails unless Settings is the activity the
     * launcher opens. setup() then takes Settings through create, start and resume and makes it
     * visible.
     */
    private static Settings openSettings() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.instance.getPackageName());
        ResolveInfo launcher = App.instance.getPackageManager().resolveActivity(launch, 0);
        assertEquals(Settings.class.getName(), launcher.activityInfo.name);
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private static void click(Settings settings, Preference pref) {
        // The click goes through the preference screen as a user's tap would, and Host.run()
        // always follows it before the caller asserts.
        pref.performClick(settings.getPreferenceScreen());
        Host.run();
    }

    @Test
    public void launcherShowsEveryOptionAndOpensAboutAndOtherApps() {
        Settings settings = openSettings();
        String[] keys = { "enabled", "moncalls", "monsms", "mongmail", "mongmailprio", "montones", "monac_com.android.email",
                "monac_com.android.calendar", "monac_com.google.android.apps.plus", "monac_com.jb.gosms",
                "monac_com.google.android.apps.googlevoice", "monac_com.fsck.k9", "monac_com.skype.raider", "monac_com.whatsapp",
                "monac+calls2", "monac+led", "monac+otherapps", "vibrate", "vibratelen", "sound", "screen", "duration", "keyguard",
                "ForceScreenOff", "AdvForceLock", "AdvForceLockMissedCall", "ReduceScreenTimeout", "DisableStayAwake", "insilent",
                "invibrate", "initdelay", "m15", "m30", "m60", "mmax", "maxtime" };
        for (String key : keys)
            assertNotNull(key, settings.findPreference(key));
        // maxtime reads 180 even though no test wrote it, so opening Settings must already have
        // stored that value.
        assertEquals(180, Host.prefs().getInt("maxtime", 0));

        click(settings, settings.findPreference("about"));
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // otherapps launch.
        Intent about = shadowOf(App.instance).getNextStartedActivity();
        TextView text = Robolectric.buildActivity(About.class, about).setup().get().findViewById(R.id.about_text);
        assertTrue(text.getText().toString().startsWith("Missed-message flasher 1.0"));

        click(settings, settings.findPreference("otherapps"));
        assertEquals(OtherApps.class.getName(), shadowOf(App.instance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intOptionsAreStoredOrRefused() {
        Settings settings = openSettings();
        EditIntPreference delay = (EditIntPreference) settings.findPreference("initdelay");
        // 25 lies in the accepted range and is stored. 3601 is one past the 3600 limit that the
        // toast names, so it must be refused while 25 stays stored.
        for (String value : new String[] { "25", "3601" }) {
            click(settings, delay);
            delay.getEditText().setText(value);
            ((AlertDialog) delay.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs whatever the positive button posted, including the
            // toast, before the next value or the asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(25, Host.prefs().getInt("initdelay", 0));
        assertEquals("Expecting value of 0 to 3600 s", ShadowToast.getTextOfLatestToast());
        // A refused value leaves the dialog showing instead of dismissing it.
        assertTrue(delay.getDialog().isShowing());
        assertEquals("25 s", delay.getSummary());
    }

    @Test
    public void testFlashEntryFlashesOnScreenOffAndTheStatusShowsIt() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        click(controller.get(), controller.get().findPreference("test"));
        // Host.screen(false, true) is called before the broadcast, so whatever state it sets is in
        // place when ACTION_SCREEN_OFF is delivered.
        Host.screen(false, true);
        Host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Blinker.isActive());
        // The status summary is read only after a pause and resume cycle, and it must then begin
        // with the Test trigger line.
        controller.pause().resume();
        assertTrue(controller.get().findPreference("status").getSummary().toString().startsWith("Triggers: Test\n"));

        // A further click on enabled must leave Host.service null.
        click(controller.get(), controller.get().findPreference("enabled"));
        assertNull(Host.service);
    }

    private static AcService leaveSettings() {
        // Pausing Settings must start a service with the action "AcService". The service is then
        // built from that same intent and given a start command with startId 1.
        Robolectric.buildActivity(Settings.class).setup().pause();
        Intent start = shadowOf(App.instance).getNextStartedService();
        assertEquals("AcService", start.getAction());
        return Robolectric.buildService(AcService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void leavingTheScreenUpdatesAcService() {
        // With nothing monitored, the service stops itself. Once monac_com.whatsapp is true it
        // keeps running, and its mInfo, read by reflection, must ask for notification-state
        // events.
        assertTrue(shadowOf(leaveSettings()).isStoppedBySelf());
        Host.prefs().edit().putBoolean("monac_com.whatsapp", true).commit();
        AcService service = leaveSettings();
        assertFalse(shadowOf(service).isStoppedBySelf());
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
    }

    private static OtherApps openOtherApps() throws InterruptedException {
        OtherApps screen = Robolectric.buildActivity(OtherApps.class).setup().get();
        // Each pass sleeps 10 ms and then idles the main looper so that posted results get
        // delivered. 500 passes allow about five seconds before the assertion fails.
        for (int i = 0; i < 500 && !screen.loadFinished; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.loadFinished);
        return screen;
    }

    private static List<String> shownApps(OtherApps screen) {
        ListView list = screen.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built straight from the adapter, and only CheckedTextView rows are counted.
            // Each is recorded as its label, with "+" appended when it is ticked.
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof CheckedTextView)
                shown.add(((CheckedTextView) row).getText() + (((CheckedTextView) row).isChecked() ? "+" : ""));
        }
        return shown;
    }

    @Test
    public void otherAppsListsTicksAndFiltersTheInstalledApps() throws Exception {
        // The labels differ in case. Expecting "alpha" before "Zeta" means the order ignores case,
        // because a plain compare puts 'Z' ahead of 'a'.
        for (String name : new String[] { "Zeta", "alpha" }) {
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example." + name.toLowerCase();
            app.applicationInfo = new android.content.pm.ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.nonLocalizedLabel = name;
            shadowOf(App.instance.getPackageManager()).installPackage(app);
        }
        OtherApps screen = openOtherApps();
        // progressDialog must be null once loading has finished.
        assertNull(screen.progressDialog);
        assertTrue(shownApps(screen).containsAll(List.of("alpha", "Zeta")));
        assertTrue(shownApps(screen).indexOf("alpha") < shownApps(screen).indexOf("Zeta"));

        ListView list = screen.getListView();
        int zeta = shownApps(screen).indexOf("Zeta");
        int alpha = shownApps(screen).indexOf("alpha");
        // Zeta is clicked once and alpha twice, so Zeta ends ticked and alpha ends unticked. Each
        // state is stored under monac_ plus the package name.
        list.performItemClick(null, zeta, 0);
        list.performItemClick(null, alpha, 0);
        list.performItemClick(null, alpha, 0);
        assertTrue(Host.prefs().getBoolean("monac_com.example.zeta", false));
        assertFalse(Host.prefs().getBoolean("monac_com.example.alpha", true));

        // Reopening reads the ticks back from preferences. Menu item 2 narrows the list to ticked
        // apps, here only "Zeta+", with no dividers, and item 1 brings back the full list.
        screen = openOtherApps();
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(List.of("Zeta+"), shownApps(screen));
        assertEquals(0, screen.getListView().getDividerHeight());
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(shownApps(screen).contains("alpha"));

        // With monac+otherapps on and Zeta ticked, a notification event from com.example.zeta must
        // leave NotifyService.triggers at exactly 0x2000.
        Host.startService();
        Host.prefs().edit().putBoolean("monac+otherapps", true).commit();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.zeta");
        event.setParcelableData(new Notification());
        Robolectric.buildService(AcService.class).create().get().onAccessibilityEvent(event);
        assertEquals(0x2000, NotifyService.triggers);
    }

    @Test
    public void otherAppsTakesAModeWhileTheListLoads() {
        // The executor drops every task, so the load never runs. Menu item 2 is therefore tried
        // while loading is still pending: it is handled and returns true, yet showAll stays false.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        OtherApps screen = Robolectric.buildActivity(OtherApps.class).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(2)));
        assertFalse(screen.showAll);
    }
}
