/*
 * The interface has no reset, so each job is given a new signal.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Lets one thread ask a running job on another thread to stop early.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
