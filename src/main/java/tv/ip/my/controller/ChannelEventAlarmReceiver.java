/*
 * Handles two kinds of broadcasts for channel event alarms. On device boot it reads every channel
 * with a stored event alarm from MyDatabaseHelper. It clears alarms more than ten minutes past and
 * re-registers the rest with AlarmManager, aimed back at this receiver. Any other broadcast is
 * taken as a fired alarm, and its channel, timestamp, title and description extras are copied to a
 * new ChannelEventAlarmActivity. Any exception is logged and not rethrown.
 */
package tv.ip.my.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

import tv.ip.my.activities.ChannelEventAlarmActivity;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChannelDescription;

public class ChannelEventAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long currentTimestamp = System.currentTimeMillis();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Log.d("CHANNELEVENTLOG","ChannelEventAlarmReceiver:onReceive " + intent.getAction());

            // AlarmManager alarms are lost when the device reboots, so this branch rebuilds them
            // from the stored event data.
            if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
                //device boot. Take all alarms from db and register again
                Log.d("CHANNELEVENTLOG","ChannelEventAlarmReceiver:onReceive FROM BOOT");

                List<ChannelDescription> allAlarmList = MyDatabaseHelper.getInstance().getAllChannelsWithEventAlarm();

                Log.d("CHANNELEVENTLOG","ChannelEventAlarmReceiver:onReceive alarms count: " + allAlarmList.size());

                for (ChannelDescription channel : allAlarmList) {

                    Log.d("CHANNELEVENTLOG","has alarm in channel: " + channel.getName());
                    // The grace window is 10 * 60 * 1000 = 600000 ms. With an alarm at 1000000 and
                    // now at 1600001, it is removed. At 1500000 it is kept and re-registered for a
                    // time already past, which AlarmManager fires at once.
                    if (currentTimestamp > channel.getEventAlarmTs() + 10 * 60 * 1000) {
                        //too old
                        Log.d("CHANNELEVENTLOG","very old, removing from DB...");
                        // A timestamp of 0 with empty title and description is how the database
                        // call is given no alarm for this channel.
                        MyDatabaseHelper.getInstance().setChannelEventAlarm(channel.getName(), 0, "", "");
                        continue;
                    }
                    //create alarm again
                    Log.d("CHANNELEVENTLOG","recreating alarm");

                    // The extras use the same keys the else branch reads, so a fired alarm arrives
                    // with the data needed for the activity.
                    Intent i = new Intent(context, ChannelEventAlarmReceiver.class);
                    i.putExtra("channel", channel.getName());
                    i.putExtra("timestamp", channel.getEventAlarmTs());
                    i.putExtra("title", channel.getEventTitle());
                    i.putExtra("description", channel.getEventDescription());

                    // The channel name's hash is the request code, giving each channel its own
                    // PendingIntent; FLAG_ONE_SHOT lets it be sent only once.
                    PendingIntent pi = PendingIntent.getBroadcast(context, channel.getName().hashCode(), i, PendingIntent.FLAG_ONE_SHOT);

                    // setExactAndAllowWhileIdle also fires during Doze from API 23. From API 19
                    // plain set may be delayed, so setExact is used. Older releases only have set,
                    // which is exact there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, channel.getEventAlarmTs(), pi);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, channel.getEventAlarmTs(), pi);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, channel.getEventAlarmTs(), pi);
                        }
                    }
                }
            } else {

                Intent i = new Intent(context, ChannelEventAlarmActivity.class);

                String channel = intent.getStringExtra("channel");
                // A missing timestamp extra becomes 0, and missing strings become null; all are
                // passed on unchanged.
                long timestamp = intent.getLongExtra("timestamp", 0);
                String title = intent.getStringExtra("title");
                String description = intent.getStringExtra("description");

                i.putExtra("channel", channel);
                i.putExtra("timestamp", timestamp);
                i.putExtra("title", title);
                i.putExtra("description", description);

                // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
                // removes activities above an existing instance of the alarm screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive failed", ex);
        }
    }
}
