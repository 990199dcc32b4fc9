package tv.ip.my.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.ChannelEventAlarmActivity;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChannelDescription;

@RunWith(RobolectricTestRunner.class)
public class ChannelEventAlarmReceiverTest {
    private Application context;
    private ShadowAlarmManager alarms;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AppController.getInstance().getAppSettings().setUserInfo(new UserInfo("device", "ana_b", "secret", "Ana", "", true, true));
    }

    private void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBootReArmsAFutureAlarmAndClearsOneLongPast() {
        long future = System.currentTimeMillis() + 60 * 60 * 1000;
        MyDatabaseHelper.getInstance().setChannelEventAlarm("bia_c-u", future, "Show", "Tonight");
        MyDatabaseHelper.getInstance().setChannelEventAlarm("caio-u", System.currentTimeMillis() - 60 * 60 * 1000, "Old", "Gone");

        boot();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(future, scheduled.get(0).getTriggerAtMs());
        List<ChannelDescription> kept = MyDatabaseHelper.getInstance().getAllChannelsWithEventAlarm();
        assertEquals(1, kept.size());
        assertEquals("bia_c-u", kept.get(0).getName());
    }

    @Test
    public void anAlarmKeptAcrossABootFiresAndOpensItsScreen() {
        MyDatabaseHelper.getInstance().setChannelEventAlarm("bia_c-u", System.currentTimeMillis() + 60000, "Show", "Tonight");
        boot();

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(ChannelEventAlarmActivity.class.getName(), opened.getComponent().getClassName());

        ChannelEventAlarmActivity screen = Robolectric.buildActivity(ChannelEventAlarmActivity.class, opened).setup().get();
        assertEquals("Show", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Tonight", ((TextView) screen.findViewById(R.id.txt_description)).getText().toString());
        assertTrue(MyDatabaseHelper.getInstance().getAllChannelsWithEventAlarm().isEmpty());

        screen.findViewById(R.id.btn_show_event).performClick();
        assertEquals("bia_c-u", shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL"));
        assertTrue(screen.isFinishing());
    }
}
