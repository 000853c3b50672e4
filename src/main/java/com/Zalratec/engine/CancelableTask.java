/*
 * Runnable with a volatile cancelled flag. cancel only sets the flag, so run must poll isCancelled
 * to stop early.
 */
package com.Zalratec.engine;

public abstract class CancelableTask implements Runnable {

    private volatile boolean cancelled = false;

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void cancel() {
        this.cancelled = true;
    }
}
