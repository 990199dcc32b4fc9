/*
 * Shows a date picker and a time picker set to the event time already chosen, or to one hour from
 * now when none is. On save it stores the picked minute as epoch milliseconds in
 * ChannelEventSetupFragment's shared event time, then asks the activity to show
 * ChannelEventSetupFragment.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;

/**
 * The date and time of the channel event being set up; it goes back to ChannelEventSetupFragment.
 */
public class TimePickerFragment extends Fragment {

    public static TimePickerFragment newInstance() {
        return new TimePickerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        Panels.setup(this, view, R.string.time_picker_title);
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        final TimePicker timePicker = view.findViewById(R.id.time_picker);

        Calendar calendar = Calendar.getInstance();
        // A time of 0 or less counts as unset. Calendar.add carries into the date, so at 23:30 the
        // default becomes 00:30 on the next day.
        if (ChannelEventSetupFragment.getEventTime() > 0) {
            calendar.setTimeInMillis(ChannelEventSetupFragment.getEventTime());
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        // Calendar months run from 0 to 11, as DatePicker's do, so the month passes through
        // unchanged. setCurrentHour takes 0 to 23 whether or not the 24-hour view is on.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                // Calendar.set with six fields leaves MILLISECOND at the current instant's value,
                // so it is cleared next and the stored time falls exactly on the picked minute,
                // for example 15:20:00.000.
                chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                chosen.set(Calendar.MILLISECOND, 0);
                ChannelEventSetupFragment.setEventTime(chosen.getTimeInMillis());
                ((VideoActivityInterface) getActivity()).showChannelEventSetupFragment();
            }
        });
        return view;
    }
}
