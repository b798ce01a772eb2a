/*
 * A volatile flag that starts false and can only turn true, so a cancel from one thread is seen by
 * the next check on another thread.
 */
package com.telsaria.docjefffallyipupa;

public class CancelSignalImpl implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return( cancelled );
    }
}
