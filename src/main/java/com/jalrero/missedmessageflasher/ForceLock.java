/*
 * Wraps the device policy manager for this app's own admin component. It reports whether the admin
 * is active and can remove it. It either locks the screen at once or, when the admin is not yet
 * active, opens the system screen that asks the user to activate it. No state is kept: each call
 * builds a new ComponentName and fetches the manager again.
 */
package com.jalrero.missedmessageflasher;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device admin, used only to lock the device (force-lock policy).
 */
public class ForceLock extends DeviceAdminReceiver {
    private static DevicePolicyManager policyManager() {
        return (DevicePolicyManager) App.getServiceByName(Context.DEVICE_POLICY_SERVICE);
    }

    private static ComponentName admin() {
        return new ComponentName(App.instance, ForceLock.class);
    }

    public static boolean isAdminActive() {
        return policyManager().isAdminActive(admin());
    }

    public static void disableAdmin() {
        policyManager().removeActiveAdmin(admin());
    }

    /**
     * Locks the device now when the admin is active; otherwise asks the user to activate it.
     */
    public static void enableAdmin() {
        if (isAdminActive()) {
            policyManager().lockNow();
        } else {
            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin());
            // The intent is started from App.instance rather than from an activity, so Android
            // requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.instance.startActivity(i);
        }
    }
}
