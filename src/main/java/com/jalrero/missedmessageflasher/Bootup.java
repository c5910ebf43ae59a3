/*
 * Reacts to any broadcast it receives by having NotifyService re-check its notification state.
 */
package com.jalrero.missedmessageflasher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Bootup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotifyService.checkNotifications();
    }
}
