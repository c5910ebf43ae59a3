/*
 * Watches notification sound folders for file reads and reports a tone notification to
 * NotifyService on the first read each watcher sees. startAll rebuilds the shared static watcher
 * list when the "montones" preference is on, and stopAll stops and drops it.
 */
package com.jalrero.missedmessageflasher;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;

public final class NotificationDirObserver extends FileObserver 
{	private static ArrayList<NotificationDirObserver> watchers = null;
	private boolean eventFired = false;

    private NotificationDirObserver(String path) { super(path, FileObserver.ACCESS); }
    
    
    
    public static void startAll()
    {	stopAll();
    	if (App.getDefaultPreferences().getBoolean("montones", false) == false) return;
    	
    	watchDir("/system/media/audio");
    	// Only the first candidate with an existing notifications subfolder is watched, so if
    	// /sdcard/media/audio/notifications exists, /sdcard/media and /sdcard are skipped.
    	if (watchDir("/sdcard/media/audio") == false && watchDir("/sdcard/media") == false)
    	    watchDir("/sdcard");
    	if (watchDir("/sdcard/external_sd/media/audio") == false && watchDir("/sdcard/external_sd/media") == false
    		&& watchDir("/sdcard/external_sd") == false)
    		if (watchDir("/sdcard/sd/media/audio") == false)
    		    if (watchDir("/sdcard/sd/media") == false)
    		    	watchDir("/sdcard/sd");
    }
    // Watches the "notifications" subfolder of the given path, if it exists
    private static boolean watchDir(String path)
    {	boolean exists = false;
    	
    	path += "/notifications";
    	if (new File(path).isDirectory())
    	{	exists = true;
    		NotificationDirObserver observer = new NotificationDirObserver(path);
    		observer.startWatching();
    		if (watchers == null) watchers = new ArrayList<>();
    		watchers.add(observer);
    	}
    	return exists;
	}
    public static void stopAll()
    {	if (watchers == null) return;
    	for(NotificationDirObserver observer : watchers)
    		observer.stopWatching();
    	watchers = null;
    }

	@Override
    public final void onEvent(int event, String path) 
    {	if (path == null || eventFired == true) return;
    	eventFired = true;
    	NotifyService.addNotification(NotifyService.tone);
    }
}
