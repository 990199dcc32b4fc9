package tv.ip.my.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
        IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private boolean isActivityCreated;
    private String mChannelTopic;
    private String mChannelTopicToChange;
    private boolean mTxEnabled;
    private boolean isPrivate;
    private boolean requestCollaborationClicked;

    //Session Variables
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mUserList;

    private VideoFragment videoFragment;
    private ChannelOptionsInterface optionsFragment;
    private ChannelChatInterface chatFragment;
    private ChannelAudienceInterface channelBanUserList;
    private ChannelConferenceInterface conferenceFragment;
    private OutgoingCallFragment outgoingCallFragment;

    //View Variables
    private TabLayout mTabsLayout;
    private ImageButton btnEditTopic;
    private ImageButton btnMicMute;
    private ImageButton btnMicUnmute;
    private ImageButton btnSwitchCamera;

    private ImageButton btnRequestCollaboration;

    private TextView mTitleTopicTxt;
    private ImageButton btnShare;
    private ImageButton btnShareFullChat;
    private TextView txtTitleFullChat;

    private ViewGroup clsControlsView;
    private TextView txtTribuneTimer;

    private CountDownTimer tribuneTimer;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private boolean isDisplayingQuizView;

    PermissionListener mAudioAndVideoPermissionListener;
    PermissionListener mAudioPermissionListener;

    /**
     * Re-derives control visibility, chat permissions and tx state from the current channel data.
     * The fragment-attach hooks call it with modesChanged false and null mode/nick. That skips the
     * mode-specific branches but still runs the user-list branch below.
     */
    private void updateModes(boolean modesChanged, boolean modesSettingsChanged, String mode, String nick) {

        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
            btnShare.setVisibility(View.VISIBLE);
            btnShareFullChat.setVisibility(View.VISIBLE);
        }

        // Audio-only channel data forces the camera off, whatever the user chose.
        if(mAppController.getChannelData().isAudioOnlyEnabled()){
            if (AppController.DEBUG) Log.d("MyVideoActivity", "onChannelMode: audio conference ");
            mAppController.setAudioOnly(true);
            mAppController.setCameraEnabled(false);
        }

        // Visible by default. The only place it is hidden again is the non-moderated,
        // mobile-disabled, non-operator case below.
        btnRequestCollaboration.setVisibility(View.VISIBLE);

        // Chat is locked when its fragment attaches and unlocked here. If this method throws
        // before reaching this line, the chat stays locked.
        if (chatFragment!=null) chatFragment.unlockChat();
        if (!mAppController.isMyChannelOrCall()) {
            if (mAppController.getChannelData().isModeratedEnabled()) {

                if (!mAppController.isIAmOperator() && !mAppController.isTxRunning()) {
                    if (chatFragment!=null) chatFragment.setChatInputVisibility(false);

                } else {
                    if (chatFragment!=null) chatFragment.setChatInputVisibility(true);
                }
            } else {
                if (mAppController.getChannelData().isMobileEnabled() || mAppController.isIAmOperator()) {
                    if (chatFragment!=null) chatFragment.setChatInputVisibility(true);
                } else {
                    if (chatFragment!=null) chatFragment.setChatInputVisibility(false);
                    btnRequestCollaboration.setVisibility(View.GONE);
                }
            }
        }

        if (modesChanged && mode != null && nick != null) {
            // A "v" mode for another nick while my outgoing call view is up closes that view and
            // unlocks orientation.
            if (mode.equalsIgnoreCase("v") && !nick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {

                if (AppController.DEBUG) Log.d("LOGANSWERCALL", "onChannelMode +v");
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    try {
                        if (outgoingCallFragment.isAdded())
                            getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                        // The reference is cleared only if removal did not throw. After a failure
                        // the fragment stays referenced.
                        outgoingCallFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Both "o" and "w" re-sort the lists and push all three to the conference view before the
        // invite button is re-evaluated.
        if (mode != null && (mode.equalsIgnoreCase("o") || mode.equalsIgnoreCase("w"))) {

            sortUserList();

            if(conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            if (modesChanged) {
                setupMyChannel(null, -1, -1);
            }

            if (mAppController.isIAmOperator()) {

                // Operators get the invite button only while tab 1 is selected, and never for
                // multicast.
                if (mTabsLayout.getSelectedTabPosition() == 1) {
                    if (!mAppController.isMulticast()) showInviteButton();
                }

            } else if (!mAppController.isMyChannelOrCall()) {

                hideInviteButton();
            }

        }

        // In a call, the channel controls and topic button keep whatever visibility they already
        // had.
        if (!mAppController.isCall()) {
            if (mAppController.isIAmOperator() || mAppController.isMyChannel()) {
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);

            }else{
                clsControlsView.setVisibility(View.GONE);
                btnEditTopic.setVisibility(View.GONE);
            }
        }

        // Attachments are blocked only in text-only channels, and only for users who are neither
        // operator nor owner.
        if (mAppController.getChannelData().isTextOnlyEnabled() && !mAppController.isIAmOperator()
                && !mAppController.isMyChannelOrCall()) {

            if (chatFragment!=null) chatFragment.enableAttachments(false);

        } else {

            if (chatFragment!=null) chatFragment.enableAttachments(true);
        }

        // A null mode lands here too, so every fragment attach either clears the list or requests
        // it again. When the list is hidden outside a call, it is emptied locally instead of
        // requested.
        if (mode == null || mode.equalsIgnoreCase("U")) {
            if (!mAppController.getChannelData().isShowUserList() && !mAppController.isCall()) {
                mUserList.clear();
                if(conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            } else {
                mAppController.requestUserList();
            }
        }

        if (mode != null && mode.equalsIgnoreCase("H")) {
            mAppController.requestMediaState();
        }

        // In a call, being a voice user with tx not running starts transmission automatically.
        // Nothing is done if tx is already running.
        if (mAppController.isCall()) {
            if (mAppController.getChannelData().isVoiceUser(mAppController.getAppSettings().getUserInfo().getNick())) {
                if (!mAppController.isTxRunning()) {
                    Log.d("CALLLOG", "receive +v mode and not started tx");

                    setActiveButton(btnRequestCollaboration, true);
                    mTxEnabled = true;
                    startTx();
                    mAppController.requestMediaState();
                } else {
                    Log.d("CALLLOG", "receive +v mode and tx already started");
                }
            }
        }

        if(optionsFragment!=null){
            optionsFragment.updateSwitches();
        }

        // This must stay last: for multicast it overrides the share and invite visibility set
        // earlier in this method.
        if(mAppController.isMulticast()){
            btnShare.setVisibility(View.GONE);
            btnShareFullChat.setVisibility(View.GONE);
            hideInviteButton();
        }
    }

    @Override
    public void onChannelOptionsFragmentAttach(ChannelOptionsInterface optionsFragment) {
        // Each attach hook stores the fragment and then re-runs updateModes. Exceptions are only
        // logged so they do not propagate out of the attach callback.
        this.optionsFragment = optionsFragment;
        try{
            updateModes(false, false, null, null);
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    @Override
    public void onChannelChatFragmentAttach(ChannelChatInterface chatFragment) {
        this.chatFragment = chatFragment;
        // Locked before updateModes runs, which unlocks it at its chat step.
        if(this.chatFragment!=null) this.chatFragment.lockChat();
        try{
            updateModes(false, false, null, null);
        }catch (Exception e){
            Logger.logException(e);
        }

    }

    @Override
    public void onChannelBanUserListFragmentAttach(ChannelAudienceInterface channelBanUserList) {
        this.channelBanUserList = channelBanUserList;
    }

    @Override
    public void onChannelBanUserListFragmentDetach() {
        this.channelBanUserList = null;
    }

    @Override
    public void onChannelAConferenceFragmentAttach(ChannelConferenceInterface conferenceFragment) {
        this.conferenceFragment = conferenceFragment;
        try{
            updateModes(false, false, null, null);
        }catch (Exception e){
            Logger.logException(e);
        }

    }



    @Override
    public void editTopic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_topic));

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputTopic = new EditText(this);
        inputTopic.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams lpInputTopic = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are given in dp and converted to px; at density 2.0 that is 48px horizontally
        // and 12px vertically. The title's -6dp bottom margin pulls the input up toward its label.
        float density = getResources().getDisplayMetrics().density;
        int horizontalMargin = (int)(24.0f * density);
        int verticalMargin = (int)(6.0f * density);
        lpInputTopic.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        inputTopic.setLayoutParams(lpInputTopic);

        inputTopic.setText(mChannelTopic);


        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lpTitle.setMargins(horizontalMargin, (int) (16.0f * density), horizontalMargin, (int) (-6.0f * density));

        TextView titleTopic = new TextView(this);

        titleTopic.setText(String.format("%s :", getString(R.string.topic)));
        layout.addView(titleTopic, lpTitle);

        layout.addView(inputTopic, lpInputTopic);

        final TextView description = new TextView(this);

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The text is sent as typed, including an empty string.
                String topic = inputTopic.getText().toString();

                mAppController.setChannelTopic(topic);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        // Every delegateList item is cast to ChannelActivityInterface. Any other type would throw
        // ClassCastException.
        if (delegateList != null && !delegateList.isEmpty()) {
            for (Object item : delegateList) {
                ChannelActivityInterface delegate = (ChannelActivityInterface) item;
                if (delegate != null) delegate.changeCameraProfile(profile);
            }
        }
    }

    /**
     * A confirmation is skipped when the user asked to collaborate, in a call, on my own channel,
     * or on TV. Declining reports tx off for my nick. When voice RX is enabled, its notice is
     * appended to the first dialog, or shown alone with only a confirm button. Neither dialog can
     * be dismissed by back or an outside tap.
     */
    private void startTx() {

        boolean hasRxAudio = mAppController.getChannelData().isVoiceRxEnabled();
        if (!requestCollaborationClicked
                && !mAppController.isCall() && !mAppController.isMyChannel()
                && !mAppController.getAppSettings().isTv()) {
            // Any open dialog is closed before mAlertDialog is replaced.
            dismissDialogs();
            String message = getString(R.string.receive_colaboration_dialog_message);
            if (hasRxAudio) message = message.concat("\n\n").concat(getString(R.string.voice_rx_dialog_message));
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.receive_colaboration_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.receive_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            startTxOk();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, !mAppController.hasMediaVoiceUser());
                        }
                    })
                    .setCancelable(false)
                    .create();
            // Showing a dialog on a finishing activity can throw, so it is skipped.
            if (!isFinishing()) mAlertDialog.show();
        } else {
            if (hasRxAudio) {
                dismissDialogs();
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.voice_rx_dialog_title)
                        .setMessage(R.string.voice_rx_dialog_message)
                        .setPositiveButton(R.string.voice_rx_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startTxOk();
                            }
                        })
                        .setCancelable(false)
                        .create();
                if (!isFinishing()) mAlertDialog.show();
            } else {
                startTxOk();
            }
        }
    }

    /**
     * Transmission itself starts from the permission listeners. Audio-only asks only for
     * RECORD_AUDIO.
     */
    private void startTxOk() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "startTx()");
        if (!mAppController.isAudioOnly()) {
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        } else {
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void stopTx() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "stopTx()");
        // Camera delegates and the switch-camera button are only touched when video was in use.
        if (!mAppController.isAudioOnly()) {
            if (delegateList != null && !delegateList.isEmpty()) {
                for (Object item : delegateList) {
                    ChannelActivityInterface delegate = (ChannelActivityInterface) item;
                    if (delegate != null) delegate.stopTx();
                }
            }
            btnSwitchCamera.setVisibility(View.GONE);
        }
        btnMicMute.setVisibility(View.GONE);
        btnMicUnmute.setVisibility(View.GONE);
        mAppController.stopTx();
        if (AppController.DEBUG) Log.d("AUDIOLOG", "stopTx");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(optionsFragment!=null) optionsFragment.updateSwitches();
            }
        });

        txtTribuneTimer.setVisibility(View.GONE);
        // The timer may never have been created.
        if (tribuneTimer != null) tribuneTimer.cancel();
    }

    private void setupActivity() {

        Logger.log("CALLBUG", "setupActivity");
        // Runs once. The flag is set only at the very end, so an exception partway through leaves
        // setup repeatable.
        if (isActivityCreated) return;

        //Get the channel to enter from extras
        String channelName = "";
        Bundle extras = getIntent().getExtras();
        SharedPreferences settings = getSharedPreferences("MyIPTVPrefsFile", 0);
        String lastPwd = settings.getString("last_password", null);
        Logger.log("CALLLOG", "MyVideoActivity.setupActivity: lastPwd " + (lastPwd != null ? "set" : "null"));
        if (extras != null) {
            // This may be null if the extra is absent; the checks further down guard against that.
            channelName = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channelName);

            String channelTopic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (channelTopic != null) {
                mChannelTopic = channelTopic;
                mChannelTopicToChange = channelTopic;
            }
            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);


            // A stored string "null" counts as no password. A stored password takes precedence
            // over the controller's. If none is stored, the controller's is saved for next time
            // and then used.
            if (lastPwd != null && !lastPwd.equalsIgnoreCase("null")) {
                mAppController.requestEnterChannel(channelName, lastPwd);
                mAppController.setChannelPwd(lastPwd);
            } else {
                if (mAppController.getChannelPwd() != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("last_password", mAppController.getChannelPwd());
                    editor.apply();
                    Logger.log("CALLLOG", "save last_password");
                    mAppController.requestEnterChannel(channelName, mAppController.getChannelPwd());
                }else {
                    mAppController.requestEnterChannel(channelName);
                }
            }

        } else {
            if (AppController.DEBUG)
                Log.d("CHANNELBUGLOG", "MyVideoActivity: setupActivity extras == null -> finish");
            mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
            // finish() does not return from this method. The setup below still runs with
            // channelName empty.
            finish();
        }

        // Orientation is released to the sensor after 3000 ms, unless the quiz view is showing by
        // then. When the call view is requested, the outgoing call fragment is added instead.
        // Orientation is then released only when a "v" mode closes that view.
        if (channelName == null || extras == null || !extras.getBoolean("EXTRA_CHANNEL_SHOW_CALL_VIEW")) {
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isDisplayingQuizView) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            };
            Handler mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 3000);

        } else {
            outgoingCallFragment = OutgoingCallFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.root, outgoingCallFragment).commit();
        }


        setupNotifications();

        // Channels whose name ends with the call suffix open on tab 1.
        if(channelName != null && channelName.endsWith(mAppController.getAppSettings().getUserCallChannelSuffix())){
            TabLayout.Tab localTab = mTabsLayout.getTabAt(1);
            if (localTab != null) {
                localTab.select();
            }

        }
        //Setup controls
        String titleText = mChannelTopic;
        mTitleTopicTxt.setText(titleText);
        txtTitleFullChat.setText(titleText);

        setupButtons();



        // An existing fragment is reused. The once-only guard above keeps it from being added
        // twice.
        if (videoFragment == null) videoFragment = VideoFragment.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.video_content_frame, videoFragment)
                .commit();

        // The proximity sensor and screen-off wake lock are used only in a call without a headset.
        // The wake lock requires API 21 or later.
        if (!mAppController.isHeadesetConnected() && mAppController.isCall()) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivity:SCREEN_LOCK");
                wakeLock.acquire();
            }
        }

        verifyPendingMatches();
        isActivityCreated = true;
    }

    /**
     * Implemented by the objects in delegateList. Camera, tx and media-view events are forwarded
     * to each of them.
     */
    public interface ChannelActivityInterface {
        void onVideoData(VideoBucket bucket);

        void setDelegate(VideoFragment.MediaViewInterface delegate, Long id);

        void removeDelegate(Long id);

        void pauseVideoTx();

        void resumeVideoTx();

        void showRemoteView();

        void hideRemoteView();

        void stopTx();

        void flipCamera();

        boolean changeFlashState(boolean turnFlashOn);

        void recreateView(Long id, String nick);

        void onMediaStateChange(List<ChannelUser> users);

        void onTextureViewTouch(Long id, MotionEvent event);

        void onTxStateChange(boolean start, boolean audioOnly);

        void hideChannelAvatar();

        void showChannelAvatar();

        void changeCameraProfile(MyHeartTransmissor.Profile profile);

        void startTx();
    }

    /**
     * Implemented by the chat fragment. updateModes uses it to lock or unlock the chat, show or
     * hide input, and toggle attachments.
     */
    public interface ChannelChatInterface {
        void clearSelection();

        void onLoadGetMessages(int count);

        void unlockChat();

        void lockChat();

        void setMessage(NotificationParams params);

        void onSendMessageReceived(long localId, long messageId);

        void onSendMessageError(long localId, long messageId);

        boolean isSelctionModeActive();

        void closeKeyboard();

        void removeMessages(List<Long> messages);

        void onOpenGraphParsed(String fullLink, String title, String descrption, String imageUrl);

        void onMediaDownloadCompleted(ChatMessage chatMessage);

        void enableAttachments(boolean enabled);

        void stopMediaPlayer();

        void setChannelFullScreenChat(boolean isActive);

        void setChatInputVisibility(boolean b);
    }

    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> userList);
    }

    /**
     * Implemented by the options fragment. updateSwitches is re-run after mode changes and after
     * tx stops.
     */
    public interface ChannelOptionsInterface {
        void onHeadsetPlugged(boolean connectOrDisconnect);

        void updateSwitches();

        void setSelectionTxSpinner(int index);
    }

    /**
     * Implemented by the conference fragment. It receives the media, request and user lists
     * together.
     */
    public interface ChannelConferenceInterface {
        void updateUserView(final List<ChannelUser> mediaUserList, final List<ChannelUser> mediaRequestList, final List<ChannelUser> userList);

        void showMediaId(boolean show);

        void onMicMute(boolean isMute);

        void onMicMuteChange();
    }

}
