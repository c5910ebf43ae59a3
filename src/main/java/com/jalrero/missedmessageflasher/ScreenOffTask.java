/*
 * Runs once each time it is posted, and reads only Blinker's static fields.
 */
package com.jalrero.missedmessageflasher;

/**
 * Posted by Blinker screenDuration after a blink when the screen is forced off: lets the screen
 * go off, and with AdvForceLock locks the device so that it goes off at once.
 */
class ScreenOffTask implements Runnable {
    @Override
    public void run() {
        // The isHeld check skips a lock that is already released, for example by an unlock that
        // stopped the Blinker first.
        if (Blinker.wakeLock != null && Blinker.wakeLock.isHeld())
            Blinker.wakeLock.release();
        // If the admin is not active, enableAdmin opens the activation screen instead of locking.
        if (Blinker.advForceLock)
            ForceLock.enableAdmin();
    }
}
