/*
 * Passes every broadcast it receives, unfiltered, to the shared NetworkObservable through
 * updateValue.
 */
package tv.ip.my.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.ip.my.util.NetworkObservable;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkObservable.getInstance().updateValue(intent);
    }
}
