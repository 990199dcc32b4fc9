package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

/**
 * Channel video screen. It receives sensor, cloud-stream player, quiz and poll events and
 * coordinates the chat, conference, options and video fragments.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    /**
     * Implemented by the conference fragment. The activity pushes mic state and the media, request
     * and channel user lists to it.
     */
    public interface ChannelConferenceInterface {
        void onMicMute(boolean muteOn);
        void onMicMuteChange();
        void updateUserView(List<ChannelUser> mediaUserList, List<ChannelUser> mediaRequestList, List<ChannelUser> channelUserList);
        void showMediaId(boolean visible);
    }
    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> channelUserList);
    }
    /**
     * Implemented by the chat fragment. Sent messages are matched by a local id that is paired
     * with the message id on success or error.
     */
    public interface ChannelChatInterface {
        void setChatInputVisibility(boolean visible);
        void closeKeyboard();
        void onSendMessageReceived(long localMessageId, long messageId);
        void onSendMessageError(long localMessageId, long messageId);
        void onMediaDownloadCompleted(ChatMessage msg);
        void onLoadGetMessages(int numOfMessages);
        void removeMessages(List<Long> messageIds);
        void setMessage(NotificationParams notificationParams);
        void clearSelection();
        boolean isSelctionModeActive();
        void stopMediaPlayer();
        void onOpenGraphParsed(String messageId, String graphTitle, String graphDescription, String graphUrl);
        void enableAttachments(boolean enable);
        void setChannelFullScreenChat(boolean active);
        void lockChat();
        void unlockChat();
    }
    public interface ChannelOptionsInterface {
        void setSelectionTxSpinner(int offset);
        void updateSwitches();
        void onHeadsetPlugged(boolean plugged);
    }


    //Define name for activity close
    public static final String CLOSE_ACTION = "close";

    private static final String TAG = "MyVideoActivity";
    private static final int MY_PERMISSIONS_REQUEST_CAPTURE = 101;
    private static final int ACTION_CHOSE_USER = 1;
    /**
     * 30000 ms, so the interval is 30 s.
     */
    private static final int REQUEST_CHANNEL_INFO_INTERVAL_MS = 30000;

    private ChannelViewPager mPager;
    private TabLayout mTabsLayout;
    private ChannelUser currentMediaUser;

    /**
     * Tab positions in the pager, in order: chat, conference and config.
     */
    private final int TAB_CHAT_ID = 0;
    private final int TAB_CONFERENCE_ID = 1;
    private final int TAB_CONFIG_ID = 2;

    private CountDownTimer tribuneTimer = null;
    private int tribuneDuration = 0;
    private TextView txtTribuneTimer;
    private ChannelChatInterface chatFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelAudienceInterface channelBanUserList;
    private ChannelOptionsInterface optionsFragment;
    private VideoFragment videoFragment;

    private OutgoingCallFragment outgoingCallFragment;
    private PrivateMessageFragment privateMessageFragment;

    private String lastUserWithPrivateMessage;

    private CloudStreamController mClsCtrl;
    private ResponseListener mResponseListener;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private String mCurrentChannel;

    // UI elements
    private ImageButton btnConversation;
    private ImageButton btnConversationFullChat;
    private ImageButton btnToggleMic;
    private ImageButton btnToggleFullScreen;
    private TextView txtUserName;
    private TextView txtJoinedUsers;
    private ImageView imgConferenceBadge;
    private ImageView imgChatBadge;
    private ImageView imgJoinedUsers;
    private ImageButton btnShare;
    private ImageButton btnShareFullChat;
    private ImageButton btnFollow;
    private ImageButton btnSwitchCamera;
    private ImageButton btnEditTopic;
    private TextView txtFollowers;
    private TextView mTitleTopicTxt;
    private ImageButton btnExpandChat;
    private ImageButton btnRetractChat;
    private FloatingActionButton btnInvitePeople;
    private FloatingActionButton btnInvitePeople2;
    private FloatingActionButton btnInviteFollowers;
    private ImageButton btnMicMute;
    private ImageButton btnMicUnmute;
    private ImageButton btnRequestCollaboration;

    private ViewGroup clsControlsView;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsPlaylist;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private TextView txtClsRecDuration;

    private ViewGroup clsCounterView;
    private TextView txtClsCounterTitle;
    private TextView txtClsCounter;
    private ImageButton btnClsCounterCancel;

    private SimpleDraweeView imgAvatarFullChat;
    private TextView txtTitleFullChat;
    private TextView txtNamePrivateMessage;
    private View toolbarChatFull;
    private View privateMessageToolbar;

    private ViewGroup topView;

    private ViewGroup bottomView;
    private View toolBarView;
    private View mLikeView;
    private View mFollowView;
    private View mChannelNameView;
    private View mFileTransferView;
    private ProgressBar mFileTransferProgress;
    private LinearLayout rootView;

    private ViewGroup privateMessageView;

    private SimpleDraweeView imgAvatarPrivateMessage;
    private TextView txtSubtitleFullChat;
    private FloatingActionMenu mBtnFloatActionMenu;

    private boolean controllersIsVisible;
    private boolean controllersFullIsVisible;
    private ViewGroup overlay;
    private ViewGroup overlayFull;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;
    private TextView mFileTransferTxt;
    private TextView mFileTransferProgressTxt;
    private boolean isFullScreen;
    private Runnable overlayRunnable;
    private Runnable overlayFullRunnable;
    private Runnable onPauseDelayedRunnable;
    private Handler overlayHandler = new Handler();
    private Handler overlayFullHandler = new Handler();
    private Handler onPauseDelayedHandler = new Handler();
    private Handler requestChannelInfoHandler = new Handler();
    private Runnable requestChannelInfoRunnable;

    private boolean connectionLost = false;
    private boolean mFirstMediaStateChange = true;
    private boolean isSelectedMyCamPreview = false;
    private boolean isActivityPaused = false;
    private boolean isActivityCreated = false;
    private boolean retainChannelData = false;
    private boolean alreadyLeaveChannel = false;

    private int numOfUnreadChat = 0;
    private int numOfUnreadPrivateMessages = 0;
    private int numOfNotVisualizedRequests = 0;
    private int mCurrentMediaId = 0;
    private int mFollowers;

    private boolean mLiked;

    private String mLastProfileViewedNick;
    private int streamCount = 0;

    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mUserList;

    /**
     * Keyed by nick, with the time in ms at which removal was queued. LinkedHashMap keeps
     * insertion order, which the early break in removeUserFromListRunnable relies on. Putting a
     * nick that is already present keeps its original position.
     */
    private final Map<String, Long> mUserListToRemove = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    private String mChannelTopic = "";
    private String mChannelTopicToChange = null;
    private boolean isPrivate = false;

    // Periodically removes users whose delayed-leave time has expired
    private Runnable removeUserFromListRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            // Reschedule before anything else, so the 10 s check keeps running even when the map
            // is empty and returns early. Removing pending callbacks first keeps exactly one chain
            // alive however often run() is posted.
            removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
            removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
            if (mUserListToRemove.isEmpty()) {
                return;
            }
            Set<String> nicks = mUserListToRemove.keySet();
            // Expired nicks are collected here and removed from the map only after the loop,
            // because removing entries while iterating keySet() would throw
            // ConcurrentModificationException.
            List<String> removedNicks = new ArrayList<>();
            // An entry expires once it is older than CHANNEL_DELAYED_LEFT_TIME. Because the check
            // runs every 10 s, a user may stay listed up to about 10 s longer than that delay.
            long currentTimeMillis = System.currentTimeMillis();
            for (String nick : nicks) {
                Long timestamp = mUserListToRemove.get(nick);
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + nick + " - ts: " + timestamp);
                }
                // entries are in insertion order, so the rest are newer
                if (timestamp >= currentTimeMillis - AppSettings.CHANNEL_DELAYED_LEFT_TIME) {
                    break;
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + nick + " -> REMOVE");
                }
                removedNicks.add(nick);
                removeUserFromList(nick, mUserList);
            }
            // The list is re-sorted and the conference view refreshed only when at least one user
            // was actually removed.
            if (!removedNicks.isEmpty()) {
                for (String nick : removedNicks) {
                    if (AppController.DEBUG) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + nick + " -> REMOVE 2");
                    }
                    if (mUserListToRemove.containsKey(nick)) {
                        mUserListToRemove.remove(nick);
                    }
                }
                sortUserList();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }
    };
    private Runnable removeSelfVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            // Own media transmission is switched off only if it is currently enabled, so a late
            // run after tx has already stopped does nothing.
            if (mTxEnabled) {
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, false);
            }
        }
    };
    private boolean mTxEnabled = false;

    // action banner
    private View actionBannerView;
    private ImageButton actionBannerCloseBtn;
    private TextView actionBannerText;
    private boolean actionBannerActive = false;

    private boolean mSubscribeReceived = false;
    private boolean fullScreenChat = false;
    private boolean requestCollaborationClicked;

    /**
     * Drives removeUserFromListRunnable, which re-posts itself every 10 s.
     */
    private Handler removeUserFromListHandler = new Handler();
    private Handler removeSelfVoiceHandler = new Handler();

    private Playlist mPlaylist = null;

    private FileTransferController fileTransferController = null;
    private QuizController quizController = null;
    private boolean isDisplayingQuizView = false;
    private PollController pollController = null;

    private boolean mChannelAlreadySetup;

    @Nullable
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mNotificationBuilder;

    private boolean notificationStarted = false;

    int mFtpMediaId = 0;
    String mFtpChannel = "";
    String mFtpUsername = "";
    String mFtpHeader = "";
    boolean mFtpMcast = false;
    String mFtpMcastIp = "";
    int mFtpMcastPort = 0;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private boolean mTurnOnCameraOnProximity;
    private AlertDialog missingRequirementsDialog = null;
    private AlertDialog openMatchesDialog = null;


    /**
     * Countdown start in seconds before cloud recording begins. recordRunnable restores it to 3
     * after each countdown.
     */
    protected long clsCounterTime = 3;
    protected Handler recordHandler = new Handler();
    private Runnable recordRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            // Shows the value, then decrements it, so the display runs 3, 2, 1, 0 at 1 s steps.
            // Recording starts on the tick that shows 0, about 3 s after the first run.
            txtClsCounter.setText(String.format("%d", clsCounterTime));

            if (clsCounterTime > 0){
                recordHandler.postDelayed(recordRunnable, 1000);
                clsCounterTime--;
            }else{
                // Reset to 3 so the next countdown starts from the beginning.
                clsCounterTime = 3;
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterView.setVisibility(View.GONE);
                clsRecord();
            }
        }
    };

    /**
     * Elapsed recording time in seconds, advanced once per tick of recordTimerRunnable.
     */
    protected long clsRecordTimerSeconds = 0;
    protected Handler recordTimerHandler = new Handler();
    private Runnable recordTimerRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            // Formats elapsed seconds as h:mm:ss. For example, 3725 s gives 1 h, 122 - 120 = 2 min
            // and 3725 - 3720 = 5 s, so "1:02:05".
            txtClsRecDuration.setText(String.format("%d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(clsRecordTimerSeconds),
                    TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsRecordTimerSeconds)),
                    TimeUnit.SECONDS.toSeconds(clsRecordTimerSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds))
            ));
            // The current value is shown before it is incremented, so the first tick displays
            // 0:00:00.
            clsRecordTimerSeconds++;
            // The timer only reschedules while the bot is recording. Leaving that state ends the
            // loop on the next tick without needing removeCallbacks.
            if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)) {
                recordTimerHandler.postDelayed(recordTimerRunnable, 1000);
            }
        }
    };
    private boolean forceLocked = false;

    PermissionListener mFileTransferPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            startFtpSession();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {

        }
    };
    PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initVideoTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
            stopTx();
        }
    };
    PermissionListener mAudioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            initTx();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
            stopTx();
        }
    };
    PermissionListener permissionPhoneStateListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            mAppController.restartSponsorController();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
            mAppController.restartSponsorController();
        }
    };

}
