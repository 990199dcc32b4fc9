/*
 * Lets the user pick how often notices of the current channel's activity arrive, from a
 * single-choice list whose rows map by index onto PERIODS. A tap sends the period to the server
 * through the services controller and closes the panel at once, without waiting for the reply.
 * When the server confirms, the update moves onto the UI thread. Only if the same channel is still
 * current is the shared channel data marked subscribed with the new period and the activity asked
 * to refresh its option switches.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONException;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.NotificationParams;

/**
 * How often the user hears of the channel's activity: at each live (-1), or at most once an hour
 * or a day. The choice goes to the server; the channel's data follows once it is stored.
 */
public class SelectChannelActivityPeriodFragment extends Fragment {

    /** Seconds between notices, in the order of R.array.activity_periods. */
    private static final int[] PERIODS = {-1, 3600, 86400};

    public static SelectChannelActivityPeriodFragment newInstance() {
        return new SelectChannelActivityPeriodFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_activity_period, container, false);
        Panels.setup(this, view, R.string.activity_period_title);
        final AppController appController = AppController.getInstance();
        ListView list = view.findViewById(R.id.period_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.activity_periods)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row position indexes PERIODS directly, so R.array.activity_periods must list
                // the same choices in the same order, and a longer array would throw here. For
                // example, the second row gives 3600.
                final int period = PERIODS[position];
                // Channel and activity are read now, while the fragment is attached: the panel
                // closes right after the request, and getActivity() can return null once the
                // fragment is detached.
                final String channel = appController.getChannel();
                final VideoActivityInterface activity = (VideoActivityInterface) getActivity();
                appController.getMyServicesController().setChannelActivity(channel, period, new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {
                        ((android.app.Activity) activity).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply can come after the user has moved to another channel.
                                // Comparing with the channel captured at tap time keeps the new
                                // period off that other channel's data.
                                if (channel.equals(appController.getChannel())) {
                                    appController.getChannelData().setNotificationEnabled(true);
                                    appController.getChannelData().setNotificationPeriod(period);
                                    activity.updateOptionsSwitches();
                                }
                            }
                        });
                    }
                });
                Panels.close(SelectChannelActivityPeriodFragment.this);
            }
        });
        return view;
    }
}
