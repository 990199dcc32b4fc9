/*
 * Edits a channel event draft and, on save, stores the event and schedules its alarm. The draft
 * lives in static fields so it survives this fragment being closed and rebuilt while the date and
 * time pickers are shown. Other fragments of the package read and write the time through
 * getEventTime and setEventTime, and onCreateView fills the fields from the draft. Saving needs a
 * title and a future time; it then calls setAlarm, tells the activity, clears the draft and closes
 * the panel.
 */
package tv.ip.my.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ChannelEventAlarmReceiver;
import tv.ip.my.database.MyDatabaseHelper;

/**
 * An event of the channel and its alarm: a title, a description and a time (chosen in
 * TimePickerFragment). Saving stores the event with the channel and sets the alarm that
 * ChannelEventAlarmReceiver fires then (one per channel: the request code is the channel name's
 * hashCode, as on boot).
 */
public class ChannelEventSetupFragment extends Fragment {

    /** The event being set up; it outlives the panel while the time picker is open. */
    private static String draftTitle = "", draftDescription = "";
    /**
     * Epoch milliseconds; 0 means no time has been chosen and is displayed as
     * channel_event_no_time.
     */
    private static long draftTimestamp = 0;

    private EditText inputTitle, inputDescription;

    public static ChannelEventSetupFragment newInstance() {
        return new ChannelEventSetupFragment();
    }

    /**
     * Package-private so that other fragments of this package can read and set the draft time.
     */
    static long getEventTime() {
        return draftTimestamp;
    }

    static void setEventTime(long timestamp) {
        draftTimestamp = timestamp;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_event_setup, container, false);
        Panels.setup(this, view, R.string.channel_event_title);
        inputTitle = view.findViewById(R.id.event_title_input);
        inputDescription = view.findViewById(R.id.event_description_input);
        inputTitle.setText(draftTitle);
        inputDescription.setText(draftDescription);
        ((TextView) view.findViewById(R.id.txt_event_time)).setText(draftTimestamp > 0
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(draftTimestamp))
                : getString(R.string.channel_event_no_time));

        view.findViewById(R.id.btn_event_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed text goes into the draft before the pickers take over, because
                // onCreateView restores the fields from the draft.
                keepDraft();
                ((VideoActivityInterface) getActivity()).showDatePicker();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepDraft();
                // A blank title or a time not later than now rejects the save and keeps the draft;
                // a time one minute in the past shows channel_event_incomplete.
                if (draftTitle.isEmpty() || draftTimestamp <= System.currentTimeMillis()) {
                    Toast.makeText(getActivity(), R.string.channel_event_incomplete, Toast.LENGTH_LONG).show();
                    return;
                }
                setAlarm(getActivity(), AppController.getInstance().getChannel(), draftTimestamp, draftTitle, draftDescription);
                ((VideoActivityInterface) getActivity()).onChannelEventAlarmCreated();
                Toast.makeText(getActivity(), R.string.channel_event_saved, Toast.LENGTH_LONG).show();
                // The draft is cleared only after a successful save, so the next setup starts
                // empty.
                draftTitle = draftDescription = "";
                draftTimestamp = 0;
                Panels.close(ChannelEventSetupFragment.this);
            }
        });
        return view;
    }

    private void keepDraft() {
        draftTitle = inputTitle.getText().toString().trim();
        draftDescription = inputDescription.getText().toString().trim();
    }

    static void setAlarm(Context context, String channel, long timestamp, String title, String description) {
        // The event is written to the database before the alarm is scheduled, keyed by channel.
        MyDatabaseHelper.getInstance().setChannelEventAlarm(channel, timestamp, title, description);

        Intent intent = new Intent(context, ChannelEventAlarmReceiver.class);
        intent.putExtra("channel", channel);
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        // The request code is the channel name's hashCode, so each channel always uses the same
        // code; FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, channel.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23, setExactAndAllowWhileIdle fires on time even while the device idles; API 19
        // to 22 need setExact because set became inexact from 19; before 19, set is already exact.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        }
    }
}
