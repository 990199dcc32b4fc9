/*
 * Shows the nicks banned from the current channel and lets the owner lift a ban. Attaching
 * registers the fragment with the activity and asks the engine's communicator for the ban list.
 * The answer comes back later through updateUserView, which refills the nicks list that backs the
 * adapter. Tapping a nick opens a confirmation dialog whose positive button sends channel mode b
 * off for that nick and then requests the list again. The display therefore follows the server's
 * new list and never edits nicks locally. Detaching unregisters the fragment from the activity.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelUser;

/**
 * The users banned from the channel, as the server lists them; the owner lifts a ban with a tap.
 */
public class ChannelBanUserListFragment extends Fragment implements MyVideoActivity.ChannelAudienceInterface {

    /**
     * The adapter is built over this same list object, so updateUserView changes it in place
     * rather than replacing it.
     */
    private final List<String> nicks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView txtEmpty;

    public static ChannelBanUserListFragment newInstance() {
        return new ChannelBanUserListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelBanUserListFragmentAttach(this);
        // The request goes out on attach, before the view exists; a reply that arrives earlier
        // only fills nicks, and showList renders it once onCreateView runs.
        requestList();
    }

    @Override
    public void onDetach() {
        ((VideoActivityInterface) getActivity()).onChannelBanUserListFragmentDetach();
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_ban_list, container, false);
        Panels.setup(this, view, R.string.ban_list_title);
        txtEmpty = view.findViewById(R.id.txt_empty);
        ListView list = view.findViewById(R.id.ban_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, nicks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The nick is captured now, because a reply that refills nicks while the dialog is
                // open could shift the positions.
                final String nick = nicks.get(position);
                new AlertDialog.Builder(getActivity())
                        .setTitle(nick)
                        .setMessage(R.string.unban_message)
                        .setPositiveButton(R.string.unban, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().getEngine().getComunicator().requestSetChannelMode("b", nick, "off");
                                // The list is requested again instead of removing the row locally,
                                // so the nick disappears only when the server's updated list
                                // arrives.
                                requestList();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        showList();
        return view;
    }

    private void requestList() {
        AppController appController = AppController.getInstance();
        appController.getEngine().getComunicator().requestChannelBanList(appController.getChannel());
    }

    private void showList() {
        // adapter is null until onCreateView, so earlier updates only change nicks; txtEmpty is
        // set in the same method, so it is non-null whenever adapter is.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The empty-list text shows exactly when no nick is listed, for example after an
            // update with an empty userList.
            txtEmpty.setVisibility(nicks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateUserView(List<ChannelUser> userList) {
        // Each update replaces the whole list with the nicknames of the given users, in their
        // order.
        nicks.clear();
        for (ChannelUser user : userList) {
            nicks.add(user.getNickname());
        }
        showList();
    }
}
