/*
 * Runs as a started service that acts on integer commands sent in the "what" extra. The static
 * triggers mask, stop reason and pending time are shared with the monitors, receivers and settings
 * screen. Sources OR their bits into triggers through addNotification, which sends command 100;
 * flashIfTriggered then starts the Blinker only with the screen off or locked, and otherwise notes
 * pendingSince. Screen events arrive as 200 (may flash a pending or test trigger), 201 (user back:
 * stop, then the 203 steps) and 202 (full reset, also sent from onCreate). Any other command,
 * including 0, only starts the service if needed.
 */
package com.jalrero.missedmessageflasher;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotifyService extends Service {
	/**
	 * Each constant is one bit of triggers and matches the name printed by describeTriggers. Bits
	 * 0x1, 0x2, 0x80 and 0x4000 have no constant here, and 0x2 is the Test bit that command 200
	 * sets.
	 */
	public static final int missedCall = 0x4, sms = 0x8, tone = 0x10, gmail = 0x20, googleVoice = 0x40,
			k9Mail = 0x100, whatsApp = 0x200, skype = 0x400, googlePlus = 0x800, goSms = 0x1000, otherApp = 0x2000;

	/**
	 * triggers is a bitmask of active sources. lastTriggers keeps the mask from the last flash
	 * attempt for describeTriggers.
	 */
	public static int triggers = 0, lastTriggers = 0;
	/**
	 * One of the codes listed in describeStopReason, or -1. 0 means no reason has been kept since
	 * the current flash started.
	 */
	public static int stopReason = 0;
	/**
	 * SystemClock.elapsedRealtime() in ms of the first trigger that could not flash because the
	 * screen was on and unlocked; 0 means nothing is pending.
	 */
	public static long pendingSince = 0;
	public static int blinkState = 0;
	/**
	 * Command 200 starts the directory observers only while this is true and then clears it, so
	 * repeated screen-off events don't start them again. A started flash, 201 and 202 set it back
	 * to true.
	 */
	private boolean idle = true;
	
	/**
	 * Reads lastTriggers, not triggers, so it still names the sources of the last flash after
	 * triggers is cleared. Names come out in bit order: 0x4 | 0x8 gives "Missed Call, SMS".
	 */
	public static String describeTriggers() {
		String msg = "";
		
		if(lastTriggers == 0)
			msg = "None";
		else {
			if((lastTriggers & 0x1) != 0)		msg += "Other, ";
			if((lastTriggers & 0x2) != 0)		msg += "Test, ";
			if((lastTriggers & 0x4) != 0)		msg += "Missed Call, ";
			if((lastTriggers & 0x8) != 0)		msg += "SMS, ";
			if((lastTriggers & 0x10) != 0)		msg += "Tone, ";
			if((lastTriggers & 0x20) != 0)		msg += "Gmail, ";
			if((lastTriggers & 0x40) != 0)		msg += "Google Voice, ";
			if((lastTriggers & 0x80) != 0)		msg += "Gtalk, ";
			if((lastTriggers & 0x100) != 0)		msg += "K9, ";
			if((lastTriggers & 0x200) != 0)		msg += "WhatsApp, ";
			if((lastTriggers & 0x400) != 0)		msg += "Skype, ";
			if((lastTriggers & 0x800) != 0)		msg += "Google+, ";
			if((lastTriggers & 0x1000) != 0)	msg += "GoSMS, ";
			if((lastTriggers & 0x2000) != 0)	msg += "Other Apps, ";
			if((lastTriggers & 0x4000) != 0)	msg += "Hangouts, ";
			// Drops the separator left after the last name, e.g. "SMS, Gmail, " becomes "SMS,
			// Gmail".
			if(msg.endsWith(", ")) msg = msg.substring(0, msg.length()-2);
		}
		
		return msg;
	}
	
	/**
	 * Keeps only the first reason. Later calls are ignored until stopReason is set back to 0 when
	 * a flash starts.
	 */
	public static void setStopReason(int r) {
		if(stopReason == 0)
			stopReason = r;
	}
	
	private static void logDebug(String d) { Log.d("mmff", "mmf/ns: " + d); }
	
	/**
	 * Appends the raw code, so stopReason 3 gives "Max Time (3)" and an unlisted 42 gives "Unknown
	 * (42)".
	 */
	public static String describeStopReason() {
		String msg = "";
		
		switch(stopReason) {
			case 0:		msg = "None"; break;
			case 1:		msg = "User Present"; break;
			case 2:		msg = "Screen-On Timeout"; break;
			case 3:		msg = "Max Time"; break;
			case 4:		msg = "Removed"; break;
			case 5:		msg = "Unlocked In Blinker"; break;
			case 6:		msg = "WidgetLocker Unlocked"; break;
			case 7:		msg = "WidgetLocker Hidden"; break;
			case 8:		msg = "Max Count"; break;
			case 9:		msg = "Notification Icon"; break;
			default:	msg = "Unknown"; break;
		}
		
		msg += " (" + stopReason + ")";
		
		return msg;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; all work arrives through startService in sendCommand.
		return null;
	}
	
	public static void addNotification(int trig) {
		// Bits accumulate with OR, so a repeated source changes nothing; the mask only shrinks
		// through clearNotification.
		triggers |= trig;

		// Command 100 runs flashIfTriggered in the service.
		sendCommand(100);
	}
	
	public static void checkNotifications() {
		// 0 matches no case in onStartCommand, so this only makes sure the service is running. A
		// fresh start registers ScreenMonitor and sends command 202 from onCreate.
		sendCommand(0);
	}
	
	public static void clearNotification(int trig) {
		int oldVal = triggers;
		// Clears only the given bits. For example, triggers 0x28 with trig 0x8 leaves 0x20, so the
		// else branch sends 0 and the running flash goes on.
		triggers &= ~trig;
		logDebug("removeMessage: trig=" + trig + " / trigger=" + triggers);
		
		// Clearing the last bit stops the blinker. Reason 4 is recorded only if some bit was
		// actually set before.
		if(triggers == 0) {
			sendCommand(202);
			
			if(oldVal != 0)
				setStopReason(4);
		} else
			sendCommand(0);
	}
	
	public static void stopFlasher() {
		Context ctx = App.instance;
		// Stopping runs onDestroy, which unregisters the receiver and stops the observers and the
		// Blinker.
		ctx.stopService(new Intent(ctx, NotifyService.class));
	}
	
	/**
	 * Does nothing while the "enabled" preference is false. A missing preference counts as
	 * enabled.
	 */
	public static void sendCommand(int command) {
		// Because the check is here, every command is dropped while disabled, and the service is
		// not even started by it.
		if(!PreferenceManager.getDefaultSharedPreferences(App.instance)
				.getBoolean("enabled", true))	return;
		
		Intent i = new Intent(App.instance, NotifyService.class);
		i.putExtra("what", command);
		App.instance.startService(i);
	}
	
	@SuppressWarnings("deprecation")
	private static boolean isScreenOn() {
		PowerManager pm = (PowerManager)App.instance.getSystemService(Context.POWER_SERVICE);
		// Deprecated, hence the suppression. It tells whether the screen is on, not whether the
		// device is unlocked; flashIfTriggered asks the keyguard for that.
		return pm.isScreenOn();
	}
	
	@SuppressLint("Wakelock")
	private void flashIfTriggered() {
		// Returns before lastTriggers is touched, so the status screen keeps the sources of the
		// previous flash.
		if(triggers == 0)	return;
		
		lastTriggers = triggers;
		
		logDebug("Triggered: " + triggers);
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// Keeps the CPU awake while the screen state is checked and the blinker is started.
		lock.acquire();
		
		// While a flash runs, new bits only join triggers and lastTriggers; the running Blinker is
		// left alone.
		if(!Blinker.isActive()) {		// if flash not running
				// Flashing starts only with the screen off or locked. Otherwise the time is noted
				// so that a 200 command soon after can still flash.
				if(!isScreenOn() || ScreenMonitor.isKeyguardLocked()) {
					// Cleared so that setStopReason, which keeps only the first reason, can record
					// why this flash ends.
					stopReason = 0;
					pendingSince = 0;
					idle = true;	// lets the tone controller start again on the next check
					NotificationDirObserver.stopAll();
					Blinker.start();
				} else	if(pendingSince == 0)
					pendingSince = SystemClock.elapsedRealtime();
		}
		
		// Released on every path, since nothing between acquire and release returns early.
		lock.release();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A new receiver for each service instance. The field lets onDestroy unregister this same
		// object.
		screenReceiver = new ScreenMonitor();
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// ScreenMonitor treats the external LOCKED action like screen off and UNLOCKED like the
		// user coming back.
		filter.addAction("com.teslacoilsw.widgetlocker.intent.LOCKED");
		filter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
		
		// ACTION_SCREEN_ON is only listened for when the "keyguard" preference is false.
		if(!PreferenceManager.getDefaultSharedPreferences(App.instance)
				.getBoolean("keyguard", true))
			filter.addAction(Intent.ACTION_SCREEN_ON);
		
		App.instance.registerReceiver(screenReceiver, filter);
		// Cleared so that screen events reach the service again after a restart.
		ScreenMonitor.ignoreEvents = false;
		
		// Starts from the same reset state as command 202.
		sendCommand(202);
    }
	
	@Override
	public void onDestroy() {
		if(screenReceiver != null) {
			try {
				// Unregistering may throw if the receiver is not registered. The error is ignored
				// so the shutdown steps below still run.
				App.instance.unregisterReceiver(screenReceiver);
			} catch(Exception e)	{}
			screenReceiver = null;
		}
		
		NotificationDirObserver.stopAll();
		Blinker.stop();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent. Nothing is done then.
		if(intent == null)	return START_STICKY;
		
        // A missing extra reads as 0, which matches no case.
        switch(intent.getIntExtra("what", 0)) {
        	case 100:
				flashIfTriggered();
        		break;
            case 200:
				// A screen-off during a flash changes nothing, and the observers are not
				// restarted.
				if(Blinker.isActive())	  return START_STICKY;
				
				if(idle) {
					idle = false;
					NotificationDirObserver.startAll();
				}
				
				// stateFlag 1 comes from the test option in Settings. The flag moves to 2, the
				// Test bit 0x2 joins triggers and flashIfTriggered runs, with pendingSince left as
				// it is.
				if(App.stateFlag == 1) {
					App.stateFlag = 2;
					triggers |= 0x2;
					flashIfTriggered();
				} else if(pendingSince > 0) {
					logDebug("pending: " + ((SystemClock.elapsedRealtime() - pendingSince)));
					
					// Two-second window. If pending since 10000 ms and checked at 11500, it
					// flashes; at 12500 the trigger is dropped.
					if(SystemClock.elapsedRealtime() - pendingSince <= 2000)
						flashIfTriggered();
					
	            	// Cleared after the check whether or not it flashed, so an older trigger never
	            	// flashes on a later screen off.
	            	pendingSince = 0;
				}
        		break;
        	case 201:
        		idle = true;
        		pendingSince = 0;
        		NotificationDirObserver.stopAll();
        		Blinker.stop();
        	// Command 201 has no break and also runs this block.
        	case 203:
        		logDebug("stopReason=" + stopReason);
        		
				// stateFlag 1 means a test flash was asked for but never started, and 2 means it
				// ran; both cases end here.
				if(App.stateFlag != 0) {
					// Reason -1 is shown as "Unknown (-1)" by describeStopReason.
					if(App.stateFlag == 1)
						setStopReason(-1);
					App.stateFlag = 0;
					
					PowerManager pm = (PowerManager)App.instance.getSystemService(POWER_SERVICE);
					// Turns the screen on for at most 5000 ms. The timeout releases the lock
					// without an explicit release.
					pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "").acquire(5000);
					
					try {
						// onStartCommand runs on the main thread, so this Handler posts to the
						// main looper. ResetRunnable then clears the Test bit 1000 ms later.
						new Handler().postDelayed(new ResetRunnable(this), 1000);
					} catch(Exception e)	{ e.printStackTrace(); }
				}
				
        		break;
        	case 202:
        		// Full reset: no flash and nothing pending. The observers restart only while the
        		// screen is off.
        		Blinker.stop();
        		idle = true;
        		pendingSince = 0;
        		
        		if(!isScreenOn())
        			NotificationDirObserver.startAll();
        		break;
        }
		
		// START_STICKY lets Android restart the service, with the null intent handled above.
		return START_STICKY;
    }
	
	private ScreenMonitor screenReceiver = null;
}
