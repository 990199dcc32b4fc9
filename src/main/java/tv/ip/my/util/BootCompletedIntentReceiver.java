/*
 * On any broadcast it receives, reloads pending service messages and, if the settings ask for
 * start on boot, launches the main activity. FLAG_ACTIVITY_NEW_TASK is needed because a receiver
 * context is not an activity, and CLEAR_TASK starts that task fresh.
 */
package tv.ip.my.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.controller.AppController;

public class BootCompletedIntentReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        Log.d ("DESTROYLOG", "BootCompletedIntentReceiver");
        AppController.getInstance().loadServicesPendingMessages (true);

        if (AppController.getInstance().getAppSettings().needStartOnBoot()) {
            Intent mainActivityIntent = new Intent (context, MyMainActivity.class);
            mainActivityIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity (mainActivityIntent);
        }
    }
}
