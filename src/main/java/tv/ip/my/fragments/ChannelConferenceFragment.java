/*
 * Lists the channel's users in up to three titled sections (transmitting, asking to transmit, and
 * audience) and offers actions on each user. The activity pushes the lists through updateUserView,
 * which rebuilds one rows list that mixes title strings with ChannelUser objects. The adapter
 * renders titles in bold and users with markers. Tapping a user builds a dialog from two parallel
 * lists of labels and actions, so the chosen index runs the matching action. The media-id and
 * mic-mute flags are kept in fields and take effect when the adapter redraws.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import tv.ip.my.model.ChannelUser;

/**
 * The channel's people (the second page of the channel screen): who transmits, who asks to, and
 * the audience. A tap on a user offers a private message and the profile; the owner and the
 * operators can also let a user transmit or stop, remove a user from the channel or ban one.
 */
public class ChannelConferenceFragment extends MyBaseFragment implements MyVideoActivity.ChannelConferenceInterface {

    /**
     * Mixed list of String headers and ChannelUser entries; getView and the click listener tell
     * them apart with instanceof.
     */
    private final List<Object> rows = new ArrayList<>();
    private ArrayAdapter<Object> adapter;
    private boolean showMediaId = false;
    private boolean micMuted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the controller's current mic state, so the local user's marker is right
        // before any onMicMute call.
        micMuted = mAppController.isMicTurnedOff();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelConferenceFragmentAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_conference, container, false);
        ListView list = view.findViewById(R.id.user_list);
        adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Object item = getItem(position);
                row.setTypeface(null, item instanceof ChannelUser ? Typeface.NORMAL : Typeface.BOLD);
                // Headers are drawn bold and show their string as is; users are drawn at normal
                // weight with the text from describe.
                row.setText(item instanceof ChannelUser ? describe((ChannelUser) item) : (String) item);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Taps on header rows are ignored.
                if (rows.get(position) instanceof ChannelUser) {
                    showUserActions((ChannelUser) rows.get(position));
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // With the adapter cleared, updates made while no view exists only rebuild rows; the next
        // onCreateView builds a new adapter over the same list.
        adapter = null;
        super.onDestroyView();
    }

    private String describe(ChannelUser user) {
        // Uses the display name when it is non-empty and the nick otherwise, then appends markers;
        // an owner with an unread private message shows the name, a star and an envelope.
        StringBuilder text = new StringBuilder(user.getName() != null && !user.getName().isEmpty() ? user.getName() : user.getNickname());
        // The owner and operator marks exclude each other, so an owner gets only the star.
        if (mAppController.isOwner(user.getNickname())) {
            text.append(" \u2605");
        } else if (mAppController.isOperator(user.getNickname())) {
            text.append(" @");
        }
        if (showMediaId && user.isTxEnabled()) {
            text.append(getString(R.string.conference_media_id, user.getMediaId()));
        }
        if (user.hasUnreadPrivateMessage()) {
            text.append(" \u2709");
        }
        // The mic-off note goes only on the local user's row, with nicks compared ignoring case.
        if (micMuted && user.getNickname().equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {
            text.append(getString(R.string.conference_mic_off));
        }
        return text.toString();
    }

    private void showUserActions(final ChannelUser user) {
        final String nick = user.getNickname();
        final VideoActivityInterface activity = (VideoActivityInterface) getActivity();
        final List<String> actions = new ArrayList<>();
        final List<Runnable> runs = new ArrayList<>();
        // A private message is offered only for other users; the profile is offered for everyone,
        // including the local user.
        boolean me = nick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick());
        if (!me) {
            actions.add(getString(R.string.user_action_private_message));
            runs.add(new Runnable() {
                public void run() {
                    activity.showPrivateMessage(nick, false);
                }
            });
        }
        actions.add(getString(R.string.user_action_profile));
        runs.add(new Runnable() {
            public void run() {
                activity.showProfile(nick);
            }
        });
        // Moderation items appear only for other users who are not the owner, and only when this
        // user owns the channel or call or is an operator.
        if (!me && (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) && !mAppController.isOwner(nick)) {
            // A user counts as transmitting with tx enabled or as the media voice user; the item
            // switches that state, so its label reads stop or allow.
            final boolean transmitting = user.isTxEnabled() || user.isMediaVoice();
            actions.add(getString(transmitting ? R.string.user_action_stop_tx : R.string.user_action_allow_tx));
            runs.add(new Runnable() {
                public void run() {
                    // The last argument is true only when the controller reports no media voice
                    // user.
                    mAppController.setMediaTx(nick, !transmitting, !mAppController.hasMediaVoiceUser());
                }
            });
            actions.add(getString(R.string.user_action_kick));
            runs.add(new Runnable() {
                public void run() {
                    activity.requestKick(nick, getString(R.string.kick_reason));
                }
            });
            actions.add(getString(R.string.user_action_ban));
            runs.add(new Runnable() {
                public void run() {
                    // A ban sets channel mode b on for the nick and then kicks it, so the user is
                    // both banned and removed from the channel.
                    mAppController.getEngine().getComunicator().requestSetChannelMode("b", nick, "on");
                    activity.requestKick(nick, getString(R.string.kick_reason));
                }
            });
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(nick)
                .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // actions and runs were filled in the same order, so which indexes the
                        // action behind the chosen label.
                        runs.get(which).run();
                    }
                })
                .show();
    }

    @Override
    public void updateUserView(List<ChannelUser> mediaUserList, List<ChannelUser> mediaRequestList, List<ChannelUser> userList) {
        // Rows are rebuilt from scratch on every update; a null or empty list adds no header.
        rows.clear();
        addSection(R.string.conference_transmitting, mediaUserList);
        addSection(R.string.conference_requests, mediaRequestList);
        addSection(R.string.conference_audience, userList);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void addSection(int title, List<ChannelUser> users) {
        // getString needs an attached fragment, so while the fragment is detached, no section is
        // added.
        if (users != null && !users.isEmpty() && isAdded()) {
            // The header string is formatted with the section's size, so a section of 3 users gets
            // a title built with 3.
            rows.add(getString(title, users.size()));
            rows.addAll(users);
        }
    }

    @Override
    public void showMediaId(boolean show) {
        showMediaId = show;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMicMute(boolean isMute) {
        micMuted = isMute;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMicMuteChange() {
        // Reads the mic state again from the controller instead of taking a value.
        onMicMute(mAppController.isMicTurnedOff());
    }
}
