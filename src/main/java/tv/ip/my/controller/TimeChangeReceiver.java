/*
 * Logs the stored server timestamp difference and calls getUserDetails on the app controller for
 * every broadcast it receives.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class TimeChangeReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TSLOG", "TimeChangeReceiver - ServerTsDiff: " + AppController.getInstance().getServerTsDiff());
		AppController.getInstance().getUserDetails();
	}
}
