/*
 * Keeps one static volatile flag of network reachability, updated from each connectivity broadcast
 * and readable from any thread through isConnected; it starts true, so readers see connected
 * before any broadcast arrives.
 */
package com.telsaria.docjefffallyipupa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Follows the system's connectivity broadcasts. The device counts as connected until it is told
 * otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    static boolean isConnected() {
        return( connected );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
