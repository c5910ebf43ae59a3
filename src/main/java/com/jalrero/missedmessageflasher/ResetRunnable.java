/*
 * Clears the Test bit when run; the service passed to the constructor is not kept.
 */
package com.jalrero.missedmessageflasher;

/**
 * Posted by NotifyService 1 s after a test flash ends: clears the Test trigger, so that the
 * service resets (command 202) when no other trigger is left.
 */
class ResetRunnable implements Runnable {
    /** The service that posts it; the trigger is cleared through its static commands. */
    ResetRunnable(NotifyService service) {
    }

    @Override
    public void run() {
        // clearNotification sends 202 when no other bit is left, and otherwise sends 0, which
        // leaves the other sources flashing.
        NotifyService.clearNotification(0x2);
    }
}
