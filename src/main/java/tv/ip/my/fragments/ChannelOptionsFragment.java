/*
 * Registers itself with the hosting video activity on attach, so the activity can push changes
 * into it through setSelectionTxSpinner, updateSwitches and onHeadsetPlugged. Buttons hand off to
 * the activity's own screens. Each mode switch sends one channel-mode request through the
 * controller's communicator, and the spinner turns a profile string into a camera profile.
 * updateSwitches copies the channel data into the views with the updating flag raised, so the
 * switch listeners do not send the server's own state back as new requests. Calls that arrive
 * before the view exists either keep only the profile index or are skipped.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.myheart.MyHeartTransmissor;

/**
 * The channel's options (the third page of the channel screen). Everybody gets the audio and video
 * settings, the transmission quality, the notifications of the channel and its event alarm. The
 * owner and the operators also get the topic, the channel modes, the ban list, the welcome message
 * and the banner.
 */
public class ChannelOptionsFragment extends MyBaseFragment implements MyVideoActivity.ChannelOptionsInterface {

    /** How long a viewer may transmit by itself once the owner allows it (mode f), in seconds. */
    static final String SELF_VOICE_SECONDS = "60";

    /**
     * The owner and operator controls; updateSwitches also uses it to tell whether a view exists,
     * and onDestroyView clears it.
     */
    private View ownerOptions;
    private Switch switchModerated, switchMobile, switchTextOnly, switchAudioOnly, switchSelfVoice, switchShowUserList;
    private TextView txtNotifications, txtAudioRoute;
    private Spinner spinnerTx;
    /**
     * Index of the selected transmission profile, defaulting to 1. It is kept while there is no
     * view so onCreateView can restore it, and onItemSelected compares against it so the profile
     * already in use is not requested again.
     */
    private int txProfile = 1;
    /**
     * True while updateSwitches writes the server's modes into the switches; the mode listeners
     * send nothing while it is set.
     */
    private boolean updating = false;

    /**
     * The host must implement VideoActivityInterface, or the cast throws ClassCastException; the
     * activity keeps this fragment to call its ChannelOptionsInterface methods.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelOptionsFragmentAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_options, container, false);
        // Captured as final so the click listeners below can forward to the host.
        final VideoActivityInterface activity = (VideoActivityInterface) getActivity();
        ownerOptions = view.findViewById(R.id.owner_options);
        txtNotifications = view.findViewById(R.id.txt_notifications);
        txtAudioRoute = view.findViewById(R.id.txt_audio_route);
        spinnerTx = view.findViewById(R.id.spinner_tx);

        view.findViewById(R.id.btn_av_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showAVSettings();
            }
        });
        view.findViewById(R.id.btn_activity_period).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showSelectActivityPeriodFragment();
            }
        });
        view.findViewById(R.id.btn_channel_event).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showChannelEventSetupFragment();
            }
        });
        view.findViewById(R.id.btn_options_edit_topic).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.editTopic();
            }
        });
        view.findViewById(R.id.btn_ban_list).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showBanListFragment();
            }
        });
        view.findViewById(R.id.btn_welcome_message).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showWelcomeMessageSetupFragment();
            }
        });
        view.findViewById(R.id.btn_banner).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showBannerSetupFragment();
            }
        });

        // the channel modes by their letters (ChannelData): "n" and "u" are set when their switch is off
        switchModerated = modeSwitch(view, R.id.switch_moderated, "m", "", true);
        // With setWhenChecked false, turning this switch on sends mode "n" with "off", and turning
        // it off sends "on".
        switchMobile = modeSwitch(view, R.id.switch_mobile, "n", "", false);
        switchTextOnly = modeSwitch(view, R.id.switch_text_only, "t", "", true);
        switchAudioOnly = modeSwitch(view, R.id.switch_audio_only, "a", "", true);
        // The seconds argument goes with both the "on" and the "off" request.
        switchSelfVoice = modeSwitch(view, R.id.switch_self_voice, "f", SELF_VOICE_SECONDS, true);
        switchShowUserList = modeSwitch(view, R.id.switch_show_user_list, "u", "", false);

        // Also read by the selection listener to parse the chosen entry.
        final String[] profiles = getResources().getStringArray(R.array.tx_profiles);
        spinnerTx.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, profiles));
        spinnerTx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
                // The spinner can also report selections made with setSelection, here and in
                // setSelectionTxSpinner. Both store txProfile first, so those reports stop here
                // and only a change by the user asks for a new camera profile.
                if (position == txProfile) {
                    return;
                }
                txProfile = position;
                // "<width>x<height>@<fps>"
                String[] size = profiles[position].split("[x@]");
                activity.changeCameraProfile(new MyHeartTransmissor.Profile(position,
                        Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(size[2])));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerTx.setSelection(txProfile);
        // Fills the switches at once, because ownerOptions has just been set.
        updateSwitches();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing it makes updateSwitches do nothing until a new view is created.
        ownerOptions = null;
        super.onDestroyView();
    }

    /** A switch that sets or clears one channel mode on the server (set when checked, or when not). */
    private Switch modeSwitch(View view, int id, final String mode, final String argument, final boolean setWhenChecked) {
        Switch modeSwitch = view.findViewById(id);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Skipped while updateSwitches sets the switches, because setChecked fires this
                // listener as well.
                if (!updating) {
                    // The request is "on" when the new state matches setWhenChecked. For example,
                    // a moderated switch (true) that is checked sends "on", and an unchecked
                    // show-user-list switch (false) also sends "on".
                    mAppController.getEngine().getComunicator().requestSetChannelMode(mode, argument, checked == setWhenChecked ? "on" : "off");
                }
            }
        });
        return modeSwitch;
    }

    @Override
    public void setSelectionTxSpinner(int index) {
        // Stored even without a view, so the next onCreateView selects it.
        txProfile = index;
        if (spinnerTx != null) {
            spinnerTx.setSelection(index);
        }
    }

    @Override
    public void updateSwitches() {
        // Without a view or channel data nothing is touched; a later call, or the next
        // onCreateView, fills the views.
        if (ownerOptions == null || mAppController.getChannelData() == null) {
            return;
        }
        // Raised before any setChecked call and lowered only at the end, so no listener sends a
        // request during the update.
        updating = true;
        // The extra controls appear for the channel's owner (or the call's) and for operators.
        boolean owner = mAppController.isMyChannelOrCall() || mAppController.isIAmOperator();
        ownerOptions.setVisibility(owner ? View.VISIBLE : View.GONE);
        switchModerated.setChecked(mAppController.getChannelData().isModeratedEnabled());
        switchMobile.setChecked(mAppController.getChannelData().isMobileEnabled());
        switchTextOnly.setChecked(mAppController.getChannelData().isTextOnlyEnabled());
        switchAudioOnly.setChecked(mAppController.getChannelData().isAudioOnlyEnabled());
        switchSelfVoice.setChecked(mAppController.getChannelData().isSelfVoiceEnabled());
        switchShowUserList.setChecked(mAppController.getChannelData().isShowUserList());
        txtNotifications.setText(mAppController.getChannelData().isNotificationEnabled()
                ? R.string.options_notifications_on : R.string.options_notifications_off);
        // The profile spinner is visible only while transmitting video, meaning transmission is
        // running and it is not audio-only.
        spinnerTx.setVisibility(mAppController.isTxRunning() && !mAppController.isAudioOnly() ? View.VISIBLE : View.GONE);
        updating = false;
    }

    @Override
    public void onHeadsetPlugged(boolean connectOrDisconnect) {
        // Null until the first view is created; a headset change before then is not shown.
        if (txtAudioRoute != null) {
            txtAudioRoute.setText(connectOrDisconnect ? R.string.options_audio_headset : R.string.options_audio_speaker);
        }
    }
}
