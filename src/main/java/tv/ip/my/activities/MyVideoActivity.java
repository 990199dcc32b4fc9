package tv.ip.my.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.AVSettingsFragment;
import tv.ip.my.fragments.ChangeBannerFragment;
import tv.ip.my.fragments.ChangeWelcomeMessageFragment;
import tv.ip.my.fragments.ChannelBanUserListFragment;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelEventFragment;
import tv.ip.my.fragments.ChannelEventSetupFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.fragments.SelectChannelActivityPeriodFragment;
import tv.ip.my.fragments.TimePickerFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollBaseFragment;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizBaseFragment;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;

/**
 * Implements the sensor listener for the proximity sensor used during calls, the cls player
 * listener so that player state changes redraw the controls, and the quiz, poll and phone-state
 * callbacks, so one instance is the point that fragments and controllers report back to.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    /**
     * Contract for the video-side delegates kept in the inherited delegateList: the activity does
     * not drive camera or decoders itself, it loops over every non-null delegate and forwards
     * video buckets, media-state lists, transmission start and stop, camera flips and profile
     * changes.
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
     * Calls the activity makes into the chat tab once it has attached through
     * onChannelChatFragmentAttach; each use in this class is guarded by a null check, because the
     * reference stays null until the pager has created that fragment.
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

    /**
     * Implemented by the ban-list fragment; the reference is set on attach and cleared on detach,
     * and showProfile reads that null state to decide whether to pop the back stack before adding
     * a profile.
     */
    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> userList);
    }

    /**
     * Implemented by the options tab; updateSwitches is called after changes in channel modes,
     * transmission state, channel info or profile, so that the switches reread the controller
     * state.
     */
    public interface ChannelOptionsInterface {
        void onHeadsetPlugged(boolean connectOrDisconnect);

        void updateSwitches();

        void setSelectionTxSpinner(int index);
    }

    /**
     * Implemented by the conference tab, which draws the media users, the media requests and the
     * full user list; updateUserView receives the activity's own synchronized lists, so edits made
     * here after the call are in the same list objects the fragment holds.
     */
    public interface ChannelConferenceInterface {
        void updateUserView(final List<ChannelUser> mediaUserList, final List<ChannelUser> mediaRequestList, final List<ChannelUser> userList);

        void showMediaId(boolean show);

        void onMicMute(boolean isMute);

        void onMicMuteChange();
    }


    public interface CameraInterface {
        void flipCamera();
    }


    //Define name for activity close
    public static final String CLOSE_ACTION = "close";

    private static final String TAG = "MyVideoActivity";
    private static final int MY_PERMISSIONS_REQUEST_CAPTURE = 101;
    /**
     * Request code given to startActivityForResult by showUserListToResult and matched in
     * onActivityResult to read the users chosen for an invitation.
     */
    private static final int ACTION_CHOSE_USER = 1;
    /**
     * Delay before the first periodic channel-info request that onEnterChannel schedules; after
     * that first run, requestChannelInfoRunnable reschedules itself with its own 10000 ms
     * interval.
     */
    private static final int REQUEST_CHANNEL_INFO_INTERVAL_MS = 30000;

    private ChannelViewPager mPager;
    private TabLayout mTabsLayout;
    private ChannelUser currentMediaUser;

    /**
     * Tab positions; they must match the order in which MyIPTVPagerAdapter.getItem creates the
     * chat, conference and options fragments and the order of the icons in setupTabs, or badges
     * and tab logic would point at the wrong page.
     */
    private final int TAB_CHAT_ID = 0;
    private final int TAB_CONFERENCE_ID = 1;
    private final int TAB_CONFIG_ID = 2;

    /**
     * Countdown shown in txtTribuneTimer while a tribune runs; each onTribunePlay replaces it, and
     * stopTx cancels it and hides the label.
     */
    private CountDownTimer tribuneTimer = null;
    /**
     * Only chooses the label format in updateTribuneTimerInfo: below 3600 seconds the hour field
     * is left out, from 3600 seconds up it is shown.
     */
    private int tribuneDuration = 0;    // Tribune duration in seconds
    private TextView txtTribuneTimer;
    /**
     * The four tab references below are set by the attach callbacks of the tab fragments and are
     * checked for null before each use, since controller events can arrive before the pager has
     * created those fragments.
     */
    private ChannelChatInterface chatFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelAudienceInterface channelBanUserList;
    private ChannelOptionsInterface optionsFragment;
    /**
     * Created once in setupActivity and added to the video frame; setMediaIdRx and showBottomView
     * read the selected media from it.
     */
    private VideoFragment videoFragment;

    /**
     * Non-null only while the outgoing-call screen is shown; it is removed when another user joins
     * my call, gets +v, or the user list grows past one, and a back press while it is set hangs up
     * and closes the activity.
     */
    private OutgoingCallFragment outgoingCallFragment;
    /**
     * Embedded private chat opened by showPrivateMessage for a user who is in this channel; while
     * it is set, back press first clears its selection or closes it, and open-graph results go to
     * it before the channel chat.
     */
    private PrivateMessageFragment privateMessageFragment;

    /**
     * Nick of the user in the embedded private chat; private notifications from this nick go
     * straight into privateMessageFragment instead of flagging the user in the list.
     */
    private String lastUserWithPrivateMessage;

    /**
     * Cloud-stream controller taken from the app controller in onCreate; its current state is what
     * setupClsControls reads to decide which cls buttons are visible, and the cls actions change
     * it.
     */
    private CloudStreamController mClsCtrl;
    /**
     * Single listener for service replies (follow, unfollow, channel profile, channel setup); it
     * is also handed to invite and follow calls, and other reply types simply fall through without
     * effect.
     */
    private ResponseListener mResponseListener;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Channel this activity entered, copied from the controller at the end of setupMyChannel;
     * onResume and onNewIntent compare it with the controller's channel to detect a switch to a
     * different channel.
     */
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

    /**
     * Whether the top overlay is shown; it changes only at the end of a fade, so toggleOverlay
     * sees the settled state rather than a fade in progress.
     */
    private boolean controllersIsVisible;
    /**
     * Same as controllersIsVisible for the full overlay; the TV hover listener uses it to avoid
     * restarting a fade that is already shown.
     */
    private boolean controllersFullIsVisible;
    private ViewGroup overlay;
    private ViewGroup overlayFull;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;
    private TextView mFileTransferTxt;
    private TextView mFileTransferProgressTxt;
    /**
     * True while the chat area is collapsed to zero weight; hideBottomView sets it and
     * showBottomView clears it, and each returns early when the view is already in its target
     * state unless hiding is forced.
     */
    private boolean isFullScreen;
    private Runnable overlayRunnable;
    private Runnable overlayFullRunnable;
    /**
     * Stops video reception 15 seconds after onPause unless onResume cancels it first, so a short
     * trip to another screen keeps the stream running.
     */
    private Runnable onPauseDelayedRunnable;
    /**
     * Each delayed task has its own Handler, so removeCallbacks for one task never cancels
     * another; onDestroy removes the ones still pending.
     */
    private Handler overlayHandler = new Handler();
    private Handler overlayFullHandler = new Handler();
    private Handler onPauseDelayedHandler = new Handler();
    private Handler requestChannelInfoHandler = new Handler();
    private Runnable requestChannelInfoRunnable;

    /**
     * Set by onOffline and cleared by a successful onEnterChannel; while it is true,
     * setupClsControls locks the cls buttons instead of unlocking them.
     */
    private boolean connectionLost = false;
    private boolean mFirstMediaStateChange = true;
    /**
     * True when the selected media is the local camera preview, which updateMediaUsersView detects
     * by media id -1.
     */
    private boolean isSelectedMyCamPreview = false;
    private boolean isActivityPaused = false;
    /**
     * Guards setupActivity so entering the channel, adding the video fragment, registering the
     * proximity sensor and reading pending poll matches run only on the first onResume.
     */
    private boolean isActivityCreated = false;
    /**
     * When true, onDestroy keeps the channel data and broadcasts REQUEST_ENTER_CHANNEL with the
     * controller's current channel instead of resetting; set on a channel switch and on
     * onNeedClose.
     */
    private boolean retainChannelData = false;
    //set once the channel has already been left
    private boolean alreadyLeaveChannel = false;

    /**
     * Badge counters: increments are capped at 99, the request count never drops below 0, and
     * refreshBadges zeroes a counter when its badge is hidden.
     */
    private int numOfUnreadChat = 0;
    private int numOfUnreadPrivateMessages = 0;
    private int numOfNotVisualizedRequests = 0;
    /**
     * Media id currently selected in the video area; -1 marks the local camera preview.
     */
    private int mCurrentMediaId = 0;
    /**
     * Follower count parsed from CHLIKES notices; a parse failure leaves the previous value on
     * screen.
     */
    private int mFollowers;

    private boolean mLiked;

    /**
     * Nick of the last profile opened by showProfile; onProfileClose reloads this user from the
     * database to refresh names, avatars and the follow tint.
     */
    private String mLastProfileViewedNick;
    /**
     * Number of media users left after the media-voice filter in onMediaStateChange.
     */
    private int streamCount = 0;

    /**
     * All three lists are wrapped with Collections.synchronizedList in onCreate, so single calls
     * such as add, clear and remove coming from different callbacks are serialized; sorting is
     * done in place on the same objects.
     */
    private List<ChannelUser> mMediaUserList; // List of users playing media
    private List<ChannelUser> mMediaRequestList;    // List of users with media request
    private List<ChannelUser> mUserList;  // List of channel users

    /**
     * Nicks of users who left normally, mapped to the time they left; insertion order lets the
     * sweep stop at the first entry that is still recent. A rejoin before the delay expires
     * deletes the entry, so that user never disappears from the list.
     */
    private final Map<String, Long> mUserListToRemove = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /**
     * Topic shown in the title bars, the ongoing notification, share text and invite texts; set
     * from intent extras and from onChannelTopic.
     */
    private String mChannelTopic = "";
    /**
     * Topic from the launching intent that setupMyChannel pushes to the server, only when the user
     * owns the channel or call.
     */
    private String mChannelTopicToChange = null;
    /**
     * Visibility flag from the intent extras, passed to setChannelVisibility during the first
     * setup of my own channel or call.
     */
    private boolean isPrivate = false;

    // Periodically removes users whose delayed-leave time has expired
    private Runnable removeUserFromListRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.DEBUG) {
                Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable");
            }
            // Reschedules itself before anything else, so the 10-second sweep keeps running even
            // when the map is empty and the method returns early; onDestroy removes it.
            removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
            removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000);
            if (mUserListToRemove.isEmpty()) {
                return;
            }
            // Keys due for removal are collected in a separate list and deleted from the map only
            // after the loop, so the key set is not modified while it is being iterated.
            Set<String> nicks = mUserListToRemove.keySet();
            List<String> removedNicks = new ArrayList<>();
            // With CHANNEL_DELAYED_LEFT_TIME equal to D ms, an entry stamped more than D ms before
            // now is removed from the user list; the first entry within the last D ms ends the
            // pass.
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
                // Only the full user list loses the user here; onUserLeave already took the user
                // out of the media and request lists at the moment of leaving.
                removeUserFromList(nick, mUserList);
            }
            if (!removedNicks.isEmpty()) {
                for (String nick : removedNicks) {
                    if (AppController.DEBUG) {
                        Log.d("LOGDELAYEDREMOVE", "removeUserFromListRunnable: " + nick + " -> REMOVE 2");
                    }
                    if (mUserListToRemove.containsKey(nick)) {
                        mUserListToRemove.remove(nick);
                    }
                }
                // Sorting and the conference refresh run once per sweep, and only when at least
                // one user was removed.
                sortUserList();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }
    };
    /**
     * Ends a self-voice transmission when the timer set in requestMediaTx fires, but only if
     * transmission is still enabled by then, so a user who already stopped is not sent a second
     * stop.
     */
    private Runnable removeSelfVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTxEnabled) {
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), false, false);
            }
        }
    };
    /**
     * Mirrors the last transmission state from onTxStateChange or updateModes; the collaboration
     * button reads it to decide between stopping and starting transmission.
     */
    private boolean mTxEnabled = false;

    // action banner
    private View actionBannerView;
    private ImageButton actionBannerCloseBtn;
    private TextView actionBannerText;
    /**
     * True while a channel banner is up; onReceiveBanner ignores new banners until the user closes
     * the current one, and tab, toolbar and chat-expand changes hide or re-show the banner view
     * only while this is set.
     */
    private boolean actionBannerActive = false;

    /**
     * Set once the channel profile reply has been handled; the quiz and event-alarm auto-follow
     * wait for it, so they read a notification setting that came from the server.
     */
    private boolean mSubscribeReceived = false;
    /**
     * True while the chat is expanded over the video; configuration changes leave the layout alone
     * while it is set, showToolbar keeps paging off, and back press retracts it.
     */
    private boolean fullScreenChat = false;
    // Set when the user asked to collaborate
    private boolean requestCollaborationClicked;

    /**
     * Drives the delayed-leave sweep; first posted at the end of onCreate.
     */
    private Handler removeUserFromListHandler = new Handler();
    /**
     * Holds the self-voice stop timer; requestMediaTx removes any earlier one before posting a new
     * one.
     */
    private Handler removeSelfVoiceHandler = new Handler();

    /**
     * Playlist returned by loadClsMediaPlaylist; when it has been loaded and holds no items,
     * setupClsControls keeps the play button hidden.
     */
    private Playlist mPlaylist = null;

    /**
     * Created when storage permission is granted for a transfer session and cleared when the
     * session stops, finishes or the activity is destroyed.
     */
    private FileTransferController fileTransferController = null;
    /**
     * Created on the first QUIZ command and finished either by finishQuiz or in onDestroy; back
     * press is swallowed while its view is open.
     */
    private QuizController quizController = null;
    /**
     * True while a quiz, poll or match dialog is shown; the delayed orientation release in
     * setupActivity does not unlock rotation while it is set.
     */
    private boolean isDisplayingQuizView = false;
    /**
     * Created on the first POLL command and finished by finishPoll or in onDestroy.
     */
    private PollController pollController = null;

    /**
     * Guards the one-time part of setupMyChannel; cleared on every sign-in, so a reconnect repeats
     * the channel setup.
     */
    private boolean mChannelAlreadySetup;

    /**
     * Fetched lazily by setupNotifications or hideNotification and null until one of them runs.
     */
    @Nullable
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Makes setupMyChannel post the ongoing notification only once; later updates come from
     * onChannelTopic and setupClsControls.
     */
    private boolean notificationStarted = false;

    /**
     * File-transfer session parameters stored by onFtpSessionStart so startFtpSession can use them
     * after the asynchronous permission grant; onFtpSessionStop sets them back to 0, empty and
     * false.
     */
    int mFtpMediaId = 0;
    String mFtpChannel = "";
    String mFtpUsername = "";
    String mFtpHeader = "";
    boolean mFtpMcast = false;
    String mFtpMcastIp = "";
    int mFtpMcastPort = 0;

    /**
     * Used to create the proximity wake lock for calls without a headset.
     */
    PowerManager powerManager;
    /**
     * Proximity wake lock held during calls without a headset on Lollipop and later, so the screen
     * turns off while something is near the sensor; released on headset plug and in onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    // Set when the camera was paused because something came near the proximity sensor
    private boolean mTurnOnCameraOnProximity;
    /**
     * Kept so a newer requirements dialog dismisses the older one first, and so a new location fix
     * can dismiss it.
     */
    private AlertDialog missingRequirementsDialog = null;
    /**
     * Kept so a new match dialog dismisses the previous one before showing.
     */
    private AlertDialog openMatchesDialog = null;


    /**
     * Seconds left in the countdown before recording; it starts at 3 and is put back to 3 when the
     * countdown finishes or is cancelled.
     */
    protected long clsCounterTime = 3;
    protected Handler recordHandler = new Handler();
    /**
     * Runs once per second: starting from 3 it shows 3, 2, 1 and 0, and the run that shows 0
     * resets the counter, hides the countdown and starts recording, so recording begins about
     * three seconds after the click.
     */
    private Runnable recordRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            txtClsCounter.setText(String.format("%d", clsCounterTime));

            if (clsCounterTime > 0){
                recordHandler.postDelayed(recordRunnable, 1000);
                clsCounterTime--;
            }else{
                clsCounterTime = 3;
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterView.setVisibility(View.GONE);
                clsRecord();
            }
        }
    };

    /**
     * Elapsed seconds of the current recording; reset on start, stop and cancel, and passed as the
     * length in setRecordFileInfo.
     */
    protected long clsRecordTimerSeconds = 0;
    protected Handler recordTimerHandler = new Handler();
    /**
     * Shows the elapsed time as h:mm:ss and then adds one second; 3725 seconds gives 1 hour, 62
     * minus 60 = 2 minutes and 3725 minus 3720 = 5 seconds, shown as 1:02:05. It reposts only
     * while the bot state is still recording, so pausing or stopping ends the loop.
     */
    private Runnable recordTimerRunnable = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            txtClsRecDuration.setText(String.format("%d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(clsRecordTimerSeconds),
                    TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsRecordTimerSeconds)),
                    TimeUnit.SECONDS.toSeconds(clsRecordTimerSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsRecordTimerSeconds))
            ));
            clsRecordTimerSeconds++;
            if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING)) {
                recordTimerHandler.postDelayed(recordTimerRunnable, 1000);
            }
        }
    };
    /**
     * Set when the cls controls were locked with byCallback true; plain unlock calls are then
     * ignored until unlockClsControls(true) clears it.
     */
    private boolean forceLocked = false;

    /**
     * Starts reception once storage permission is granted; on denial nothing starts and the stored
     * session fields stay until onFtpSessionStop.
     */
    PermissionListener mFileTransferPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            startFtpSession();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {

        }
    };
    /**
     * With camera and microphone granted, video and audio transmission start; a denial stops
     * transmission so the state does not stay half started.
     */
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
    /**
     * Audio-only path of startTxOk: the microphone grant starts transmission without the camera
     * delegates, and a denial stops it.
     */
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
    /**
     * The sponsor controller is restarted whether phone-state permission is granted or denied.
     */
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

    /**
     * Only builds views, listeners and timers; entering the channel waits for setupActivity on the
     * first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "onCreate: " + (savedInstanceState != null ? savedInstanceState.toString() : ""));

        // Set before super.onCreate; passing null to super discards any saved instance state, so
        // the pager fragments are created fresh instead of being restored.
        mKeepAppEventsOnBackground = true;
        super.onCreate(null);
        mClsCtrl = mAppController.getCloudStreamController();

        setContentView(R.layout.activity_video);

        // Keeps the screen on and lets the window turn the screen on and show over the lock
        // screen, which the call flow needs when the activity is opened from a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }

        // The proximity sensor is only looked up here; it is registered later, and only for calls
        // without a headset.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mPager = findViewById( R.id.pager);
        // A limit of 3 with three pages keeps every tab fragment alive, so all three attach
        // callbacks fire early and their references stay valid while swiping.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new MyIPTVPagerAdapter(this, getSupportFragmentManager()));
        mTabsLayout = findViewById( R.id.tabs );
        mTabsLayout.setupWithViewPager(mPager);

        btnInvitePeople = findViewById( R.id.btn_invite_people );
        mBtnFloatActionMenu = findViewById( R.id.btn_floating_action_menu );
        btnInvitePeople2 = findViewById( R.id.btn_invite_people2 );
        btnInviteFollowers = findViewById( R.id.btn_invite_followers );

        // Needs the tabs that setupWithViewPager has just created, and the invite buttons found
        // above, which it hides.
        setupTabs();

        topView = findViewById( R.id.video_root_frame );
        bottomView = findViewById( R.id.chat_root_frame );
        overlay = findViewById(R.id.overlay);
        overlayFull = findViewById( R.id.overlay_full );
        rootView = findViewById( R.id.root_view );
        privateMessageView = findViewById( R.id.private_message_root );
        privateMessageToolbar = findViewById( R.id.private_message_toolbar );
        privateMessageView.setVisibility(View.GONE);

        mConnectionInfo = findViewById( R.id.connecting_info );
        mTxtConnectionInfo = findViewById( R.id.connecting_info_txt );
        mTitleTopicTxt = findViewById( R.id.channel_name );
        mChannelNameView = findViewById( R.id.channel_name_view );
        mFileTransferView = findViewById( R.id.file_transfer_view );
        mFileTransferTxt = findViewById( R.id.file_transfer_txt );
        mFileTransferProgressTxt = findViewById( R.id.file_transfer_progress_txt );
        mFileTransferProgress = findViewById( R.id.file_transfer_progress );
        btnEditTopic = findViewById( R.id.btn_edit_topic );
        btnExpandChat = findViewById( R.id.btn_expand_chat );
        btnRetractChat = findViewById( R.id.btn_retract_chat );
        toolBarView = findViewById( R.id.tool_bar );
        toolbarChatFull = findViewById( R.id.toolbar_chat_full );
        imgAvatarFullChat = findViewById( R.id.img_avatar_full_chat );
        txtTitleFullChat = findViewById( R.id.txt_title_full_chat );
        txtSubtitleFullChat = findViewById( R.id.txt_subtitle_full_chat );
        btnShareFullChat = findViewById( R.id.btn_share_2 );

        txtUserName = findViewById( R.id.user_name );

        txtUserName.setText("");
        mLikeView = findViewById(R.id.like_view);
        mFollowView = findViewById(R.id.follow_view);
        mLikeView.setVisibility(View.GONE);
        mFollowView.setVisibility(View.GONE);

        txtFollowers = findViewById(R.id.txt_followers);
        txtJoinedUsers = findViewById(R.id.txt_joined_users);
        imgJoinedUsers = findViewById(R.id.img_joined_users);
        txtNamePrivateMessage = findViewById(R.id.txt_name_private_message);
        imgAvatarPrivateMessage = findViewById(R.id.img_avatar_private_message);
        ImageButton closeBtn = findViewById(R.id.btn_back);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });
        // isFullScreen is still false at this point, so this call returns at once and the layout
        // from XML stands until an orientation branch below adjusts it.
        showBottomView(false);
        // While the menu is open it becomes clickable so a tap on its backdrop closes it; once
        // closed it stops catching taps.
        mBtnFloatActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean b) {
                if (b) {
                    mBtnFloatActionMenu.setClickable(true);
                    mBtnFloatActionMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBtnFloatActionMenu.close(true);
                        }
                    });
                } else
                    mBtnFloatActionMenu.setClickable(false);
            }
        });
        btnToggleFullScreen = findViewById(R.id.btn_close_bottom_view);
        btnInvitePeople.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showUserListToResult();
            }
        });
        // Both invite entries end in showUserListToResult; the one inside the floating menu closes
        // the menu first and opens the list 300 ms later.
        btnInvitePeople2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnFloatActionMenu.close(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUserListToResult();
                    }
                }, 300);                }
        });
        btnInviteFollowers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inviteFollowers();
                mBtnFloatActionMenu.close(false);
            }
        });

        ImageButton btnClosePrivateMessage = findViewById( R.id.btn_close_private_message );
        btnClosePrivateMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closePrivateMessage();
            }
        });

        btnFollow = findViewById( R.id.btn_follow );
        btnConversation = findViewById( R.id.btn_conversation );
        btnConversationFullChat = findViewById( R.id.btn_conversation_2);
        btnSwitchCamera = findViewById( R.id.btn_switch_camera);
        btnToggleMic = findViewById( R.id.btn_toggle_mic );
        btnRequestCollaboration = findViewById( R.id.btn_ask_collaboration );
        btnShare = findViewById( R.id.btn_share );
        btnMicMute = findViewById( R.id.btn_mute );
        btnMicUnmute = findViewById( R.id.btn_unmute );

        // Wrapped with Collections.synchronizedList so single calls such as add, clear and remove
        // from different callbacks are serialized.
        mUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaRequestList = Collections.synchronizedList(new ArrayList<ChannelUser>());

        // Fires after the delay given to showOverlay and fades the top overlay out.
        overlayRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideOverlay();
                overlayHandler.removeCallbacks(overlayRunnable);
            }
        };

        // Fires after a positive delay given to showOverlayFull and fades the full overlay out.
        overlayFullRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideOverlayFull();
                overlayFullHandler.removeCallbacks(overlayFullRunnable);
            }
        };

        onPauseDelayedRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mAppController.setVideoRx(false);
                onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
            }
        };

        // Requests channel info now and then again every 10 seconds
        requestChannelInfoRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the request while no channel is set but still reschedules, so the loop
                // keeps going until onDestroy removes it.
                if (mAppController.getChannel() != null)
                    mAppController.requestChannelInfo(mAppController.getChannel());
                requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 10000L);
            }
        };
        actionBannerCloseBtn =  findViewById(R.id.btn_banner_close);
        actionBannerText =  findViewById(R.id.banner_txt);
        actionBannerView =  findViewById(R.id.banner_view);

        clsControlsView = findViewById(R.id.cls_controls);
        clsCounterView = findViewById(R.id.cls_counter_view);

        btnClsRecord = findViewById(R.id.btn_cls_record);
        btnClsRecordPause = findViewById(R.id.btn_cls_record_pause);
        btnClsRecordStop = findViewById(R.id.btn_cls_record_stop);
        btnClsPlay = findViewById(R.id.btn_cls_play);
        btnClsPause = findViewById(R.id.btn_cls_pause);
        btnClsStop = findViewById(R.id.btn_cls_stop);
        btnClsPlaylist = findViewById(R.id.btn_cls_playlist);
        btnClsCounterCancel = findViewById(R.id.btn_cls_counter_cancel);

        txtClsRecDuration = findViewById(R.id.txt_cls_duration);
        txtClsCounterTitle = findViewById(R.id.txt_cls_counter_title);
        txtClsCounter = findViewById(R.id.txt_cls_counter_number);

        // Replies are handled on the UI thread; JSON errors are printed and otherwise ignored.
        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(final Object response, final NotificationParams.NotificationType nt) throws JSONException {
                runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            // Follow and unfollow replies matter only when they name the channel
                            // owner; then the database flag and the follow-button tint are updated
                            // and the channel activity is set with -1L.
                            if (nt == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW || nt == NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW) {

                                JSONObject body = ((JSONObject) response).getJSONObject("body");

                                if (body.has("nick") && mAppController.getChannelOwnerNick() != null) {
                                    if ( body.getString("nick").equalsIgnoreCase(mAppController.getChannelOwnerNick()) ) {

                                        if ( body.has("following") ) {

                                            boolean isFollowing = body.getBoolean("following");

                                            MyDatabaseHelper.getInstance().setFollowing(body.getString("nick"), isFollowing);

                                            if ( isFollowing ) {

                                                btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                                                // On success the local channel data records
                                                // notifications as enabled with period -1, provided
                                                // a channel is still set when the reply arrives.
                                                mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1L, new ResponseListener() {
                                                    @Override
                                                    public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {

                                                        if (mAppController.getChannel() != null && !mAppController.getChannel().isEmpty()) {

                                                            mAppController.getChannelData().setNotificationEnabled(true);
                                                            mAppController.getChannelData().setNotificationPeriod(-1);
                                                        }
                                                    }
                                                });

                                            } else {
                                                btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
                                                mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1L, new ResponseListener() {
                                                    @Override
                                                    public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {

                                                        if (mAppController.getChannel() != null && !mAppController.getChannel().isEmpty()) {

                                                            mAppController.getChannelData().setNotificationEnabled(true);
                                                            mAppController.getChannelData().setNotificationPeriod(-1);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                            } else if (nt == NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE) {

                                // A subscribe field means notifications are on with that period;
                                // without it, owners and followers of the owner set the channel
                                // activity, and everyone else is recorded as not notified.
                                JSONObject body = ((JSONObject) response).getJSONObject("body");

                                if ( body.has("subscribe") ) {

                                    mAppController.getChannelData().setNotificationEnabled(true);
                                    mAppController.getChannelData().setNotificationPeriod(body.getInt("subscribe"));

                                } else {
                                    if ( mAppController.isMyChannel() ) {

                                        mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1L, new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {

                                                if (mAppController.getChannel() != null && !mAppController.getChannel().isEmpty()) {

                                                    mAppController.getChannelData().setNotificationEnabled(true);
                                                    mAppController.getChannelData().setNotificationPeriod(-1);
                                                }
                                            }
                                        });

                                    } else {

                                        MyUser owner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                                        if ( owner != null && owner.isFollowing() ) {

                                            mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1L, new ResponseListener() {
                                                @Override
                                                public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {

                                                    if (mAppController.getChannel() != null && !mAppController.getChannel().isEmpty()) {

                                                        mAppController.getChannelData().setNotificationEnabled(true);
                                                        mAppController.getChannelData().setNotificationPeriod(-1);
                                                    }
                                                }
                                            });

                                        } else {

                                            mAppController.getChannelData().setNotificationEnabled(false);
                                            mAppController.getChannelData().setNotificationPeriod(-1);
                                        }
                                    }
                                }

                                // From now on the quiz and event-alarm handlers may auto-follow,
                                // since the notification setting is known.
                                mSubscribeReceived = true;

                                // A quiz already running when the profile arrives makes a viewer
                                // without notifications follow the owner, unless the database
                                // shows they already follow.
                                if ( quizController != null) {

                                    try {
                                        if (mAppController.getChannelData() != null && !mAppController.getChannelData().isNotificationEnabled()) {

                                            MyUser owner = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                                            if (owner == null || !owner.isFollowing()) {

                                                mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                if (optionsFragment != null)
                                    optionsFragment.updateSwitches();

                            } else if (nt == NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP) {

                                // After channel setup the basic profile is requested, and its
                                // reply comes back into this same listener under the profile
                                // branch above.
                                String channel = mAppController.getChannel();

                                if ( channel != null )
                                    mAppController.getMyServicesController().getChannelBasicProfile(channel, mResponseListener);
                            }
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        };

        txtTribuneTimer = findViewById(R.id.txt_tribune_timer);

        ImageButton btnFlush = findViewById( R.id.btn_flush_audio );
        btnFlush.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAppController.requestMediaState();
            }
        });

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Landscape places video and chat side by side: weights 4 and 5 give the video 4/9 of the
        // width (4 of 6.2 on TV), and the chat is then collapsed by hideBottomView(true). Portrait
        // shows the top overlay for 5 seconds and the full overlay with no timeout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4));
            float chatWeight = AppSettings.IsTv() ? 2.2f : 5.0f;
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, chatWeight));
            hideBottomView(true);
        }
        else
        {
            showOverlay(5000L);
            showOverlayFull(-1L);
        }

        // Starts the delayed-leave sweep, which then reschedules itself every 10 seconds.
        removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000L);
    }

    /**
     * Creates the three tab fragments by position; any other position gets a plain Fragment, which
     * a count of 3 never requests.
     */
    private class MyIPTVPagerAdapter extends FragmentPagerAdapter
    {
        Context ctx;

        public MyIPTVPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            ctx = context;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;

            switch (position)
            {
                case TAB_CHAT_ID:
                    fragment = new ChannelChatFragment();
                    break;
                case TAB_CONFERENCE_ID:
                    fragment = new ChannelConferenceFragment();
                    break;
                case TAB_CONFIG_ID:
                    fragment = new ChannelOptionsFragment();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Runs when this activity is reused for a new intent, such as the notification's body or exit
     * action, or a request to open a channel.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The controller's channel is overwritten before the comparison below, so getChannel()
        // already returns the requested channel when it is checked against mCurrentChannel. An
        // intent without a channel (the close action) leaves the channel as it is.
        Bundle extras = intent.getExtras();
        // An intent that carries a channel overwrites the controller's channel, topic and
        // visibility before the switch check below.
        if (extras != null && extras.getString("EXTRA_CHANNEL") != null) {
            String channel = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channel);

            String channelTopic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (channelTopic != null) {
                mChannelTopic = channelTopic;
                mChannelTopicToChange = channelTopic;
            }

            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);
            boolean insideChannel = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);
            if (AppController.DEBUG) Log.d("CALLLOG", "MyVideoActivity: onResume");
            // Switching channels: leave with retained data, mark the leave as done so onDestroy
            // does not leave a second time, and finish; onDestroy then broadcasts
            // REQUEST_ENTER_CHANNEL for the new channel.
            if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
                if (AppController.DEBUG) Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData, insideChannel);
                alreadyLeaveChannel = true;
                if (AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onNewIntent != channel -> finish");
                finish();
                return;
            }
        }

        // The close action comes from the notification's exit button; FORCE is passed on to
        // closeActivity.
        String action = intent.getAction();
        boolean force = intent.getBooleanExtra("FORCE", false);

        if (action == null)
            return;

        switch (action) {
            case CLOSE_ACTION:
                closeActivity(force);
                break;
        }
    }

    /**
     * Consumes back in a fixed priority: an open quiz or poll view swallows it, then the floating
     * menu closes, the fragment back stack pops, the embedded private chat clears its selection or
     * closes, an outgoing call hangs up and closes, the chat selection clears, the expanded chat
     * retracts, and only then the activity closes.
     */
    @Override
    public void onBackPressed() {

        if (quizController != null) {
            if (quizController.isViewOpen()) {
                return;
            }
        }

        if (pollController != null) {
            if (pollController.isViewOpen()) {
                return;
            }
        }

        if (mBtnFloatActionMenu.isOpened()) {
            mBtnFloatActionMenu.close(true);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (privateMessageFragment != null) {
            if (privateMessageFragment.isSelectionModeActive()) {
                privateMessageFragment.clearSelection();
            } else {
                closePrivateMessage();
            }
        } else if (outgoingCallFragment != null) {
            outgoingCallFragment.closeOutgoingCallView();
            mAppController.sendHangupMessageToTargets();
            closeActivity(true);
        } else if (chatFragment != null && chatFragment.isSelctionModeActive()) {
            chatFragment.clearSelection();
        } else if (fullScreenChat && btnRetractChat != null) {
            btnRetractChat.performClick();
        } else {
            closeActivity(false);
        }
    }

    /**
     * setupActivity does its work only on the first resume; later resumes cancel the pending video
     * stop and turn reception back on.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupActivity();

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

        mAppController.setCurrentState(AppController.AppState.TRANSMISSION);

        // Shows the connecting banner if the controller is still reconnecting when the screen
        // returns.
        if (mAppController.isConnecting()) {
            mConnectionInfo.setVisibility(View.VISIBLE);
            mTxtConnectionInfo.setText("Conectando...");
        }

        isActivityPaused = false;
        mAppController.setVideoRx(true);
        mAppController.setAudioRx(true);

        mAppController.resumeAudioIO();

        // Owners and operators lock the cls controls by callback until the playlist loads, so
        // plain unlock calls made in between have no effect.
        if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
            lockClsControls(true);
            loadClsMediaPlaylist();
            setupClsControls();
        }

        if (AppController.DEBUG) Log.d("CALLLOG", "MyVideoActivity: onResume");

        // Same channel-switch check as onNewIntent, here without the inside-channel flag.
        if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
            if (AppController.DEBUG) Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
            retainChannelData = true;
            mAppController.requestLeaveChannel(retainChannelData);
            alreadyLeaveChannel = true;
            if (AppController.DEBUG)
                Log.d("CHANNELBUGLOG", "MyVideoActivity: onResume != channel -> finish");
            finish();
            return;
        }

        // Stamps the channel's last-seen time; onPause and onStop do the same, so the stamp is
        // kept current wherever the user leaves the screen.
        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

        // Added here and removed in onPause, so cls player events redraw the controls only while
        // the activity is in the foreground.
        mClsCtrl.addPlayerListener(this);

        // When the controller reports that the sponsor controller needs a restart, the phone-state
        // explanation is shown first.
        if (mAppController.needRestartSponsorController()) {
            requestPhoneStatePermission();
        }
    }

    /**
     * Reception is not cut at once: a 15-second timer stops video reception unless onResume
     * cancels it first.
     */
    @Override
    public void onPause() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onPause");
        super.onPause();

        isActivityPaused = true;

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        onPauseDelayedHandler.postDelayed(onPauseDelayedRunnable, 15000);

        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

        mClsCtrl.removePlayerListener(this);
    }

    @Override
    protected void onStop() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onStop");
        super.onStop();
        // Open dialogs are dismissed so none stays attached to a stopped window.
        dismissDialogs();

        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());
    }

    /**
     * Teardown order matters: delayed tasks are removed first so nothing runs against a finished
     * activity, then the channel is left or closed unless that already happened, then channel data
     * is reset or kept for the next channel, and the controllers are finished last.
     */
    @Override
    protected void onDestroy() {
        if (AppController.DEBUG)
            Log.d("DESTROYLOG", "MyVideoActivity onDestroy");

        if (AppController.DEBUG) Log.d("CALLBUG", "MyVideoActivity onDestroy");

        super.onDestroy();

        if (outgoingCallFragment != null) {
            outgoingCallFragment.closeOutgoingCallView();
            outgoingCallFragment = null;
        }

        hideNotification();

        // The wake lock may already be released by a headset plug, so it is released only if still
        // held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        wakeLock = null;

        mSensorManager.unregisterListener(this);

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

        removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);

        removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);

        requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);

        // A raised hand is lowered when leaving.
        if (mAppController.getHand()) {
            mAppController.setHand(false);
        }

        //clean any non saved clsMedia
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING) || mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            // A recording in progress or paused is cancelled, so its file is not kept.
            clsCancelRecord();
        } else if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {

        }

        recordTimerHandler.removeCallbacks(recordTimerRunnable);

        overlayHandler.removeCallbacks(overlayRunnable);
        overlayFullHandler.removeCallbacks(overlayFullRunnable);

        // Skipped when a channel switch or onNeedClose already sent the leave.
        if (!alreadyLeaveChannel) {//send CLOSE instead of EXIT if it is my call
            if (mAppController.isMyCall()) {
                mAppController.requestCloseChannel();
            } else {
                mAppController.requestLeaveChannel(retainChannelData);
            }
        }

        if (AppController.DEBUG)
            Log.d("CALLBUG", "MyVideoActivity onDestroy: retainChannelData" + retainChannelData);

        // retainChannelData is only true after a switch or onNeedClose, so the broadcast carries
        // the channel the controller holds at that moment.
        if (!retainChannelData) {
            mAppController.resetChannelData();
        } else {
            //ask to enter the new channel
            Intent it = new Intent("REQUEST_ENTER_CHANNEL");
            it.putExtra("EXTRA_CHANNEL", mAppController.getChannel());
            LocalBroadcastManager.getInstance(this).sendBroadcast(it);
        }

        mAppController.onMyHeartAudioSessionFinish();

        if (AppController.DEBUG) Log.d("DESTROYLOG", "MyVideoActivity onDestroy end");

        if (fileTransferController != null) {
            fileTransferController.finish();
            fileTransferController = null;
        }


        if (quizController != null) {
            quizController.finish();
            quizController = null;
        }

        if (pollController != null) {
            pollController.finish();
            pollController = null;
        }

        // A close_app flag in preferences shuts down the engine and restarts the launcher activity
        // with CLEAR_TOP.
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        boolean closeApp = prefs.getBoolean("close_app", false);
        if (closeApp) {
            mAppController.terminateEngine(true);

            Intent intentInit = new Intent(this, MyInitActivity.class);
            intentInit.addCategory(Intent.CATEGORY_LAUNCHER);
            intentInit.setAction(Intent.ACTION_MAIN);
            intentInit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intentInit);
        }
    }

    /**
     * Handles rotation without recreation: landscape places video and chat side by side (weights 4
     * and 5, or 4 and 2.2 on TV) and collapses the chat; portrait stacks them with weights 2.2 and
     * 4, so the video takes 2.2/6.2, about 35%, of the height. The countdown title margin is 24 dp
     * in landscape and 48 dp in portrait, scaled by density (48 × 2.0 = 96 px).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The expanded chat keeps its layout here; the retract button rebuilds it for the current
        // orientation when the user leaves that mode.
        if (fullScreenChat) {
            //Do nothing while the chat is in full screen
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);

            topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.0f));

            float weight = AppSettings.IsTv() ? 2.2f : 5.0F;

            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));

            RelativeLayout.LayoutParams layoutParamsCounter = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
            layoutParamsCounter.setMargins(0, (int) (getResources().getDisplayMetrics().density * 24), 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParamsCounter);

            hideBottomView(true);
        } else {
            rootView.setOrientation(LinearLayout.VERTICAL);

            topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.2F));

            bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4.0F));

            RelativeLayout.LayoutParams layoutParamsCounter = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
            layoutParamsCounter.setMargins(0, (int) (getResources().getDisplayMetrics().density * 48), 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParamsCounter);

            showBottomView(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onCreatePrivateMessage(String targetUsername, boolean isGroup) {
        showPrivateMessage(targetUsername, isGroup);
    }

    /**
     * Opens the user list in multiple-choice mode with type 5; the chosen nicks come back in
     * onActivityResult as a JSON array under users.
     */
    @Override
    public void showUserListToResult() {
        Intent intent = new Intent(MyVideoActivity.this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE", "Convidar");
        startActivityForResult(intent, ACTION_CHOSE_USER);
    }

    /**
     * Invites the chosen users: in a call they get a call invite with a random id, the password
     * only for private channels, the topic and the audio-only flag; otherwise they get a channel
     * invite. A cancelled pick or missing users extra does nothing, and bad JSON is printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTION_CHOSE_USER: //user list chosen for invitation
                if (resultCode == RESULT_OK) {
                    String usersJson = data.getStringExtra("users");
                    if (usersJson != null) {
                        try {
                            JSONArray usersArray = new JSONArray(usersJson);

                            List<String> users = new ArrayList<>();

                            for (int i = 0; i < usersArray.length(); i++) {
                                users.add(usersArray.getString(i));
                            }

                            if (mAppController.isCall()) {
                                mAppController.getMyServicesController().inviteUsersToCall(users, false,
                                        Math.abs(new Random().nextInt()),
                                        mAppController.getChannel(),
                                        mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null,
                                        mChannelTopic,
                                        mAppController.isAudioOnly(),
                                        AppController.getInstance().getCurrentTimeMillis(),
                                        mResponseListener);
                            } else {
                                //Chamada para serviço responsavel pela chamada webservice de convidar usuarios
                                mAppController.getMyServicesController().inviteUsersToChannel(users,
                                        mAppController.getChannel(),
                                        mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null,
                                        mChannelTopic,
                                        AppController.getInstance().getCurrentTimeMillis(),
                                        mResponseListener);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns the handler through which the app controller reports engine, channel, media and
     * notification events; most methods update views directly, and those that wrap their work in
     * runOnUiThread do so before touching views.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            // While the engine starts, the connecting banner shows and the chat is locked until
            // updateModes unlocks it.
            @Override
            public void onStartingEngine() {
                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText(R.string.connecting);
                if (chatFragment != null) {
                    chatFragment.lockChat();
                }
            }

            @Override
            public void onStartingSignedIn() {
                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText(R.string.authenticating);
            }

            // After each sign-in, including reconnects, the channel is re-entered with the same
            // password priority as setupActivity: a saved last_password that is not the text null,
            // else the controller's password, else none. mChannelAlreadySetup is cleared so
            // setupMyChannel repeats its one-time part.
            @Override
            public void onUserSignedIn(long timestamp) {
                Logger.log("CALLBUG", "onUserSignedIn");
                super.onUserSignedIn(timestamp);
                mConnectionInfo.setVisibility(View.GONE);
                mChannelAlreadySetup = false;

                if(mAppController.getChannel() != null) {
                    SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                    String lastPassword = sp.getString("last_password", null);
                    if(lastPassword != null && !lastPassword.equalsIgnoreCase("null")) {
                        mAppController.requestEnterChannel(mAppController.getChannel(), lastPassword);
                        mAppController.setChannelPwd(lastPassword);
                    }
                    else {
                        if(mAppController.getChannelPwd() != null) mAppController.requestEnterChannel(mAppController.getChannel(), mAppController.getChannelPwd());
                        else mAppController.requestEnterChannel(mAppController.getChannel());
                    }
                }

                // The collaboration button returns to its inactive tint after a sign-in.
                setActiveButton(btnRequestCollaboration, false);
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }

            // Results 0 and 100 count as success; any other result shows an error and closes.
            // Channel history is requested first unless the channel is multicast.
            @Override
            public void onEnterChannel(String channelUrl, int result, int flag) {
                dismissDialogs();
                if (!mAppController.isMulticast()) {
                    mAppController.requestChannelMessages(0L);
                }

                // Owners and operators lock the cls controls until the playlist loads and ask for
                // tribune status; other users ask for tribune status only when their role is not
                // USER.
                if (result == 0 || result == 100) {
                    setupMyChannel(channelUrl, result, flag);
                    if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                        lockClsControls(true);
                        loadClsMediaPlaylist();
                        mAppController.tribuneStatus();
                    } else {
                        if(AppController.getInstance().getUserRole() != AppController.UserRole.USER) {
                            mAppController.tribuneStatus();
                        }
                    }

                    MyVideoActivity.this.connectionLost = false;
                    // For result 0 viewers lose their transmission flag and transmission is
                    // stopped; result 100 keeps the transmission state and asks for the channel
                    // modes instead.
                    if (result != 100) {
                        if (!mAppController.isMyChannelOrCall()) {
                            mTxEnabled = false;
                        }
                        stopTx();
                    }

                    if (result == 100) {
                        mAppController.requestChannelModes();
                    }
                } else {
                    Toast.makeText(MyVideoActivity.this, R.string.dialog_enter_channel_error, Toast.LENGTH_LONG).show();
                    closeActivity(false);
                    return;
                }

                // Requests the basic profile, whose reply enters mResponseListener, asks for
                // channel info now, and restarts the periodic refresh with its first run after 30
                // seconds.
                if (channelUrl != null) {
                    mAppController.getMyServicesController().getChannelBasicProfile(channelUrl, mResponseListener);
                    mAppController.requestChannelInfo(channelUrl);
                    requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                    requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, REQUEST_CHANNEL_INFO_INTERVAL_MS);
                }
            }

            // Info for other channels is ignored. The joined-user count is shown only from 10
            // users up, so 9 hides it and 10 shows it; the text is updated either way.
            @Override
            public void onChannelInfo(String channel, int followers, int users) {
                if (mAppController.getChannel() != null && channel.equalsIgnoreCase(mAppController.getChannel())) {
                    if (users >= 10) {
                        imgJoinedUsers.setVisibility(View.VISIBLE);
                        txtJoinedUsers.setVisibility(View.VISIBLE);
                    } else {
                        imgJoinedUsers.setVisibility(View.GONE);
                        txtJoinedUsers.setVisibility(View.GONE);
                    }
                    txtJoinedUsers.setText(AppController.formatNumber(users));

                    if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                        if (optionsFragment != null) {
                            optionsFragment.updateSwitches();
                        }
                    }
                }
            }

            // Clears the saved password so later entries do not reuse it, then leaves the screen
            // with the exit state set.
            @Override
            public void onKicked(String channel, String operator) {
                SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("last_password", null);
                editor.apply();
                Toast.makeText(MyVideoActivity.this, R.string.action_kicked, Toast.LENGTH_LONG).show();
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // Lets the shared handler react to the disconnect, then leaves the screen with the
            // exit state set.
            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onDisconnected -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // Chat notifications with a conference id belong to the channel chat; those without
            // one are private messages or notices.
            @Override
            public void onNotification(NotificationParams notificationParams) {
                if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {
                    if (notificationParams.getConferenceId() != null) {
                        if (notificationParams.getConferenceId().equalsIgnoreCase(mAppController.getChannel())) {
                            if (chatFragment != null) {
                                chatFragment.setMessage(notificationParams);
                            }
                            // Unread counts stop at 99 to fit the badge.
                            numOfUnreadChat++;
                            if(numOfUnreadChat > 99) numOfUnreadChat = 99;
                            refreshBadges();
                        }
                    } else {
                        if (!notificationParams.isNotice()) {
                            btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                        }

                        // Messages from the user in the open private chat go straight into it;
                        // from another user in the list they flag that user, re-sort and bump the
                        // private badge; from anyone else they tint the conversations button
                        // unless they are notices.
                        if (privateMessageFragment != null && notificationParams.getFrom().equalsIgnoreCase(lastUserWithPrivateMessage)) {
                            privateMessageFragment.setMessage(notificationParams);
                        } else {
                            ChannelUser user = findUserByNick(notificationParams.getFrom(), mUserList);
                            if (user != null && !notificationParams.isGroupMessage()) {
                                user.setHasUnreadPrivateMessage(true);
                                user.setHasPrivateMessage(true);
                                sortUserList();
                                if(conferenceFragment != null) conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                                numOfUnreadPrivateMessages++;
                                refreshBadges();
                            }
                            else if(!notificationParams.isNotice()) {
                                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                            }
                        }

                        // Notices without a conference id are also shown in the channel chat and
                        // counted as unread chat.
                        if(notificationParams.isNotice()) {
                            if(chatFragment != null) {
                                chatFragment.setMessage(notificationParams);
                            }

                            numOfUnreadChat++;
                            if(numOfUnreadChat > 99) numOfUnreadChat = 99;
                            refreshBadges();
                        }
                    }
                }

                // CTCP text is matched by content or prefix in this order; FTPEOFSND is tested
                // before the general FTP prefix so it reaches the transfer controller, and other
                // FTP commands fall into an empty branch.
                if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onNotification: NOTIFICATION_CTCP " + notificationParams.getText() + " - from: " + notificationParams.getFrom());
                    }
                    // A voice request adds the sender to the request list once; owners and
                    // operators also count it for the conference badge, and a cancel takes one off
                    // without going below 0.
                    if (notificationParams.getText().contains("MEDIAVOICEREQUEST")) {
                        setUserMediaVoiceRequestToList(notificationParams.getFrom(), true);
                        sortMediaRequestList();
                        if (conferenceFragment != null) {
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                        }

                        if(mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                            numOfNotVisualizedRequests++;
                            if(numOfNotVisualizedRequests > 99) numOfNotVisualizedRequests = 99;
                            refreshBadges();
                        }
                    } else if (notificationParams.getText().contains("MEDIAVOICECANCEL")) {
                        setUserMediaVoiceRequestToList(notificationParams.getFrom(), false);
                        sortMediaRequestList();
                        if (conferenceFragment != null) {
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                        }

                        if(mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
                            numOfNotVisualizedRequests--;
                            if(numOfNotVisualizedRequests < 0) numOfNotVisualizedRequests = 0;
                            refreshBadges();
                        }
                    } else if (notificationParams.getText().contains("CHLIKES")) {
                        // Only CHLIKES from the service nick are used; the follower count is the
                        // fifth space-separated word, and a short or non-numeric message keeps the
                        // old count.
                        if(notificationParams.getFrom().equalsIgnoreCase(mAppController.getAppSettings().getAcsNick())) {
                            String text = notificationParams.getText();
                            String[] words = text.split(" ");

                            try {
                                mFollowers = Integer.parseInt(words[4]);
                            } catch (Exception e) { }

                            txtFollowers.setText(AppController.formatNumber(mFollowers));
                        }
                    } else if (notificationParams.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgError())) {
                        // A private-message send error marks that sequence number as failed in the
                        // open private chat.
                        if (privateMessageFragment != null) {
                            privateMessageFragment.updateStatus(notificationParams.getSeq(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal(), false);
                        }
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("USERBUSY".toLowerCase())) {
                        // Busy only matters for a one-to-one outgoing call whose single invitee is
                        // the sender.
                        if(mAppController.getTotalUserInvited() == 1 && mAppController.getFirstUserInvited().equalsIgnoreCase(notificationParams.getFrom())) {
                            if(outgoingCallFragment != null) {
                                outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.BUSY);
                            }
                        }
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("FTPEOFSND".toLowerCase())) {
                        if(fileTransferController != null) {
                            fileTransferController.verifyPendingPackets();
                        }
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("FTP".toLowerCase()) && !notificationParams.getText().toLowerCase().startsWith("FTPEOFSND".toLowerCase())) {
                        // other FTP commands: nothing to do here
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("QUIZ".toLowerCase())) {
                        // The quiz controller is created on the first QUIZ command; at that
                        // moment, if the channel profile has arrived and notifications are off,
                        // the owner is followed unless the database shows the user already
                        // follows.
                        if(quizController == null) {
                            quizController = new QuizController(MyVideoActivity.this, mAppController.getChannel());
                            try {
                                if (mSubscribeReceived && mAppController.getChannelData() != null && !mAppController.getChannelData().isNotificationEnabled()) {
                                    MyUser myUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
                                    if (myUser != null) {
                                        if (!myUser.isFollowing()) {
                                            mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                        }
                                    } else {
                                        mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        quizController.onReceiveCommand(notificationParams.getText());
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("POLL".toLowerCase())) {
                        // The poll controller is created on the first POLL command and then
                        // receives every POLL text.
                        if(pollController == null) {
                            pollController = new PollController(MyVideoActivity.this, mAppController.getChannel());
                        }
                        pollController.onReceiveCommand(notificationParams.getText());
                    } else if (notificationParams.getText().toLowerCase().startsWith("TRIBUNE_".toLowerCase())) {
                        // Tribune commands only refresh the option switches here; the timer is
                        // driven by onTribunePlay.
                        if(optionsFragment != null) optionsFragment.updateSwitches();
                    }
                    else if(notificationParams.getText().toLowerCase().startsWith("EVENT".toLowerCase())) {
                        try {
                            // The event URL is the text after EVENT with spaces trimmed, so EVENT
                            // followed by two spaces and abc gives abc; the event fragment is
                            // pushed on the back stack.
                            String eventUrl = notificationParams.getText().substring("EVENT".length()).trim();
                            getSupportFragmentManager().beginTransaction().add(R.id.root, ChannelEventFragment.newInstance(eventUrl)).addToBackStack("channel_event_fragment").commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Private media (not a channel message, non-zero seq) goes to the open private chat;
            // channel media goes to the chat only when it targets this channel.
            @Override
            public void onMediaDownloadCompleted(ChatMessage chatMessage) {
                if((!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0) && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                }
                else if(chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }
            }

            // Routes the message like a completed download so the views refresh, then, when the
            // message records a failed download, shows a missing-file dialog titled by media type:
            // image, video, document, otherwise file.
            @Override
            public void onMediaDownloadFailed(ChatMessage chatMessage) {
                if((!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0) && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                }
                else if(chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }
                if(chatMessage.wasDownloadFailed()) {
                    int title = R.string.file_missing_dialog_title;
                    if(chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal()) {
                        title = R.string.image_missing_dialog_title;
                    } else if(chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal()) {
                        title = R.string.video_missing_dialog_title;
                    } else if(chatMessage.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()) {
                        title = R.string.document_missing_dialog_title;
                    }
                    new AlertDialog.Builder(MyVideoActivity.this).setTitle(title).setMessage(R.string.file_missing_dialog_text).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }

                // A message that never downloaded is marked failed, so the next failure report for
                // it shows the dialog.
                if(!chatMessage.wasDownloaded()) chatMessage.setFailedDownload(true);
            }

            // Forwards delivery status changes to the open private chat only.
            @Override
            public void onPrivateMessageStatusChange(long id,
                                                     NotificationParams.NotificationStatus notificationStatus, boolean isDownloaded) {
                if(privateMessageFragment != null) {
                    privateMessageFragment.updateStatus(id, notificationStatus.ordinal(), isDownloaded);
                }
            }

            // The next three events only concern the channel chat and are dropped while it is not
            // attached.
            @Override
            public void onSendMessageReceived(long seq, long timestamp) {
                if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.onSendMessageReceived(seq, timestamp);
                }
            }

            @Override
            public void onSendMessageError(long seq, long timestamp) {
                if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.onSendMessageError(seq, timestamp);
                }
            }

            @Override
            public void onLoadGetMessages(int num) {
                if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.onLoadGetMessages(num);
                }
            }


            @Override
            public void onDelMessageReceived(List<Long> listMsgId) {
                if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.removeMessages(listMsgId);
                }
            }

            // The open private chat takes link previews first; the channel chat gets them only
            // while no private chat is open.
            @Override
            public void onOpenGraphParsed(String url, String title, String description, String image) {
                if(privateMessageFragment != null) {
                    privateMessageFragment.onOpenGraphParsed(url, title, description, image);
                } else if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.onOpenGraphParsed(url, title, description, image);
                }
            }

            // Updates both titles and reposts the notification, whose text uses the topic.
            @Override
            public void onChannelTopic(String topic) {
                mChannelTopic = topic;
                mTitleTopicTxt.setText(mChannelTopic);
                txtTitleFullChat.setText(mChannelTopic);
                showNotification();
            }

            // A channel with both secret and key modes is private: sharing is hidden and the key
            // is saved as last_password and as the controller's password, so reconnects and later
            // entries can re-enter. Otherwise the controller's password is cleared while the
            // stored last_password stays.
            @Override
            public void onChannelMode(boolean modesChanged, boolean modesSettingsChanged, String mode, String nick) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onChannelMode: " + (modesChanged?"+":"") + (modesSettingsChanged?"-":"") + " lastMode: " + mode + " | " + nick);
                }
                if(mAppController.getChannelData().isSecretEnabled() && mAppController.getChannelData().isKeyEnabled()) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onChannelMode: private channel ");
                    }
                    mAppController.setChannelPrivate(true);
                    btnShare.setVisibility(View.GONE);
                    btnShareFullChat.setVisibility(View.GONE);
                    SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("last_password", mAppController.getChannelData().getKeyValue());
                    editor.apply();
                    mAppController.setChannelPwd(mAppController.getChannelData().getKeyValue());
                }
                else {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onChannelMode: public channel ");
                    }
                    mAppController.setChannelPrivate(false);
                    btnShare.setVisibility(View.VISIBLE);
                    btnShareFullChat.setVisibility(View.VISIBLE);
                    mAppController.clearChannelPwd();
                }

                updateModes(modesChanged, modesSettingsChanged, mode, nick);
            }

            // Replaces the whole user list, so pending delayed removals are dropped first; each
            // user is enriched from the database and copied into any matching media user.
            @Override
            public void onUserList(List<ChannelUser> users) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserList: " + users.size());
                }
                if (AppController.DEBUG) {
                    Log.d("LOGDELAYEDREMOVE", "onUserList: " );
                }
                synchronized (mUserListToRemove) {
                    mUserListToRemove.clear();
                }
                mUserList.clear();
                mUserList.addAll(users);

                boolean hasUnreadPrivateMessage=false;
                MyUser user;
                for(ChannelUser u : mUserList) {
                    user = MyDatabaseHelper.getInstance().getUser(u.getNickname());
                    if(user != null) {
                        u.setIrmUser(user.isIrmUser());
                        u.setAvatarId(user.getAvatarId());
                        u.setHasPrivateMessage(user.isChatting());
                        if(!hasUnreadPrivateMessage && u.hasUnreadPrivateMessage()) {
                            hasUnreadPrivateMessage = true;
                        }
                    }
                    updateMediaUserDetails(u);
                    if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                        // A bot in the list while the state is stopped means the bot is present
                        // but not playing, so owners and operators see the state move to
                        // playing-paused.
                        if(mAppController.isBot(u.getNickname()) && mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
                            mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                            setupClsControls();
                        }
                    }
                }
                sortUserList();

                if(conferenceFragment != null) conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                // A second user in my call ends the outgoing-call screen, releases rotation and
                // resumes audio output.
                if(users.size() > 1 && outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    if (outgoingCallFragment.isAdded() && !isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                    }
                    outgoingCallFragment = null;
                    mAppController.resumeAudioOutput(true, true);
                }

                // When no listed user has unread private messages the private badge count is
                // cleared.
                if(!hasUnreadPrivateMessage) {
                    numOfUnreadPrivateMessages = 0;
                    refreshBadges();
                }
            }

            @Override
            public void onMediaStateChange(List<ChannelUser> mediaUsers) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMediaStateChange");
                }
                // With media-voice reception on, only one media-voice user is kept: the loop keeps
                // the last match, so [a(voice), b, c(voice)] becomes [c], and no match leaves the
                // list empty. The list passed in is edited in place.
                if (mAppController.getChannelData().isMediaVoiceRxEnabled()) {
                    ChannelUser mediaVoiceUser = null;
                    for (ChannelUser u : mediaUsers) {
                        if (u.isMediaVoice()) {
                            mediaVoiceUser = u;
                        }
                    }
                    mediaUsers.clear();
                    if (mediaVoiceUser != null) {
                        mediaUsers.add(mediaVoiceUser);
                    }
                }
                mFirstMediaStateChange = false;
                streamCount = mediaUsers.size();
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "streamCount: " + streamCount);
                }
                setMediaUsers(mediaUsers);
                sortMediaUserList();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
                // Delegates and cls controls are updated on the UI thread with the filtered list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (delegateList != null && !delegateList.isEmpty()) {
                            for (ChannelActivityInterface activityInterface : delegateList) {
                                if(activityInterface!=null) {
                                    activityInterface.onMediaStateChange(mediaUsers);
                                }
                            }
                        }
                        setupClsControls();
                    }
                });
            }

            // Starting may show a confirmation first (see startTx); stopping also clears the
            // collaboration flag. Either way the media state is requested again so the lists catch
            // up.
            @Override
            public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);
                }
                if (AppController.DEBUG) {
                    Log.d("CALLLOG", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + mediaVoice);
                }
                if (txEnabled) {
                    setActiveButton(btnRequestCollaboration, true);
                    mTxEnabled = true;
                    startTx();
                } else {
                    setActiveButton(btnRequestCollaboration, false);
                    mTxEnabled = false;
                    requestCollaborationClicked = false;
                    stopTx();
                }
                mAppController.requestMediaState();
            }

            @Override
            public void onMessageMediaIdRx(int mediaId) {
                setMediaIdRx(mediaId);
            }

            // Users are tracked only when the channel shows its user list or in calls. A rejoin
            // cancels a pending delayed removal, and in my call the outgoing-call screen is
            // removed.
            @Override
            public void onUserJoin(String nick) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserJoin");
                }
                if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {
                    ChannelUser user = new ChannelUser(nick);
                    user.setIrmUser(MyDatabaseHelper.getInstance().isIrmUser(user.getNickname()));
                    user.setAvatarId(MyDatabaseHelper.getInstance().getAvatarId(user.getNickname()));
                    user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(user.getNickname()));
                    updateMediaUserDetails(user);
                    addUser(user);
                    synchronized (mUserListToRemove) {
                        if (AppController.DEBUG) {
                            Log.d("LOGDELAYEDREMOVE", "onUserJoin: " + nick );
                        }
                        if (mUserListToRemove.containsKey(nick)) {
                            mUserListToRemove.remove(nick);
                        }
                    }
                    if(AppController.DEBUG) Log.d("LOGANSWERCALL", "onUserJoin");
                    if(outgoingCallFragment != null && (mAppController.isMyCall())) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        outgoingCallFragment.closeOutgoingCallView();
                        try {
                            if (outgoingCallFragment.isAdded()) {
                                getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                            }
                            outgoingCallFragment = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Kicks and kills remove the user at once; other leaves are stamped in
            // mUserListToRemove and removed by the sweep after the delay. The user leaves the
            // media and request lists immediately in both cases.
            @Override
            public void onUserLeave(String nick, NotificationParams.ChannelLeftReason reason) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onUserLeave");
                }
                if (mAppController.getChannelData().isShowUserList() || mAppController.isCall()) {
                    if (reason == NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK ||
                            reason == NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KILL) {
                        removeUserFromList(nick, mUserList);
                        sortUserList();
                        if (conferenceFragment != null)
                            conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                    } else {
                        synchronized (mUserListToRemove) {
                            if (AppController.DEBUG) {
                                Log.d("LOGDELAYEDREMOVE", "onUserLeave: " + nick);
                            }
                            mUserListToRemove.put(nick, System.currentTimeMillis());
                        }
                    }
                    removeUserFromList(nick, mMediaUserList);
                    removeUserFromList(nick, mMediaRequestList);
                    sortMediaRequestList();
                    sortMediaUserList();
                    if (conferenceFragment != null)
                        conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }

            // For desktop registration requests a progress dialog is shown until the completion
            // arrives.
            @Override
            public void onMASRequestStarted(NotificationParams notificationParams) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMASRequestStarted: ");
                }

                if(notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    mProgressDialog = DialogInfo.getDialog(MyVideoActivity.this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
                    DialogInfo.show(mProgressDialog, MyVideoActivity.this);
                }
            }

            // With a headset the proximity logic is turned off: listener removed, wake lock
            // released (calls, Lollipop and up), background and content restored, and the
            // fullscreen and not-touchable flags cleared. Without one, in a call, the sensor and
            // wake lock come back.
            @Override
            public void onHeadsetPlugged(boolean plugged) {
                if(plugged) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                    if(mAppController.isCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    View topView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
                    topView.getRootView().setBackgroundColor(AppController.getColor(MyVideoActivity.this, R.color.white));

                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

                    topView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    getWindow().setAttributes(params);
                }
                else {
                    if(mAppController.isCall()) {
                        mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            wakeLock = powerManager.newWakeLock(
                                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivity:SCREEN_LOCK");
                            wakeLock.acquire();
                        }
                    }
                }

                if(optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(plugged);
                }
            }

            // Desktop registration shows the returned nick and password in a dialog, unless the
            // activity is finishing.
            @Override
            public void onMASRequestCompleted(NotificationParams notificationParams) {
                appControllerEventsOnMASRequestCompleted(notificationParams);
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onMASRequestCompleted: ");
                }

                if(notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP) {
                    String username = notificationParams.getNick();
                    String password = notificationParams.getPassword();

                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onMASRequestCompleted: username: " + username);
                    }
                    dismissDialogs();
                    mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this).setTitle("Habilitar desktop").setMessage("Utilize as credenciais abaixo para efetuar login no desktop:\n\n" +
                            "Usu\u00e1rio: " + username + "\nSenha: " + password).setPositiveButton("Sim, gostaria", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();
                    if (!isFinishing()) {
                        mAlertDialog.show();
                    }
                }
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            // Marks the connection lost so setupClsControls keeps the cls buttons locked until a
            // successful enter clears the flag, and locks the chat.
            @Override
            public void onOffline() {
                MyVideoActivity.this.connectionLost = true;
                appControllerEventsOnOffline();
                lockClsControls();
                mConnectionInfo.setVisibility(View.VISIBLE);
                mTxtConnectionInfo.setText("Offline");
                Toast.makeText(MyVideoActivity.this, "A conex\u00e3o com o servidor foi perdida.", Toast.LENGTH_LONG).show();
                if(chatFragment != null) chatFragment.lockChat();
            }

            @Override
            public void onAudioFocusGain() {
            }

            @Override
            public void onAudioFocusLost() {
            }

            // The proximity listener is dropped while the app is in the background.
            @Override
            public void onAppInBackground() {
                if(mSensorManager != null) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                }
            }

            // Returning to the foreground re-registers it only for calls without a headset.
            @Override
            public void onAppInForeground() {
                if(!mAppController.isHeadesetConnected() && mAppController.isCall()) {
                    mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            @Override
            public void onMessageTxStats(float actualTx) {
            }

            // Video buckets are passed to every non-null delegate as they arrive.
            @Override
            public void onVideoData(VideoBucket videoBucket) {
                if(delegateList != null && !delegateList.isEmpty()) {
                    for(ChannelActivityInterface activityInterface : delegateList) {
                        if(activityInterface!=null) {
                            activityInterface.onVideoData(videoBucket);
                        }
                    }
                }
            }

            // Shows a banner only for this channel and only when none is active; a click opens a
            // private chat with a prefilled message or a web view, and both turn audio reception
            // off. The banner view becomes visible only while the chat tab is selected.
            @Override
            public void onReceiveBanner(Banner banner) {
                if(banner.getTargetType() != null && banner.getTargetType() == Banner.TargetType.Channel) {
                    if(banner.getTarget() != null && banner.getTarget().equalsIgnoreCase(mAppController.getChannel())) {
                        if(actionBannerView != null) {
                            if(actionBannerActive) return;

                            actionBannerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(banner.getAction().getType() == Banner.ActionType.message) {
                                        MyDatabaseHelper.getInstance().setChatting(banner.getAction().getTarget(), true);
                                        MyDatabaseHelper.getInstance().setIrmUser(banner.getAction().getTarget(), true);
                                        Intent intent = new Intent(MyVideoActivity.this, MyPrivateMessageActivity.class);
                                        intent.putExtra("EXTRA_TARGET_USER", banner.getAction().getTarget());
                                        intent.putExtra("EXTRA_IS_GROUP", false);
                                        intent.putExtra("EXTRA_SEND_MESSAGE", banner.getAction().getBody());
                                        startActivity(intent);
                                        mAppController.setAudioRx(false);
                                    }
                                    else if(banner.getAction().getType() == Banner.ActionType.link) {
                                        Intent i = new Intent(MyVideoActivity.this, MyWebViewActivity.class);
                                        i.putExtra("href", banner.getAction().getBody());
                                        i.putExtra("enableChat", true);
                                        i.putExtra("enableInvite", false);
                                        startActivity(i);
                                        mAppController.setAudioRx(false);
                                    }
                                }
                            });

                            if(actionBannerText != null && banner.getBody() != null) {
                                actionBannerText.setText(banner.getBody());
                            }

                            if(mTabsLayout.getSelectedTabPosition() == TAB_CHAT_ID) actionBannerView.setVisibility(View.VISIBLE);

                            actionBannerActive = true;
                        }
                    }
                }
            }

            // Pushes the new camera profile to the delegates, refreshes switches and names the
            // profile in a toast.
            @Override
            public void onTxProfileChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyHeartTransmissor.Profile currentProfile = mAppController.getEngine().getTransmissor().getCurrentProfile();
                        MyVideoActivity.this.changeCameraProfile(currentProfile);
                        if(optionsFragment != null) {
                            optionsFragment.updateSwitches();
                        }
                        Toast.makeText(MyVideoActivity.this, String.format(Locale.ENGLISH, "Perfil alterado: %s", currentProfile.getName()), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onUserChangedProfile() {
                if(optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }

            // Leaves with retained data, so onDestroy requests entry into the controller's channel
            // again instead of resetting.
            @Override
            public void onNeedClose() {
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData);
                alreadyLeaveChannel = true;
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            // Below 100 the buffer percentage is shown, so 42 shows Buffer: 42%; 100 hides the
            // banner.
            @Override
            public void onMyHeartEngineNotifyRebuffer(int status, final int buffering) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (buffering < 100) {
                            mConnectionInfo.setVisibility(View.VISIBLE);
                            mTxtConnectionInfo.setText("Buffer: " + buffering + "%");
                        } else {
                            mConnectionInfo.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void showSponsoredNotification(boolean startSponsor, boolean pushTooltip, String sponsorText) {
                showSponsorInfo(startSponsor, pushTooltip, sponsorText, true);
            }

            @Override
            public void needRestartSponsor() {
                if(mAppController.needRestartSponsorController()) {
                    requestPhoneStatePermission();
                }
            }

            // Ban lists reach the ban-list fragment only while it is attached.
            @Override
            public void onChannelBanList(List<ChannelUser> users) {
                if(channelBanUserList != null) {
                    channelBanUserList.updateUserView(users);
                }
            }

            // Stores the session and asks for storage permission, read and write on Jelly Bean and
            // later; the grant starts reception through startFtpSession.
            @Override
            public void onFtpSessionStart(int mediaId, String channel, String username, String fileInfo, boolean mcast, String mcastIp, int mcastPort) {
                mFtpMediaId = mediaId;
                mFtpChannel= channel;
                mFtpUsername = username;
                mFtpHeader = fileInfo;
                mFtpMcast = mcast;
                mFtpMcastIp = mcastIp;
                mFtpMcastPort = mcastPort;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    requestPermission(mFileTransferPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                else
                    requestPermission(mFileTransferPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Finishes any running transfer, hides the progress view and clears the stored session
            // fields.
            @Override
            public void onFtpSessionStop(int mediaId) {
                if(fileTransferController != null) {
                    fileTransferController.finish();
                    fileTransferController = null;
                }
                mFileTransferView.setVisibility(View.GONE);

                mFtpMediaId = 0;
                mFtpChannel = "";
                mFtpUsername = "";
                mFtpHeader = "";
                mFtpMcast = false;
                mFtpMcastIp = "";
                mFtpMcastPort = 0;
            }

            // duration is in milliseconds; tribuneDuration keeps it in seconds for the label
            // format, so 90000 ms gives 90 s and an m:ss label. The previous timer is cancelled
            // and a new one ticks every second.
            @Override
            public void onTribunePlay(int duration) {
                 tribuneDuration = duration/1000;
                 txtTribuneTimer.setVisibility(View.VISIBLE);
                 updateTribuneTimerInfo(duration);
                 if(tribuneTimer != null) tribuneTimer.cancel();
                 tribuneTimer = new CountDownTimer(duration, 1000) {
                     @Override
                     public void onTick(long millisUntilFinished) {
                         updateTribuneTimerInfo(millisUntilFinished);
                     }

                     @Override
                     public void onFinish() {
                         txtTribuneTimer.setText("");
                         txtTribuneTimer.setVisibility(View.GONE);
                     }
                 };
                 tribuneTimer.cancel();
                 tribuneTimer.start();
            }

            // Saves the new location, closes the requirements dialog and lets the poll controller
            // retry with it.
            @Override
            public void onLocationChanged(Location location) {
                Log.d("LOCATIONLOG", "MyVideoActivity::onLocationChanged latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude());
                mAppController.getAppSettings().setLastLocation(location.getLatitude(), location.getLongitude());
                if(missingRequirementsDialog != null) missingRequirementsDialog.dismiss();
                if(pollController != null) pollController.onReceiveLocation();
            }

            // Mute changes are forwarded to the conference tab on the UI thread.
            @Override
            public void onMicMute(final boolean isMuted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(conferenceFragment != null) conferenceFragment.onMicMute(isMuted);
                    }
                });
            }

        };
    }


    /**
     * Splits milliseconds into hours, minutes and seconds: 3725000 ms gives d = 3725, hour = 1,
     * min = 125 / 60 = 2 and sec = 5, shown as 1:02:05 when the tribune lasts an hour or more,
     * while 125000 ms in a shorter tribune shows 2:05.
     */
    private void updateTribuneTimerInfo(long duration) {
        long d = duration / 1000;
        long hour = d / 3600;
        long min = (d - (hour * 3600)) / 60;
        long sec = d - (hour * 3600) - (min * 60);

        String label;
        if (tribuneDuration < 3600) {
            label = String.format(Locale.ENGLISH, "%d:%02d", min, sec);
        } else {
            label = String.format(Locale.ENGLISH, "%d:%02d:%02d", hour, min, sec);
        }
        txtTribuneTimer.setText(label);
    }

    /**
     * Called from onUserJoin; a duplicate join under the same nick, in any case, changes nothing.
     */
    private void addUser(ChannelUser user) {
        // Add the user only when it is not already in the list
        if (findUserByNick(user.getNickname(), mUserList) == null) {
            mUserList.add(user);
            sortUserList();

            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }
    }

    /**
     * Replaces any running transfer with a new FileTransferController whose callbacks update the
     * progress view on the UI thread.
     */
    private void startFtpSession() {
        if (fileTransferController != null) {
            fileTransferController.finish();
            fileTransferController = null;
        }

        fileTransferController = new FileTransferController(new FileTransferController.FileTransferListener() {

            // Shows receiving or recovering with the file name, and the percent, so 37 appears as
            // 37%.
            @Override
            public void onProgress(final int percent, final boolean isRecovering, final String filename) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("FTPLOG", "onProgress: update view");

                        mFileTransferTxt.setText(String.format(Locale.ENGLISH, "%s: %s", isRecovering ? getString(R.string.recovering) : getString(R.string.receiving), filename));
                        mFileTransferProgressTxt.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                    }
                });
            }

            @Override
            public void onPacketRangeLost(int mediaId, int firstLost, int lastLost) {
                // Forwards the lost range to the engine's communicator so those packets are
                // requested again: the engine takes (from, to, media id).
                mAppController.getEngine().getComunicator().requestFileTransferPkts(firstLost, lastLost, mediaId);
            }

            // Clears the reference before the UI work, reports the result to the user, and tells
            // the sender whether reception ended or was cancelled, with the media id after the \1
            // separator.
            @Override
            public void onFinish(final boolean success, final File file) {
                fileTransferController = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFileTransferView.setVisibility(View.GONE);

                        String message = "A transferência do arquivo ".concat(file.getName());
                        if (success) {
                            message = message.concat(" foi concluída com sucesso. O arquivo encontra-se na pasta Downloads.");
                        } else {
                            message = message.concat(" falhou ou foi cancelada pelo transmissor.");
                        }

                        mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                .setTitle("Transferência de arquivo")
                                .setMessage(message)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .create();

                        try {
                            if (!isFinishing()) {
                                mAlertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (success) {
                            mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPENDRCV\1%s", mFtpMediaId), mFtpUsername, false);
                        } else {
                            mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPCANCELRCV\1%s", mFtpMediaId), mFtpUsername, false);
                        }
                    }
                });
            }
        });

        // Shown before the start, which reports a reception that cannot start at once.
        mFileTransferView.setVisibility(View.VISIBLE);
        mFileTransferTxt.setText("Iniciando recebimento de arquivo");
        mFileTransferProgressTxt.setText("0%");

        fileTransferController.start(mFtpMediaId, mFtpChannel, mFtpUsername, mFtpHeader, mFtpMcast, mFtpMcastIp, mFtpMcastPort);
    }

    public void hideTopView() {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.GONE);
    }

    public void showTopView() {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the chat to zero weight, closing the chat keyboard first. Portrait keeps the full
     * overlay up with no timeout; landscape shows both overlays and hides them after 1.5 s.
     */
    public void hideBottomView(boolean forceFullScreen) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideBottomView");

        // Do not hide the bottom view again when it is already hidden, unless forced
        if (isFullScreen && !forceFullScreen) {
            return;
        }

        if (chatFragment != null) {
            chatFragment.closeKeyboard();
        }

        isFullScreen = true;
        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_exit_white_18dp);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

                // Show overlay full without hiding it by default
                showOverlayFull(-1);

            } else {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 0));

                showOverlay(1500);
                showOverlayFull(1500);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        hideSystemUI();
    }

    /**
     * Restores the chat weight: 4 in portrait, or 5 (2.2 on TV) in landscape, where the top
     * overlay is hidden. It then refreshes the media view for the selected media and shows the
     * system UI.
     */
    public void showBottomView(boolean forceShow) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "showBottomView");
        float w = 1;

        if (!isFullScreen) {
            return;
        }

        isFullScreen = false;
        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_white_18dp);
        showOverlayFull(-1);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
            } else {
                if (AppSettings.IsTv()) {
                    w = 2.2f;
                } else {
                    w = 5;
                }

                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, w));

                hideOverlay();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Refresh the media users view for the selected media
        if (videoFragment != null) {
            updateMediaUsersView((int) videoFragment.getSelectedMedia());
        }
        showSystemUI();
    }

    /**
     * Accent tint for active, white for inactive; the view must be an ImageButton.
     */
    private void setActiveButton(View v, boolean active) {
        ImageButton btn = (ImageButton) v;

        if (active) {
            btn.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
        } else {
            btn.setColorFilter(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Case-insensitive; removes only the first match and does nothing for an absent nick.
     */
    private void removeUserFromList(String nick, List<ChannelUser> userList) {
        String lName = nick.toLowerCase();

        for (int index = 0; index < userList.size(); index++) {
            if (userList.get(index).getNickname().toLowerCase().equals(lName)) {
                userList.remove(index);
                return;
            }
        }
    }

    /**
     * Adds a request entry once per nick, copying the display name from the user list when it is
     * non-empty; a cancel removes the entry.
     */
    private void setUserMediaVoiceRequestToList(String nick, boolean requested) {
        if (requested) {
            // Return when user is already in list
            if (findUserByNick(nick, mMediaRequestList) != null) {
                return;
            }

            // User not found in list, so add it
            ChannelUser u = new ChannelUser(nick);

            // Try to load user name
            ChannelUser channelUser = findUserByNick(nick, mUserList);
            if (channelUser != null) {
                if (channelUser.getName() != null) {
                    if (!channelUser.getName().isEmpty()) {
                        u.setName(channelUser.getName());
                    }
                }
            }

            u.setMediaVoiceRequest(true);
            mMediaRequestList.add(u);
        } else {
            removeUserFromList(nick, mMediaRequestList);
        }
    }

    // If a user's name is null or empty, use its nickname as name
    private void fixNames() {
        ChannelUser u;

        for (int i = 0; i < mUserList.size(); i++) {
            u = mUserList.get(i);
            if (u.getName() == null) {
                u.setName(u.getNickname());
            } else if (u.getName().isEmpty()) {
                u.setName(u.getNickname());
            }
        }
    }

    /**
     * Orders owners, then operators, then users with unread private messages, then users with any
     * private chat, then by name ignoring case, so an operator zed sorts before a plain amy.
     * fixNames runs first, so no name is null or empty when names are compared.
     */
    private void sortUserList() {
        fixNames();
        Collections.sort(mUserList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                if (mAppController.isOwner(lhs.getNickname()) && !mAppController.isOwner(rhs.getNickname())) {
                    return -1;
                } else if (mAppController.isOwner(rhs.getNickname()) && !mAppController.isOwner(lhs.getNickname())) {
                    return 1;
                } else if (mAppController.isOperator(lhs.getNickname()) && !mAppController.isOperator(rhs.getNickname())) {
                    return -1;
                } else if (mAppController.isOperator(rhs.getNickname()) && !mAppController.isOperator(lhs.getNickname())) {
                    return 1;
                } else if (lhs.hasUnreadPrivateMessage() && !rhs.hasUnreadPrivateMessage()) {
                    return -1;
                } else if (rhs.hasUnreadPrivateMessage() && !lhs.hasUnreadPrivateMessage()) {
                    return 1;
                } else if (lhs.hasPrivateMessage() && !rhs.hasPrivateMessage()) {
                    return -1;
                } else if (rhs.hasPrivateMessage() && !lhs.hasPrivateMessage()) {
                    return 1;
                } else if (lhs.getName() == null) {
                    return -1;
                } else if (rhs.getName() == null) {
                    return 1;
                } else {
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            }
        });
    }

    /**
     * Media-voice user first, then transmitting users, then nick order ignoring case.
     */
    private void sortMediaUserList() {
        Collections.sort(mMediaUserList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                if (lhs.isMediaVoice() && !rhs.isMediaVoice())
                    return -1;
                else if (rhs.isMediaVoice() && !lhs.isMediaVoice())
                    return 1;
                else if (lhs.isTxEnabled() && !rhs.isTxEnabled())
                    return -1;
                else if (rhs.isTxEnabled() && !lhs.isTxEnabled())
                    return 1;
                else
                    return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
            }
        });
    }

    /**
     * Requests are shown in nick order ignoring case.
     */
    private void sortMediaRequestList() {
        Collections.sort(mMediaRequestList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
            }
        });
    }


    /**
     * Matches either the camera media id or the app-sharing id; null when no media user has it.
     */
    private ChannelUser findUserByMediaId(int mediaId) {
        ChannelUser userFound = null;
        for (ChannelUser u : mMediaUserList) {
            if ((u.getMediaId() == mediaId) || (u.getAppSharingId() == mediaId)) {
                userFound = u;
                break;
            }
        }
        return userFound;
    }

    /**
     * Case-insensitive linear search returning null when absent; the nick must not be null.
     */
    private ChannelUser findUserByNick(String nickname, List<ChannelUser> list) {
        nickname = nickname.toLowerCase();

        for (ChannelUser u : list) {
            if (u.getNickname().toLowerCase().equals(nickname)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Copies the new media list, fills display names from the user list, and for owners and
     * operators syncs the bot state: a bot among media users means playing, and no bot while
     * playing means stopped. Other states such as recording are left alone when no bot is found.
     */
    private void setMediaUsers(List<ChannelUser> list) {
        boolean botFound = false;
        ChannelUser userReference;

        if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers");

        mMediaUserList.clear();
        mMediaUserList.addAll(list);

        // Verify if the Bot is playing
        for (ChannelUser u : mMediaUserList) {
            if (u == null) {
                continue;
            }

            if (AppController.DEBUG) Log.d("CLSLOG", "setMediaUsers -> " + u.getNickname());
            if (AppController.DEBUG)
                Log.d("CLSLOG", "setMediaUsers - mAppController.isMyChannel()" + mAppController.isMyChannel());
            if (AppController.DEBUG)
                Log.d("CLSLOG",
                        "setMediaUsers - mAppController.isBot(u.getNickname())" +
                                mAppController.isBot(u.getNickname()));

            // Try to load user name
            userReference = findUserByNick(u.getNickname(), mUserList);
            if (userReference != null) {
                if (userReference.getName() != null) {
                    if (!userReference.getName().isEmpty()) {
                        u.setName(userReference.getName());
                    }
                }
            }

            if (!mAppController.isMyChannel() && !mAppController.isIAmOperator()) {
                continue;
            }

            if (mAppController.isBot(u.getNickname())) {
                botFound = true;
                mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING);
                setupClsControls();
            }
        }

        // Verify if the Bot stopped to play
        if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
            if (!botFound) {
                if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING)) {
                    mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED);
                    setupClsControls();
                }
            }
        }

        if (AppController.DEBUG)
            Log.d("CLSLOG", "setMediaUsers - userList.size(): " + mMediaUserList.size());

        userReference = findUserByNick(mAppController.getAppSettings().getUserInfo().getNick(), mMediaUserList);
        if (userReference != null) {
            if (AppController.DEBUG)
                Log.d("CLSLOG", "setMediaUsers - mAppController.isAudioOnly(): " + mAppController.isAudioOnly());
            if (AppController.DEBUG)
                Log.d("CLSLOG", "setMediaUsers - mAppController.isCameraEnabled(): " + mAppController.isCameraEnabled());
        } else {
            if (AppController.DEBUG)
                Log.d("CLSLOG", "setMediaUsers - ragmentInVideoCall.hideCameraPreview()");
        }
    }

    /**
     * Fades over 500 ms and sets GONE at the end; the pending auto-hide is dropped so it cannot
     * run again.
     */
    private void hideOverlay() {
        overlay.clearAnimation();

        overlay.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");
                        overlay.setVisibility(View.GONE);
                        controllersIsVisible = false;
                    }
                });
        overlayHandler.removeCallbacks(overlayRunnable);
    }

    /**
     * Fades in over 300 ms and only after the fade schedules the hide, so a delay of 3000 hides it
     * about 3.3 s after the call.
     */
    private void showOverlay(final long delay) {
        overlay.setVisibility(View.VISIBLE);
        overlay.clearAnimation();

        overlay.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        controllersIsVisible = true;
                        overlayHandler.removeCallbacks(overlayRunnable);
                        overlayHandler.postDelayed(overlayRunnable, delay);
                    }
                });
    }

    /**
     * On TV the full overlay stays VISIBLE at alpha 0, so the hover listener set in setupButtons
     * can still bring it back.
     */
    private void hideOverlayFull() {
        overlayFull.clearAnimation();

        overlayFull.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (AppController.DEBUG) Log.d("ADLOG", "hideOverlay: onAnimationEnd");
                        if (!mAppController.getAppSettings().isTv()) {
                            overlayFull.setVisibility(View.GONE);
                        }
                        controllersFullIsVisible = false;
                    }
                });
        overlayFullHandler.removeCallbacks(overlayFullRunnable);
    }

    /**
     * A delay of 0 or less leaves the full overlay up with no auto-hide.
     */
    private void showOverlayFull(final long delay) {
        overlayFull.setVisibility(View.VISIBLE);
        overlayFull.clearAnimation();

        overlayFull.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        controllersFullIsVisible = true;
                        overlayFullHandler.removeCallbacks(overlayFullRunnable);
                        if (delay > 0) {
                            overlayFullHandler.postDelayed(overlayFullRunnable, delay);
                        }
                    }
                });
    }

    /**
     * Shows the chat badge only when another tab is selected and chats are unread; otherwise it
     * hides it and zeroes the chat count. The conference badge shows for pending requests or
     * unread private messages off that tab; hiding it zeroes only the request count.
     */
    private void refreshBadges() {
        if ((mTabsLayout.getSelectedTabPosition() != TAB_CHAT_ID) && (numOfUnreadChat > 0)) {
            imgChatBadge.setVisibility(View.VISIBLE);
        } else {
            imgChatBadge.setVisibility(View.INVISIBLE);
            numOfUnreadChat = 0;
        }

        if ((mTabsLayout.getSelectedTabPosition() != TAB_CONFERENCE_ID) && ((numOfNotVisualizedRequests > 0) || (numOfUnreadPrivateMessages > 0))) {
            imgConferenceBadge.setVisibility(View.VISIBLE);
        } else {
            imgConferenceBadge.setVisibility(View.INVISIBLE);
            numOfNotVisualizedRequests = 0;
        }
    }

    /**
     * Gives each tab a custom view with icon and badge, keeps the chat and conference badges for
     * refreshBadges, and tints the chat icon as the initial selection.
     */
    private void setupTabs() {
        int[] tabIcons = {R.drawable.ic_chat_public_white_24px,
                R.drawable.ic_person_cam_white_24dp,
                R.drawable.ic_settings_white_24dp
        };
        hideInviteButton();
        // tab_alpha is stored as a percent, so 40 gives 0.4, applied to the expand-chat button
        // while a tab other than chat is selected.
        final float alpha = getResources().getInteger(R.integer.tab_alpha) / 100f;
        for (int i = 0; i < tabIcons.length; i++) {
            final FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);
            final ImageView tabIcon = tabView.findViewById(R.id.tabIcon);
            tabIcon.setImageDrawable(ContextCompat.getDrawable(this, tabIcons[i]));
            tabIcon.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));
            switch (i) {
                case TAB_CHAT_ID:
                    imgChatBadge = tabView.findViewById(R.id.tabBadge);
                    tabIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                    break;
                case TAB_CONFERENCE_ID:
                    imgConferenceBadge = tabView.findViewById(R.id.tabBadge);
                    break;

            }
            TabLayout.Tab tab = mTabsLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(tabView);
            }
        }
        mTabsLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab == null) {
                    return;
                }
                // Selecting a tab closes the chat keyboard and media player, moves the pager and
                // hides the invite button and banner before the tab-specific branch decides what
                // to show again.
                tab.select();
                if (chatFragment != null) {
                    chatFragment.closeKeyboard();
                    chatFragment.stopMediaPlayer();
                }
                if (mPager != null) {
                    mPager.setCurrentItem(tab.getPosition(), true);
                }
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onTabSelected: " + tab.getPosition());
                }

                hideInviteButton();
                btnExpandChat.setAlpha(alpha);

                if (actionBannerActive && actionBannerView != null) {
                    actionBannerView.setVisibility(View.GONE);
                }

                switch (tab.getPosition()) {
                    case TAB_CHAT_ID:
                        numOfUnreadChat = 0;
                        refreshBadges();
                        if (actionBannerActive && actionBannerView != null) {
                            actionBannerView.setVisibility(View.VISIBLE);
                        }
                        btnExpandChat.setAlpha(1f);
                        break;
                    case TAB_CONFERENCE_ID:
                        numOfNotVisualizedRequests = 0;
                        // The invite button may be shown by either condition: the first covers
                        // calls run by me or an operator, the second owners, operators and public
                        // channels. Multicast never shows it.
                        if (mAppController.isCall() && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()) {
                            showInviteButton();
                        }
                        refreshBadges();
                        numOfUnreadPrivateMessages = 0;
                        if ((mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
                            showInviteButton();
                        }
                        refreshBadges();
                        break;
                }
                if (tab.getCustomView() != null) {
                    ImageView tabIcon = tab.getCustomView().findViewById(R.id.tabIcon);
                    tabIcon.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    ImageView tabIcon = tab.getCustomView().findViewById(R.id.tabIcon);
                    tabIcon.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shares using the current topic.
     */
    private void onShareClick() {
        AppController.getInstance().onShareClick(this, mChannelTopic);
    }

    /**
     * Marks the app state as leaving transmission and finishes; onDestroy performs the actual
     * leave.
     */
    @Override
    public void closeActivity(boolean mustPauseTransmission) {
        mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
        if (AppController.DEBUG) {
            Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        }
        finish();
    }

    /**
     * With self-voice the user starts transmitting directly, and a self-voice value under 3600
     * seconds schedules an automatic stop, so 120 stops after 120000 ms; 3600 or more sets no
     * limit. Without self-voice the hand is toggled and the button shows the new hand state.
     */
    private void requestMediaTx() {

        Logger.log("CALLBUG", "MyVideoActivity::requestMediaTx()");
        if (mAppController.getChannelData().isSelfVoiceEnabled()) {
            requestCollaborationClicked = true;
            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, false);
            removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
            int selfVoiceValue = mAppController.getChannelData().getSelfVoiceValue();

            if (selfVoiceValue < 3600) {
                removeSelfVoiceHandler.postDelayed(removeSelfVoiceRunnable, TimeUnit.SECONDS.toMillis(selfVoiceValue));
            }

        } else {
            mAppController.toggleHand();
            requestCollaborationClicked = mAppController.getHand();
            setActiveButton(btnRequestCollaboration, mAppController.getHand());
        }


    }

    /**
     * A user present in the channel gets the embedded private chat with a display name (or nick
     * when the name is empty) and a clickable profile; anyone else opens the separate
     * private-message screen.
     */
    @Override
    public void showPrivateMessage(String nickname, boolean isGroup) {
        ChannelUser user = findUserByNick(nickname, mUserList);

        if (user != null) {
            privateMessageFragment = PrivateMessageFragment.newInstance(nickname.toLowerCase());
            String title;
            if (user.getName() != null && !user.getName().isEmpty()) {
                // show name
                title = user.getName();
            } else {
                // show nickname
                title = user.getNickname();
            }
            privateMessageFragment.setUserName(title);
            privateMessageFragment.setInsideChannel(true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.private_message_fragment, privateMessageFragment)
                    .commit();
            privateMessageView.setVisibility(View.VISIBLE);

            // Opening the chat clears the user's unread flag, which moves them down in the sorted
            // list.
            user.setHasUnreadPrivateMessage(false);
            sortUserList();
            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            txtNamePrivateMessage.setText(title);
            txtNamePrivateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(nickname, true);
                }
            });
            imgAvatarPrivateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(nickname, true);
                }
            });

            imgAvatarPrivateMessage.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNickname().toLowerCase())));

            lastUserWithPrivateMessage = nickname;
            mAppController.setCurrentChattingUser(lastUserWithPrivateMessage);
            hideInviteButton();

        } else {
            Intent intentPvt = new Intent(this, MyPrivateMessageActivity.class);
            intentPvt.putExtra("EXTRA_TARGET_USER", nickname);
            intentPvt.putExtra("EXTRA_IS_GROUP", isGroup);
            startActivity(intentPvt);
        }
    }

    /**
     * Removes the embedded private chat, refreshes the user's private-chat flag from the database,
     * and restores the invite button where the conference tab allows it.
     */
    private void closePrivateMessage() {
        if (privateMessageFragment != null) {
            if (privateMessageFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(privateMessageFragment).commit();
            }
            privateMessageFragment.closeKeyboard();
        }
        privateMessageView.setVisibility(View.GONE);
        privateMessageFragment = null;

        if (lastUserWithPrivateMessage != null && !lastUserWithPrivateMessage.isEmpty()) {
            ChannelUser user = findUserByNick(lastUserWithPrivateMessage, mUserList);

            if (user != null) {
                user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(lastUserWithPrivateMessage));
                sortUserList();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }

        lastUserWithPrivateMessage = null;
        mAppController.setCurrentChattingUser(null);
        if (mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID && (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
            showInviteButton();
        }
    }

    private void hideTabBar() {
        mTabsLayout.setVisibility(View.GONE);

    }

    private void showTabBar() {
        mTabsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also stops swiping between tabs so the pager stays on its page while the toolbar is hidden.
     */
    @Override
    public void hideToolbar() {
        privateMessageToolbar.setVisibility(View.GONE);
        toolBarView.setVisibility(View.GONE);
        hideTabBar();
        mPager.setPagingEnabled(false);
        if (actionBannerActive && actionBannerView != null) {
            actionBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Swiping and the banner come back only when the chat is not expanded.
     */
    @Override
    public void showToolbar() {
        privateMessageToolbar.setVisibility(View.VISIBLE);
        toolBarView.setVisibility(View.VISIBLE);
        showTabBar();
        if (!fullScreenChat && actionBannerActive && actionBannerView != null) {
            actionBannerView.setVisibility(View.VISIBLE);
        }

        if (!fullScreenChat) {
            mPager.setPagingEnabled(true);
        }
    }

    @Override
    public void lockTabPaging() {
        mPager.setPagingEnabled(false);
    }

    @Override
    public void unlockTabPaging() {
        mPager.setPagingEnabled(true);
    }

    @Override
    public int getCurrentMediaId() {
        return mCurrentMediaId;
    }

    public void setCurrentMediaId(int mediaId) {
        this.mCurrentMediaId = mediaId;
    }

    /**
     * In landscape fullscreen both overlays hide after 3 s; otherwise the full overlay stays up.
     */
    @Override
    public void toggleOverlay() {
        if (controllersIsVisible) {
            hideOverlay();
        } else {
            showOverlay(3000L);
            if (isFullScreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showOverlayFull(3000L);
            } else {
                showOverlayFull(-1L);
            }
        }
    }

    @Override
    public boolean isOverlayActive() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    public void setSelectedMyCamPreview(boolean selected) {
        isSelectedMyCamPreview = selected;
    }

    @Override
    public boolean isSelectedMyCamPreview() {
        return isSelectedMyCamPreview;
    }

    /**
     * A positive dismissal shows the server error toast.
     */
    @Override
    public void onDlgInfoEventDismiss(DialogInfo info, boolean yes) {
        if (yes) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readings at or above half the sensor's range count as far, so with a 5 cm range 2.5 or more
     * is far. Near pauses sending and receiving video and remembers it; far resumes both only if
     * near paused them. Before Lollipop, with no proximity wake lock, the content is hidden and
     * shown by hand.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
            View view = content.getChildAt(0);
            View rootView = view.getRootView();

            if (event.values[0] >= event.sensor.getMaximumRange() / 2) {
                // Nothing is nearby
                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(false);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showSystemUI();
                    rootView.setBackgroundColor(AppController.getColor(this, R.color.white));
                    view.setVisibility(View.VISIBLE);
                }

                if (mTurnOnCameraOnProximity) {
                    mTurnOnCameraOnProximity = false;
                    resumeVideoTx();
                    mAppController.setVideoRx(true);
                }
            } else {
                // Something is near the sensor
                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(true);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    hideSystemUI();
                    rootView.setBackgroundColor(AppController.getColor(this, R.color.black));
                    view.setVisibility(View.INVISIBLE);
                }

                pauseVideoTx();
                mAppController.setVideoRx(false);
                mTurnOnCameraOnProximity = true;
            }

            // The outgoing-call screen updates its speaker state after each reading.
            if (outgoingCallFragment != null) {
                outgoingCallFragment.onSpeakerModeChange();
            }


        }
    }

    @Override
    public ResponseListener getResponseListener() {
        return mResponseListener;
    }

    /**
     * Any player state change redraws the cls controls.
     */
    @Override
    public void onPlayerStateChange(CloudStreamController.ClsState state) {
        setupClsControls();
    }

    /**
     * Removes any fragment with the same tag first, then adds the new one allowing state loss,
     * marks the quiz view open, locks portrait except on TV and closes keyboards. Failures are
     * printed.
     */
    @Override
    public void showQuizView(Fragment fragment, String tag, boolean slideAnimation) {
        closeQuizView(tag);
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (slideAnimation) {
                transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out,
                        R.anim.slide_top_in, R.anim.slide_bottom_out);
            }

            transaction.add(R.id.root, fragment, tag);
            transaction.commitAllowingStateLoss();
            isDisplayingQuizView = true;
            quizController.setViewOpen(true);
            if (!mAppController.getAppSettings().isTv()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (chatFragment != null) {
                chatFragment.closeKeyboard();
            }

            if (privateMessageFragment != null) {
                privateMessageFragment.closeKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no fragment under the tag the try block stops at the close call, leaving the flags as
     * they were; rotation is released in both cases except on TV.
     */
    @Override
    public void closeQuizView(String tag) {
        try {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            ((QuizBaseFragment) f).close();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out);
            transaction.remove(f);
            transaction.commitAllowingStateLoss();
            isDisplayingQuizView = false;
            quizController.setViewOpen(false);
        } catch (Exception e) {
        }

        if (!mAppController.getAppSettings().isTv()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public boolean isQuizActivityInForeground() {
        return isResumed;
    }

    /**
     * Safe to call repeatedly: a null controller returns at once.
     */
    @Override
    public void finishQuiz() {
        if (quizController == null) {
            return;
        }

        quizController.finish();
        quizController = null;
    }

    /**
     * Shows a non-cancelable dialog whose close button restores rotation. isFinishing is checked
     * again inside the runnable because the activity may start finishing before the posted work
     * runs.
     */
    @Override
    public void showQuizTooLateDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isFinishing()) {
                    return;
                }


                final AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this);
                View v = getLayoutInflater().inflate(R.layout.fragment_quiz_too_late, null);
                Button close = v.findViewById(R.id.btn_close);

                builder.setView(v);
                builder.setCancelable(false);

                try {
                    AlertDialog alertDialog = builder.show();
                    isDisplayingQuizView = true;
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDisplayingQuizView = false;
                            if (!mAppController.getAppSettings().isTv()) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                            alertDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                }

                if (!mAppController.getAppSettings().isTv()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (chatFragment != null) {
                    chatFragment.closeKeyboard();
                }

                if (privateMessageFragment != null) {
                    privateMessageFragment.closeKeyboard();
                }

            }
        });
    }


    /**
     * Same dialog pattern as showQuizTooLateDialog with the late-question layout.
     */
    @Override
    public void showQuizQuestionTooLateDialog() {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this );
                View v = getLayoutInflater().inflate( R.layout.fragment_question_too_late, null );
                final Button btClose = v.findViewById( R.id.btn_close );
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    final AlertDialog dialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            dialog.dismiss();
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    /**
     * Same dialog pattern with the slow-connection layout.
     */
    @Override
    public void showQuizNetworkFail() {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this );
                View v = getLayoutInflater().inflate( R.layout.fragment_quiz_slow_connection, null );
                final Button btClose = v.findViewById( R.id.btn_close );
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    final AlertDialog dialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            dialog.dismiss();
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    @Override
    public QuizController getQuizController() {
        return quizController;
    }

    /**
     * Asks for matches with ts 0, so a match dialog shows no date, then finishes the poll
     * controller; a failure to request matches is logged and finishing still happens.
     */
    @Override
    public void finishPoll( final String skey ) {
        try {
			getMatches(skey, 0);
        } catch( Exception e ) {
            Logger.logException( e );
        }
        if( pollController == null ) return;
        pollController.finish();
		pollController = null;
    }

    @Override
    public PollController getPollController() {
        return pollController;
    }

    /**
     * Mirrors showQuizView for polls; the slide animation is used only for the poll view itself.
     */
    @Override
    public void showPollView( Fragment fragment , String tag , boolean isPollView ) {
        closePollView( tag );

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if( isPollView )
                ft.setCustomAnimations( R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out );
            ft.add( R.id.root , fragment , tag );
            ft.commitAllowingStateLoss();
            isDisplayingQuizView = true;
			pollController.setViewOpen(true);
            if( !mAppController.getAppSettings().isTv() )
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            if( chatFragment != null )
                chatFragment.closeKeyboard();
            if( privateMessageFragment != null )
                privateMessageFragment.closeKeyboard();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors closeQuizView for polls.
     */
    @Override
    public void closePollView( String tag ) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag( tag );
            ((PollBaseFragment) fragment ).close();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations( R.anim.slide_top_in, R.anim.slide_bottom_out );
            ft.remove( fragment );
            ft.commitAllowingStateLoss();
            isDisplayingQuizView = false;
			pollController.setViewOpen(false);
        } catch( Exception e ) {}
        if( !mAppController.getAppSettings().isTv() )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
    }

    @Override
    public boolean isPollActivityInForeground() {
        return isResumed;
    }

    /**
     * Every row starts hidden; each required item shows its row with a missing or ok mark, and
     * location adds a requesting note while a location request is running. Both buttons leave the
     * channel, and the profile button also opens profile editing.
     */
    @Override
    public void showPollMissingRequirementsDialog( final Set<PollController.PollRequirements> pollRequirements , final Set<PollController.PollRequirements> missingParams ) {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this , R.style.DialogTransparent );
                View v = getLayoutInflater().inflate( R.layout.fragment_poll_missing_requirements , null );
                final Button btClose = v.findViewById( R.id.btn_close );
                final Button btGoProfile = v.findViewById( R.id.btn_go_profile );
                final View llGender = v.findViewById( R.id.gender );
                final View ivGenderYes = v.findViewById( R.id.gender_ok );
                final View ivGenderNo = v.findViewById( R.id.gender_missing );
                final View llAge = v.findViewById( R.id.age );
                final View ivAgeYes = v.findViewById( R.id.age_ok );
                final View ivAgeNo = v.findViewById( R.id.age_missing );
                final View llLocation = v.findViewById( R.id.location );
                final View ivLocationYes = v.findViewById( R.id.location_ok );
                final View ivLocationNo = v.findViewById( R.id.location_missing );
                final View tvRequestingLocation = v.findViewById( R.id.requesting_location );

                llGender.setVisibility( View.GONE );
                ivGenderYes.setVisibility( View.GONE );
                ivGenderNo.setVisibility( View.GONE );
                llAge.setVisibility( View.GONE );
                ivAgeYes.setVisibility( View.GONE );
                ivAgeNo.setVisibility( View.GONE );
                llLocation.setVisibility( View.GONE );
                ivLocationYes.setVisibility( View.GONE );
                ivLocationNo.setVisibility( View.GONE );
                tvRequestingLocation.setVisibility( View.GONE );

                if( pollRequirements.contains( PollController.PollRequirements.GENDER ) ) {
                    llGender.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.GENDER ) )
                        ivGenderNo.setVisibility( View.VISIBLE );
                    else
                        ivGenderYes.setVisibility( View.VISIBLE );
                }

                if( pollRequirements.contains( PollController.PollRequirements.AGE ) ) {
                    llAge.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.AGE ) )
                        ivAgeNo.setVisibility( View.VISIBLE );
                    else
                        ivAgeYes.setVisibility( View.VISIBLE );
                }

                if( pollRequirements.contains( PollController.PollRequirements.LOCATION ) ) {
                    llLocation.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.LOCATION ) )
                        ivLocationNo.setVisibility( View.VISIBLE );
                    else
                        ivLocationYes.setVisibility( View.VISIBLE );
					
					if( mAppController.isRequestingLocation() )
						tvRequestingLocation.setVisibility( View.VISIBLE );
                }

                builder.setView( v );
                builder.setCancelable( false );
				if( missingRequirementsDialog != null ) {
					try {
						missingRequirementsDialog.dismiss();
					} catch( Exception e ) {}
				}
                try {
					missingRequirementsDialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							if( missingRequirementsDialog != null )
								missingRequirementsDialog.dismiss();
                            closeActivity( false );
                        }
                    } );
                    btGoProfile.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							if( missingRequirementsDialog != null )
								missingRequirementsDialog.dismiss();
							closeActivity( false );
							Intent intent = new Intent( MyVideoActivity.this , ProfileActivity.class );
                            intent.putExtra( "EXTRA_EDIT_PROFILE" , true );
                            startActivity( intent );
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    /**
     * Year difference minus one when this year's birthday is still ahead: born in month 6 of year
     * Y and asked in month 3 of year Y + 30 gives 30 - 1 = 29. A stored birth date of 0 yields 0.
     */
    @Override
    public int getAge() {
        long birthDateMillis = mAppController.getAppSettings().getUserInfo().getBirthDate();
        int age = 0;

        if( birthDateMillis != 0 ) {
            Calendar birthDate = Calendar.getInstance();
            birthDate.setTimeInMillis( birthDateMillis );
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis( System.currentTimeMillis() );
            age = today.get( Calendar.YEAR ) - birthDate.get( Calendar.YEAR );

            if ( birthDate.get( Calendar.MONTH ) > today.get( Calendar.MONTH ) || ( birthDate.get( Calendar.MONTH ) == today.get( Calendar.MONTH ) && birthDate.get( Calendar.DAY_OF_MONTH ) > today.get( Calendar.DAY_OF_MONTH ) ) )
                age--;
        }

        return age;
    }

    /**
     * m or f in either case become lowercase, any other non-empty value becomes o, and null or
     * empty gives an empty string.
     */
    @Override
    public String getGender() {
        String genderFromProfile = mAppController.getAppSettings().getUserInfo().getGender();
        String gender = "";
        if( genderFromProfile != null && !genderFromProfile.isEmpty() ) {
            switch( genderFromProfile ) {
                case "m":
                case "M":
                case "f":
                case "F":
                    gender = genderFromProfile.toLowerCase();
                    break;
                default:
                    gender = "o";
            }
        }
        return gender;
    }

    /**
     * Null becomes an empty string for the poll requirements check.
     */
    @Override
    public String getLocation() {
        String location = mAppController.getAppSettings().getLocation();
        if( location == null ) location = "";
        return location;
    }
	
	/**
	 * Reads the poll saved for this channel; if present, its data.skey and optional data.ts (0
	 * when absent) are used to check matches. Parse errors are printed.
	 */
	private void verifyPendingMatches() {
		final String sPoll = MyDatabaseHelper.getInstance().getChannelPoll( mAppController.getChannel() );
		if( sPoll == null || sPoll.isEmpty() ) return;
		try {
			Logger.log( "POLLLOG" , "DB.getChannelPoll: " + sPoll );
		} catch( Exception e ) {}
		try {
			JSONObject data = new JSONObject( sPoll ).getJSONObject( "data" );
			final String skey = data.getString( "skey" );
			final long ts = data.optLong( "ts" , 0l );
			getMatches( skey, ts );
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * Asks the poll service for matches of skey and shows the result dialog; the reply callback
	 * posts the dialog to the UI thread.
	 */
	private void getMatches( final String skey , final long ts ) throws Exception {
        mAppController.getPollServicesController().getMatches( skey , new ResponseListener() {
            @Override
            public void onSuccess( Object response , NotificationParams.NotificationType notificationType ) throws JSONException {
                try {
                    Logger.log( "POLLLOG" , response.toString() );
                } catch( Exception e ) {}
                JSONObject json = ( ( JSONObject ) response ).getJSONObject( "body" );
                JSONObject data = json.getJSONObject( "data" );
                // An expired poll clears the saved poll and shows the expired dialog instead of
                // matches.
                if( data.optLong( "expired_at", 0 ) != 0 ) {
                    MyDatabaseHelper.getInstance().setChannelPoll( mAppController.getChannel() , 0 , "" );
					showExpiredMatch();
                    return;
                }
                JSONArray matches = data.optJSONArray( "matches" );
                JSONArray dislikes = data.optJSONArray( "dislikes" );
                JSONArray likes = data.optJSONArray( "likes" );
                // Matches that were already liked or disliked are not pending
                List<String> lMatches = new ArrayList<>();
                // Each match's avatar cache is invalidated so fresh avatars load; matches already
                // liked or disliked are then removed.
                if( matches != null )
                    for( int i = 0 ; i < matches.length() ; i++ ) {
                        JSONObject oMatch = matches.getJSONObject( i );
						String nick = oMatch.getString( "nick" );
						AppController.invalidateUserAvatarCache( nick );
                        lMatches.add( nick );
                    }
                if( dislikes != null )
					for( int i = 0 ; i < dislikes.length() ; i++ ) {
						lMatches.remove(dislikes.getString(i));
					}
				if( likes != null )
					for( int i = 0 ; i < likes.length() ; i++ ) {
						lMatches.remove( likes.getString( i ) );
					}
                // Any remaining match shows the dialog with an open button; none clears the saved
                // poll and shows the empty message.
                if( lMatches.size() > 0 ) {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
							createMatchMessage( skey, ts, true );
                        }
                    } );
                } else {
					MyDatabaseHelper.getInstance().setChannelPoll( mAppController.getChannel() , 0 , "" );
					runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
							createMatchMessage( skey, ts, false );
                        }
                    } );
				}
            }

            @Override
            public void onError( @Nullable ResponseError error , @Nullable Object details , NotificationParams.NotificationType notificationType ) {
                try {
                    Logger.log( "POLLLOG" , details.toString() );
                } catch( Exception e ) {}
            }
        } );
    }
	
	/**
	 * Without matches shows the empty message and hides the open button; with matches and a
	 * non-zero ts fills the message with date and time, using hh:mm a or HH:mm (kk:mm up to Jelly
	 * Bean MR1). With matches and ts 0 the layout's default text stays.
	 */
	@Override
    public void createMatchMessage( final String skey , final long ts , final boolean hasMatches) {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            public void run() {
                if( isFinishing() ) return;
				if( openMatchesDialog != null ) {
					try {
						openMatchesDialog.dismiss();
					} catch( Exception e ) {}
				}
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this , R.style.DialogTransparent );
                View v = getLayoutInflater().inflate( R.layout.fragment_poll_open_matches , null );
                final Button btClose = v.findViewById( R.id.btn_close );
                final Button btOpenMatches = v.findViewById( R.id.btn_open_matches );
				final TextView tvMessage = v.findViewById( R.id.message );
				if( !hasMatches ) {
					tvMessage.setText( getString( R.string.poll_open_empty_matches_dialog_message ) );
					btOpenMatches.setVisibility( View.GONE );
				} else if( ts != 0 ) {
					String formattedMsg = getString( R.string.poll_open_matches_dialog_message_with_date );
					DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM , Locale.getDefault() );
					String sDate = dateFormat.format( ts );
					String sHoursFormat = "hh:mm a";
					if( android.text.format.DateFormat.is24HourFormat( MyVideoActivity.this ) ) {
						sHoursFormat = "HH:mm";
						if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 )
							sHoursFormat = "kk:mm";
					}
					String sTime = android.text.format.DateFormat.format( sHoursFormat , ts ).toString();
					String sResult = sDate.concat( " " ).concat( sTime );
					tvMessage.setText( String.format( formattedMsg , sResult ) );
				}
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    openMatchesDialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
								setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							openMatchesDialog.dismiss();
                        }
                    } );
                    btOpenMatches.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
								setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            openMatchesDialog.dismiss();
							Intent intent = new Intent( MyVideoActivity.this , MatchesActivity.class );
                            intent.putExtra( "EXTRA_SKEY" , skey );
                            startActivity( intent );
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

	/**
	 * Non-cancelable dialog with a close button that restores rotation.
	 */
	@Override
	public void showExpiredMatch() {
		if(isFinishing())
			return;

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(isFinishing())
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoActivity.this, R.style.DialogTransparent);
				View view = getLayoutInflater().inflate(R.layout.fragment_poll_expired_matches, null);
				final Button button = view.findViewById(R.id.btn_close);

				builder.setView(view);
				builder.setCancelable(false);

				try {
					final AlertDialog dialog = builder.show();

					isDisplayingQuizView = true;

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isDisplayingQuizView = false;
							if(!mAppController.getAppSettings().isTv())
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							dialog.dismiss();
						}
					});
				}catch (Exception e) {}

				if(!mAppController.getAppSettings().isTv())
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				if (chatFragment != null) chatFragment.closeKeyboard();
				if (privateMessageFragment != null) privateMessageFragment.closeKeyboard();
			}
		});
	}

	/**
	 * Refreshes avatar and name of the last viewed user in both lists from the database, and
	 * retints the follow button when that user owns the channel.
	 */
	@Override
	public void onProfileClose() {
		super.onProfileClose();

		MyUser user = MyDatabaseHelper.getInstance().getUser(mLastProfileViewedNick);

		ChannelUser u = findUserByNick(user.getNick(), mUserList);
		if (u != null) {
			u.setAvatarId(user.getAvatarId());
			u.setName(user.getName());
			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}

		u = findUserByNick(user.getNick(), mMediaUserList);
		if (u != null) {
			u.setAvatarId(user.getAvatarId());
			u.setName(user.getName());
			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}


		if(mAppController.getChannelOwnerNick() != null && mLastProfileViewedNick.equalsIgnoreCase(mAppController.getChannelOwnerNick())) {
			final MyUser myUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

			if(myUser != null && myUser.isFollowing())
				btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this,R.color.accentColor));
			else
				btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this,R.color.white));
		}
	}

	/**
	 * Copies the irm flag and avatar to the media user with the same nick, and records the channel
	 * owner as current media user if none is set yet.
	 */
	private void updateMediaUserDetails(ChannelUser user) {

		if (user == null || user.getNickname() == null || user.getNickname().isEmpty())
			return;

		for (ChannelUser mediaUser : mMediaUserList) {
			if (user.getNickname().equalsIgnoreCase(mediaUser.getNickname())) {
				mediaUser.setIrmUser(user.isIrmUser());
				mediaUser.setAvatarId(user.getAvatarId());

				if (conferenceFragment != null) {
					conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
				}
				break;
			}
		}

		String ownerNick = mAppController.getChannelOwnerNick();
		if (ownerNick != null && user.getNickname().equalsIgnoreCase(ownerNick) && currentMediaUser == null) {
			currentMediaUser = user;
		}
	}

	/**
	 * Selects the media in the video fragment, passing true as the second argument when the id is
	 * 0, then refreshes the media users view.
	 */
	@Override
	public void setMediaIdRx(int mediaId) {

		if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - mediaId: " + mediaId);

		videoFragment.selectMedia((long) mediaId, (mediaId == 0));

		updateMediaUsersView(mediaId);
	}

	/**
	 * Stores the id, marks the camera preview, and when a media user matches, makes them the
	 * current media user.
	 */
	private void updateMediaUsersView(int newMediaId) {
		mCurrentMediaId = newMediaId;

		// -1 marks the local camera preview
		if (mCurrentMediaId == -1)
			setSelectedMyCamPreview(true);
		else
			setSelectedMyCamPreview(false);

		if (conferenceFragment != null)
			conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);

		/*
			Update currentMediaUser with ChannelUser.
			It will hold media owner details like avatarID and irmUser status
		 */
		ChannelUser u = findUserByMediaId(newMediaId);
		if (u != null) {
			if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getNickname: " + u.getNickname());
			if (AppController.DEBUG) Log.d("MyVideoActivity", "onMessageMediaIdRx - u.getMediaId: " + u.getMediaId());

			currentMediaUser = u;

			// Personal channels show the media owner's avatar
			if(mAppController.isPersonal())
				changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(u.getNickname())));
		}
	}




	/**
	 * Creates the low-importance channel used by the ongoing notification on Android O and later;
	 * earlier versions need no channel.
	 */
	private void setupNotifications() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String name = getString(R.string.inside_channel_notification_channel);

			NotificationChannel channel = new NotificationChannel("inside_channel_notification_channel", name, NotificationManager.IMPORTANCE_LOW);

			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Rebuilds and reposts the ongoing notification. Both pending intents use request code 10 but
	 * differ in action, so they stay distinct: the body reopens this activity, and the exit action
	 * delivers CLOSE_ACTION to onNewIntent. The text falls back to the channel name without a
	 * topic; errors are swallowed.
	 */
	private void showNotification() {

		try {

			notificationStarted = true;

			PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 10, new Intent(this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					, 0);

			PendingIntent pIntentClose = PendingIntent.getActivity(
					this, 10,
					new Intent(this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(CLOSE_ACTION),
					0);


			String s = String.format("%s",mChannelTopic == null || mChannelTopic.isEmpty() ? mAppController.getChannel() : mChannelTopic);

			mNotificationBuilder = new NotificationCompat.Builder(this, "inside_channel_notification_channel");
			mNotificationBuilder
					.setSmallIcon(R.drawable.ic_logo_white_36dp)
					.setColor(AppController.getColor(this, R.color.mainColor))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					.setWhen(AppController.getInstance().getCurrentTimeMillis())
					.setContentIntent(pendingIntent)
					.setTicker(s)
					.setContentText(s)
					.setOngoing(true);

			mNotificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_exit_live_stream), pIntentClose);

			// Owners of the channel or call get one label while the bot state is stopped and the
			// viewers' label otherwise.
			if (mAppController.isMyChannelOrCall()) {

				String text = !mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED) ? "Assistindo" : "Transmitindo";

				mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), text));
			} else {
				String text = "Assistindo";
				mNotificationBuilder.setContentTitle(String.format("%s - %s", getText(R.string.app_name), text));
			}

			if (mNotificationManager != null) {
				mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), mNotificationBuilder.build());
			}

		}catch (Exception e) {}
	}

	/**
	 * On O and later the same id is reused for the app's main notification instead of being
	 * cancelled.
	 */
	private void hideNotification() {

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNotificationManager.notify(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
			} else {
				mNotificationManager.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
			}
		} catch (Exception ignored){}
	}


	/**
	 * Removes the user locally only when the controller accepted the kick.
	 */
	@Override
	public void requestKick(String nick, String actionReason) {

		if(mAppController.requestKick(nick, actionReason)) {
			removeUserFromList(nick, mUserList);
			sortUserList();

			if (conferenceFragment != null) {
				conferenceFragment.updateUserView(mMediaUserList,mMediaRequestList,mUserList);
			}
		}
	}

	@Override
	public void showProfile(String userNick) {
		showProfile(userNick, false);
	}

	/**
	 * Pops the top back-stack entry unless the ban list is open, so a profile opened from the ban
	 * list stacks on top of it. Viewers get a read-only profile when the channel lacks mobile
	 * mode.
	 */
	public void showProfile(String userNick, boolean isReadOnly) {

		if(channelBanUserList == null)
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

		mLastProfileViewedNick = userNick;

		if(!mAppController.getChannelData().isMobileEnabled() && !mAppController.isIAmOperator())
			isReadOnly = true;

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ProfileFragment.newInstance(userNick.toLowerCase(), isReadOnly))
				.addToBackStack("profile_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}


	/**
	 * Each setup screen replaces the top back-stack entry with its fragment under the root and
	 * hides the keyboard; nothing happens while finishing.
	 */
	@Override
	public void showSelectActivityPeriodFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, SelectChannelActivityPeriodFragment.newInstance())
				.addToBackStack("select_activity_period_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}

	/**
	 * Same pattern for the welcome message screen.
	 */
	@Override
	public void showWelcomeMessageSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChangeWelcomeMessageFragment.newInstance())
				.addToBackStack("change_welcome_message_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

	/**
	 * Same pattern for the banner screen.
	 */
	@Override
	public void showBannerSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChangeBannerFragment.newInstance())
				.addToBackStack("change_banner_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

	/**
	 * Same pattern for the ban list, which attaches through onChannelBanUserListFragmentAttach.
	 */
	@Override
	public void showBanListFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChannelBanUserListFragment.newInstance())
				.addToBackStack("channel_ban_list_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}




	/**
	 * Same pattern for event setup.
	 */
	@Override
	public void showChannelEventSetupFragment() {
		if(isFinishing())
			return;

		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ChannelEventSetupFragment.newInstance())
				.addToBackStack("channel_event_setup_fragment")
				.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}
/**
 * Same pattern, but without the finishing check and with a failed transaction printed instead of
 * thrown.
 */
@Override
	public void showAVSettings() {

		try {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.root, AVSettingsFragment.newInstance())
					.addToBackStack("av_settings_fragment")
					.commit();

		}catch (Exception e) {
			e.printStackTrace();
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}
/**
 * Adds TimePickerFragment in the same way as showAVSettings.
 */
@Override
	public void showDatePicker() {
		try {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0)
				getSupportFragmentManager().popBackStack();

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.root, TimePickerFragment.newInstance())
					.addToBackStack("time_picker_fragment")
					.commit();

		}catch (Exception e) {
			e.printStackTrace();
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

	}

    /**
     * Runs on successful entry and when operator modes change. The guarded part runs once per
     * sign-in: owners of the channel or call push visibility, topic and invites; my call starts
     * transmission; owners and operators get cls and topic controls. The rest runs each time:
     * current channel, notification once, names and avatars.
     */
    private void setupMyChannel( String channelUrl, final int result,
                                 final int flag) {
        Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel()");
        if (!mChannelAlreadySetup) {
            if (mAppController.isMyChannelOrCall()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannelOrCall (1)");
                mAppController.setChannelVisibility(isPrivate);
                if (mChannelTopicToChange != null) {
                    mAppController.setChannelTopic(mChannelTopicToChange);
                }
                mAppController.sendPendingInvites();
                if (mAppController.isCall() && mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()) {
                    showInviteButton();
                }
                if (outgoingCallFragment != null) {
                    outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.RINGING);
                }
                // Only owners of the channel or call mark the setup as done, so for other users
                // the guarded block runs again on each call.
                setupClsControls();
                mChannelAlreadySetup = true;
            }
            if (mAppController.isMyCall()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyCall (2)");
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, true);
            } else if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannel || isIAmOperator (3)");
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);
                // Transmission starts here only for the user's own channel, and only when the
                // enter flag is 0 or mTxEnabled is set; operators just get the controls.
                if (mAppController.isMyChannel() && (flag == 0 || mTxEnabled)) {
                    mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, true);
                }
            } else {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - else (4)");
            }
            // The media state is requested again so the lists reflect the new transmission.
            mAppController.requestMediaState();
            mAppController.setLastInviteClicked(null);
        }
        if (optionsFragment != null) {
            optionsFragment.updateSwitches();
        }
        mCurrentChannel = mAppController.getChannel();
        if (!notificationStarted) {
            showNotification();
        }
        // A channel ending in the user-channel suffix belongs to a user: like and follow show, and
        // the owner's avatar loads from the name without the suffix, which is also the title, so
        // nameS with suffix S gives name.
        try {
            if (mAppController.getChannel().endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                mLikeView.setVisibility(View.VISIBLE);
                mFollowView.setVisibility(View.VISIBLE);
            }
            String channel = mAppController.getChannel();
            if (channel.endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                channel = channel.substring(0, channel.length() - mAppController.getAppSettings().getUserChannelSuffix().length());
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(channel)));
            } else {
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
            }
            txtUserName.setText(channel);
            txtSubtitleFullChat.setText(channel);
            Uri avatarUri;
            // Audio-only calls use a fixed call avatar, personal channels the owner's avatar, and
            // others the channel avatar.
            if (mAppController.isCall() && mAppController.isAudioOnly()) {
                avatarUri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big)
                                               .build().getSourceUri();
                changeBitmap(avatarUri);
            } else if (mAppController.isPersonal()) {
                String channelOwnerNick = mAppController.getChannelOwnerNick();
                if (channelOwnerNick != null) {
                    avatarUri = Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(channelOwnerNick));
                    changeBitmap(avatarUri);
                }
            } else {
                avatarUri = Uri.parse(AppController.getInstance().getAppSettings()
                                                   .getChannelAvatarThumbUri(mAppController.getChannel()));
                changeBitmap(avatarUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success stores the playlist, redraws and clears the callback lock; on error the controls
     * stay locked until another load succeeds.
     */
    private void loadClsMediaPlaylist() {
        mClsCtrl.getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                mPlaylist = playlist;
                setupClsControls();
                unlockClsControls(true);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
            }
        });
    }

    /**
     * Paused playback resumes; any other state starts playing. The controls stay disabled until
     * the reply.
     */
    private void clsPlay() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPlay");
        lockClsControls();
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            mClsCtrl.resume(new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void voidValue) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                         .show();
                    unlockClsControls();
                }
            });
        } else {
            mClsCtrl.play(false, new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void voidValue) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                         .show();
                    unlockClsControls();
                }
            });
        }
    }

    /**
     * Disables the controls until the pause reply; errors show a toast.
     */
    private void clsPause() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPause");
        lockClsControls();
        mClsCtrl.pause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }
    /**
     * Disables the controls until the stop reply; errors show a toast.
     */
    private void clsStop() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsStop");
        lockClsControls();
        mClsCtrl.stop(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }
    /**
     * Sets the state to recording before the request so the controls switch at once, and restores
     * the previous state if it fails; success restarts the elapsed time from 0.
     */
    private void clsRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsRecord");

        lockClsControls();
        final CloudStreamController.ClsState lastState = mClsCtrl.getCurrentClsState();
        mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
        mClsCtrl.recordStart(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                mClsCtrl.setCurrentClsState(lastState);
                unlockClsControls();
            }
        });
    }

    /**
     * Stops the elapsed-time loop on success without resetting it.
     */
    private void clsPauseRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPauseRecord");
        lockClsControls();
        mClsCtrl.recordPause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    /**
     * Restarts the elapsed-time loop without resetting, so elapsed time continues.
     */
    private void clsResumeRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsResumeRecord");
        lockClsControls();
        mClsCtrl.recordResume(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    /**
     * Stops with true and, unlike clsStopRecord, does nothing with the returned file id.
     */
    private void clsCancelRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
        lockClsControls();
        mClsCtrl.recordStop(true, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    /**
     * On success tags the returned file and offers to add it to the playlist; setRecordFileInfo
     * reads the elapsed seconds before they are reset.
     */
    private void clsStopRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsStopRecord");
        lockClsControls();
        mClsCtrl.recordStop(false, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {

                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                setRecordFileInfo(recordFileId);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    /**
     * Tags are short date, time and topic, so a 24-hour device gives a time like 14:05:09; errors
     * dismiss dialogs.
     */
    private void setRecordFileInfo(final String fileId) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String timePattern = "hh:mm:ss a";
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            timePattern = "HH:mm:ss";
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                timePattern = "kk:mm:ss";
            }
        }
        String tags = String.format("%s %s %s", dateFormat.format(System.currentTimeMillis()),
                                    android.text.format.DateFormat.format(timePattern, System.currentTimeMillis()),
                                    mChannelTopic);
        mClsCtrl.updateLibraryFile(
                fileId,
                tags,
                clsRecordTimerSeconds,
                new SimpleResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void voidValue) {
                        addRecordFileToPlaylist(fileId);
                    }

                    @Override
                    public void onError(CloudStreamError error) {
                        Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                             .show();
                        dismissDialogs();
                    }
                });
    }

    /**
     * Confirmation dialog; adding reloads the playlist so the new item can be played.
     */
    private void addRecordFileToPlaylist(final String fileId) {
        dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this).setTitle("Gravação finalizada")
                                                    .setMessage("Deseja adicionar a gravação à sua playlist?")
                                                    .setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            mClsCtrl.addPlaylistFile(
                                                                    fileId,
                                                                    new SimpleResponseListener<ClsMedia>() {
                                                                        @Override
                                                                        public void onSuccess(ClsMedia media) {
                                                                            loadClsMediaPlaylist();
                                                                        }

                                                                        @Override
                                                                        public void onError(CloudStreamError error) {
                                                                            Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                                                                                 .show();
                                                                        }
                                                                    });
                                                        }
                                                    })
                                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .create();
        if (!isFinishing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Hides every transport button, then shows those for the state: stopped gives play and record,
     * playing gives pause and stop, playing-paused play and stop, recording pause-record and
     * stop-record, recording-paused record and stop-record. Playlist is always shown.
     */
    @Override
    public void setupClsControls() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG",
                                       "setupClsControls: cls state: " + mClsCtrl.getCurrentClsState());

        btnClsPlay.setVisibility(View.GONE);
        btnClsPause.setVisibility(View.GONE);
        btnClsStop.setVisibility(View.GONE);

        btnClsRecord.setVisibility(View.GONE);
        btnClsRecordPause.setVisibility(View.GONE);
        btnClsRecordStop.setVisibility(View.GONE);
        txtClsRecDuration.setVisibility(View.GONE);

        btnClsPlaylist.setVisibility(View.VISIBLE);
        switch (mClsCtrl.getCurrentClsState()) {
            case CLS_STATE_BOT_STOPPED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
                }
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsRecord.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
                }
                btnClsPause.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING_PAUSED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
                }
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
                }
                btnClsRecordPause.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING_PAUSED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
                }
                btnClsRecord.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // A loaded empty playlist hides play.
        if (mPlaylist != null && mPlaylist.getSize() == 0) {
            btnClsPlay.setVisibility(View.GONE);
        }

        // Record is hidden without a media-voice user, or when that user is the bot.
        if (!mAppController.hasMediaVoiceUser()) {
            btnClsRecord.setVisibility(View.GONE);
        } else {
            String botName = mAppController.getMediaVoiceUser()
                                            .getNickname();
            if (botName != null && mAppController.isBot(botName)) {
                btnClsRecord.setVisibility(View.GONE);
            }
        }

        // A plain lock or unlock; a callback lock set earlier keeps the controls locked.
        if (connectionLost) {
            lockClsControls();
        } else {
            unlockClsControls();
        }
        showNotification();
    }

    @Override
    public void lockClsControls() {
        lockClsControls(false);
    }

    /**
     * Disables and dims the six transport buttons; the playlist button is not touched. A callback
     * lock also sets forceLocked.
     */
    public void lockClsControls(boolean byCallback) {
        if (AppController.DEBUG) Log.d("CLSLOG", "lockClsControls");
        if (byCallback) {
            forceLocked = true;
        }
        btnClsPlay.setEnabled(false);
        btnClsPause.setEnabled(false);
        btnClsStop.setEnabled(false);
        btnClsRecord.setEnabled(false);
        btnClsRecordPause.setEnabled(false);
        btnClsRecordStop.setEnabled(false);

        btnClsPlay.setAlpha(0.5f);
        btnClsPause.setAlpha(0.5f);
        btnClsStop.setAlpha(0.5f);
        btnClsRecord.setAlpha(0.5f);
        btnClsRecordPause.setAlpha(0.5f);
        btnClsRecordStop.setAlpha(0.5f);
    }
    @Override
    public void unlockClsControls() {
        unlockClsControls(false);
    }
    /**
     * A plain unlock is ignored while a callback lock is active; a callback unlock clears it. Both
     * enable and restore all buttons, including playlist.
     */
    public void unlockClsControls(boolean byCallback) {
        if (AppController.DEBUG) Log.d("CLSLOG", "unlockClsControls");
        if (forceLocked && !byCallback) {
            return;
        }
        if (byCallback) {
            forceLocked = false;
        }
        btnClsPlay.setEnabled(true);
        btnClsPause.setEnabled(true);
        btnClsStop.setEnabled(true);
        btnClsRecord.setEnabled(true);
        btnClsRecordPause.setEnabled(true);
        btnClsRecordStop.setEnabled(true);
        btnClsPlaylist.setEnabled(true);

        btnClsPlay.setAlpha(1.0f);
        btnClsPause.setAlpha(1.0f);
        btnClsStop.setAlpha(1.0f);
        btnClsRecord.setAlpha(1.0f);
        btnClsRecordPause.setAlpha(1.0f);
        btnClsRecordStop.setAlpha(1.0f);
        btnClsPlaylist.setAlpha(1.0f);
    }

    /**
     * Recomputes controls from the channel modes; called on mode changes and with nulls when a tab
     * fragment attaches, so a late fragment still gets the current state.
     */
    private void updateModes(boolean modesChanged, boolean modesSettingsChanged, String mode, String nick) {

        if (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator()) {
            btnShare.setVisibility(View.VISIBLE);
            btnShareFullChat.setVisibility(View.VISIBLE);
        }

        if(mAppController.getChannelData().isAudioOnlyEnabled()){
            if (AppController.DEBUG) Log.d("MyVideoActivity", "onChannelMode: audio conference ");
            mAppController.setAudioOnly(true);
            mAppController.setCameraEnabled(false);
        }

        btnRequestCollaboration.setVisibility(View.VISIBLE);

        if (chatFragment!=null) chatFragment.unlockChat();
        // Chat input for viewers: in moderated channels only operators or transmitting users may
        // type; otherwise mobile mode or operator status is needed, and without it the
        // collaboration button is hidden too.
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

        // Another user getting +v ends my outgoing-call screen.
        if (modesChanged && mode != null && nick != null) {
            if (mode.equalsIgnoreCase("v") && !nick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick())) {

                if (AppController.DEBUG) Log.d("LOGANSWERCALL", "onChannelMode +v");
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    try {
                        if (outgoingCallFragment.isAdded())
                            getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                        outgoingCallFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Operator or w changes re-sort, redo setup when modes changed, and show or hide the
        // invite button.
        if (mode != null && (mode.equalsIgnoreCase("o") || mode.equalsIgnoreCase("w"))) {

            sortUserList();

            if(conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            if (modesChanged) {
                setupMyChannel(null, -1, -1);
            }

            if (mAppController.isIAmOperator()) {

                if (mTabsLayout.getSelectedTabPosition() == TAB_CONFERENCE_ID) {
                    if (!mAppController.isMulticast()) showInviteButton();
                }

            } else if (!mAppController.isMyChannelOrCall()) {

                hideInviteButton();
            }

        }

        // Outside calls, only owners and operators see cls controls and the topic edit button.
        if (!mAppController.isCall()) {
            if (mAppController.isIAmOperator() || mAppController.isMyChannel()) {
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);

            }else{
                clsControlsView.setVisibility(View.GONE);
                btnEditTopic.setVisibility(View.GONE);
            }
        }

        // Text-only channels block attachments for viewers.
        if (mAppController.getChannelData().isTextOnlyEnabled() && !mAppController.isIAmOperator()
                && !mAppController.isMyChannelOrCall()) {

            if (chatFragment!=null) chatFragment.enableAttachments(false);

        } else {

            if (chatFragment!=null) chatFragment.enableAttachments(true);
        }

        // With a null or U mode, hidden user lists are emptied and visible ones requested.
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

        // An H mode change asks for the media state again.
        if (mode != null && mode.equalsIgnoreCase("H")) {
            mAppController.requestMediaState();
        }

        // In calls, a voice user without transmission starts it.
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

        // Multicast hides sharing and invitations regardless of the checks above.
        if(mAppController.isMulticast()){
            btnShare.setVisibility(View.GONE);
            btnShareFullChat.setVisibility(View.GONE);
            hideInviteButton();
        }
    }

    /**
     * Stores the tab reference and applies the current modes; failures are logged and do not break
     * the attach.
     */
    @Override
    public void onChannelOptionsFragmentAttach(ChannelOptionsInterface optionsFragment) {
        this.optionsFragment = optionsFragment;
        try{
            updateModes(false, false, null, null);
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * The chat starts locked and updateModes unlocks it.
     */
    @Override
    public void onChannelChatFragmentAttach(ChannelChatInterface chatFragment) {
        this.chatFragment = chatFragment;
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

    /**
     * Stores the tab reference and applies the current modes; failures are logged.
     */
    @Override
    public void onChannelConferenceFragmentAttach(ChannelConferenceInterface conferenceFragment) {
        this.conferenceFragment = conferenceFragment;
        try{
            updateModes(false, false, null, null);
        }catch (Exception e){
            Logger.logException(e);
        }

    }



    /**
     * Builds a dialog with a label and a field prefilled with the topic; margins of 24 and 6 dp
     * become 48 and 12 px at density 2. Apply sends the text; the display changes when
     * onChannelTopic arrives.
     */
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

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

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

    /**
     * Each non-null delegate gets the profile.
     */
    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        if (delegateList != null && !delegateList.isEmpty()) {
            for (ChannelActivityInterface delegate : delegateList) {
                if (delegate != null) delegate.changeCameraProfile(profile);
            }
        }
    }

    /**
     * Viewers who did not ask to collaborate (not a call, not my channel, not TV) must confirm
     * first, with the voice-rx note added when voice reception is on; declining turns transmission
     * off. Others see only the voice-rx notice when it applies, or start directly.
     */
    private void startTx() {

        boolean hasRxAudio = mAppController.getChannelData().isVoiceRxEnabled();
        if (!requestCollaborationClicked
                && !mAppController.isCall() && !mAppController.isMyChannel()
                && !mAppController.getAppSettings().isTv()) {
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
     * Video asks for camera and microphone, audio-only for microphone; the listeners start or stop
     * transmission.
     */
    private void startTxOk() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "startTx()");
        if (!mAppController.isAudioOnly()) {
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        } else {
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Stops delegates and hides the camera switch unless audio-only, hides mute buttons, stops
     * controller transmission, refreshes switches and cancels the tribune timer.
     */
    private void stopTx() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "stopTx()");
        if (!mAppController.isAudioOnly()) {
            if (delegateList != null && !delegateList.isEmpty()) {
                for (ChannelActivityInterface delegate : delegateList) {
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
        if (tribuneTimer != null) tribuneTimer.cancel();
    }

    /**
     * Runs once: reads the channel from the intent, enters it, and builds the rest of the screen.
     * Without extras the activity finishes.
     */
    private void setupActivity() {

        Logger.log("CALLBUG", "setupActivity");
        if (isActivityCreated) return;

        //Get the channel to enter from extras
        String channelName = "";
        Bundle extras = getIntent().getExtras();
        SharedPreferences settings = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        String lastPwd = settings.getString("last_password", null);
        Logger.log("CALLLOG", "MyVideoActivity.setupActivity: lastPwd " + (lastPwd != null ? "set" : "null"));
        if (extras != null) {
            channelName = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channelName);

            String channelTopic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (channelTopic != null) {
                mChannelTopic = channelTopic;
                mChannelTopicToChange = channelTopic;
            }
            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);


            // Password priority: a saved last_password that is not the text null, else the
            // controller's password (saved for next time), else none.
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
            finish();
        }

        // Without the call view rotation is released after 3 s unless a quiz view is open; with
        // it, the outgoing-call screen is added.
        if (channelName == null || extras == null || !extras.getBoolean("EXTRA_CHANNEL_SHOW_CALL_VIEW")) {
            Runnable releaseOrientation = new Runnable() {
                @Override
                public void run() {
                    if (!isDisplayingQuizView) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(releaseOrientation, 3000);

        } else {
            outgoingCallFragment = OutgoingCallFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.root, outgoingCallFragment).commit();
        }


        setupNotifications();

        // A call channel suffix selects the conference tab.
        if(channelName != null && channelName.endsWith(mAppController.getAppSettings().getUserCallChannelSuffix())){
            TabLayout.Tab localTab = mTabsLayout.getTabAt(TAB_CONFERENCE_ID);
            if (localTab != null) {
                localTab.select();
            }

        }
        //Setup controls
        mTitleTopicTxt.setText(mChannelTopic);
        txtTitleFullChat.setText(mChannelTopic);

        setupButtons();



        if (videoFragment == null) videoFragment = VideoFragment.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.video_content_frame, videoFragment)
                .commit();

        // Calls without a headset enable the proximity sensor and wake lock.
        if (!mAppController.isHeadesetConnected() && mAppController.isCall()) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyVideoActivity:SCREEN_LOCK");
                wakeLock.acquire();
            }
        }

        // Shows matches from an earlier poll of this channel, if saved.
        verifyPendingMatches();
        isActivityCreated = true;
    }
    //*************SetUpButtons*******************
    private void setupButtons() {
        // Wires the toolbar, chat and cls buttons; called once from setupActivity.
        btnEditTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTopic();
            }
        });

        // Expanding switches to the chat tab, stops video reception, hides the video and tab bar
        // and blocks swiping; retract reverses it and rebuilds the layout for the current
        // orientation.
        btnExpandChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change to chat tab to make it visible when it's collapsed
                if(mTabsLayout.getSelectedTabPosition() != TAB_CHAT_ID) {
                    TabLayout.Tab tab = mTabsLayout.getTabAt(TAB_CHAT_ID);
                    if(tab != null)
                        tab.select();
                }

                mAppController.setVideoRx(false);

                hideTopView();
                hideTabBar();
                lockTabPaging();

                toolbarChatFull.setVisibility(View.VISIBLE);

                // Hide action banners
                if(actionBannerActive && actionBannerView != null)
                    actionBannerView.setVisibility(View.GONE);

                btnExpandChat.setVisibility(View.GONE);
                btnRetractChat.setVisibility(View.VISIBLE);

                fullScreenChat = true;

                if(chatFragment != null)
                    chatFragment.setChannelFullScreenChat(fullScreenChat);
            }
        });
        // Retract rebuilds the weights like onConfigurationChanged, since rotation was ignored
        // while expanded.
        btnRetractChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAppController.setVideoRx(true);
                showTopView();
                showTabBar();
                unlockTabPaging();

                toolbarChatFull.setVisibility(View.GONE);

                // Show action banners
                if(actionBannerActive && actionBannerView != null)
                    actionBannerView.setVisibility(View.VISIBLE);


                fullScreenChat = false;

                if(chatFragment != null)
                    chatFragment.setChannelFullScreenChat(fullScreenChat);

                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rootView.setOrientation(LinearLayout.HORIZONTAL);

                    topView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 4));

                    float layoutWeight = AppSettings.IsTv() ? 2.2f : 5;
                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight));

                    // Fix the cls counter view positioning on landscape orientation

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();

                    int marginTop = (int)(24 * getResources().getDisplayMetrics().density);
                    params.setMargins(0, marginTop, 0, 0);
                    txtClsCounterTitle.setLayoutParams(params);
                }
                else {
                    rootView.setOrientation(LinearLayout.VERTICAL);

                    topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 2.2f));

                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 4));

                    // Fix the cls counter view positioning on portrait orientation

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();

                    int marginTop = (int)(48 * getResources().getDisplayMetrics().density);
                    params.setMargins(0, marginTop, 0, 0);
                    txtClsCounterTitle.setLayoutParams(params);

                    showBottomView(true);
                }

                btnExpandChat.setVisibility(View.VISIBLE);
                btnRetractChat.setVisibility(View.GONE);
            }
        });

        // Toggle fullscreen
        btnToggleFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isFullScreen) {
                    hideBottomView(false);
                }
                else {
                    showBottomView(true);
                }
            }
        });


        // Conversation
        btnConversationFullChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyVideoActivity.this, MyConversationListActivity.class);
                startActivity(intent);

                btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
            }
        });
        // Opening the conversation list resets both conversation button tints.
        btnConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyVideoActivity.this, MyConversationListActivity.class);
                startActivity(intent);

                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
                btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
            }
        });

        btnToggleMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAVSettings();
            }
        });


      //**********Request Collaboration*********

        // Hand
        setActiveButton(btnRequestCollaboration, mAppController.getHand());

        // Hidden until updateModes shows it.
        btnRequestCollaboration.setVisibility(View.GONE);
        btnRequestCollaboration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mTxEnabled) {
                    requestCollaborationClicked = false;
                    mAppController.setMediaTx(
                            mAppController.getAppSettings().getUserInfo().getNick(),
                            false /*txEnabled*/,
                            mAppController.isMediaVoiceUser(
                                    mAppController.getAppSettings().getUserInfo().getNick()));
                }
                else {
                    if(!mAppController.isMyChannelOrCall() && !mAppController.isIAmOperator()) {
                        // Ask for an operator's permission
                        if(mAppController.getChannelData().isSelfVoiceEnabled()) {
                            boolean dontShowStartMediaTxDialogAgain = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE)
                                    .getBoolean("hide_start_mediatx_dialog", false);

                            if(dontShowStartMediaTxDialogAgain)
                                requestMediaTx();
                            else {
                                dismissDialogs();
                                mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                        .setTitle(R.string.start_colaboration_dialog_title)
                                        .setMessage(R.string.start_colaboration_dialog_message)
                                        .setView(getCheckBoxView("hide_start_mediatx_dialog"))
                                        .setPositiveButton(R.string.start_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestMediaTx();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                if(!isFinishing()) {
                                    mAlertDialog.show();
                                }
                            }
                        }
                        else {
                            // Send hand up, check if the user chose not to see the hand up question again
                            boolean dontShowCollaborationDialogAgain = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE)
                                    .getBoolean("hide_request_mediatx_dialog", false);

                            if(mAppController.getHand() || dontShowCollaborationDialogAgain)
                                requestMediaTx();
                            else {
                                dismissDialogs();
                                mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                        .setTitle(R.string.request_colaboration_dialog_title)
                                        .setMessage(R.string.request_colaboration_dialog_message)
                                        .setView(getCheckBoxView("hide_request_mediatx_dialog"))
                                        .setPositiveButton(R.string.request_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestMediaTx();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                if(!isFinishing()) {
                                    mAlertDialog.show();
                                }
                            }
                        }
                    }
                    else {
                        boolean dontShowStartMediaTxDialogAgain = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE)
                                .getBoolean("hide_start_mediatx_dialog", false);

                        if(mAppController.isMyChannelOrCall() || dontShowStartMediaTxDialogAgain) {
                            requestCollaborationClicked = true;
                            mAppController.setMediaTx(
                                    mAppController.getAppSettings().getUserInfo().getNick(),
                                    true/*txEnabled*/,
                                    !mAppController.hasMediaVoiceUser());
                        }
                        else {
                            dismissDialogs();
                            mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                    .setTitle(R.string.start_colaboration_dialog_title)
                                    .setMessage(R.string.start_colaboration_dialog_message)
                                    .setView(getCheckBoxView("hide_start_mediatx_dialog"))
                                    .setPositiveButton(R.string.start_colaboration_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestCollaborationClicked = true;
                                            mAppController.setMediaTx(
                                                    mAppController.getAppSettings().getUserInfo().getNick(),
                                                    true/*txEnabled*/,
                                                    !mAppController.hasMediaVoiceUser());
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();

                            if(!isFinishing()) {
                                mAlertDialog.show();
                            }
                        }
                    }
                }
            }
        });


        // Share
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });
        // Share channel from full screen
        btnShareFullChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClick();
            }
        });


        // Switch camera
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegateList != null && !delegateList.isEmpty())
                    for(ChannelActivityInterface delegate : delegateList) {
                        if(delegate !=  null)
                            delegate.flipCamera();
                    }
            }
        });

        // Mute
        btnMicMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonMuteClicked();
            }
        });

        btnMicUnmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonMuteClicked();
            }
        });


        btnClsPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyVideoActivity.this, MyPlaylistActivity.class);
                startActivity(intent);
            }
        });

        // From paused recording the button resumes at once; otherwise it starts the 3-second
        // countdown.
        btnClsRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            // If clicked Start, show counter box until it clicks Cancel
            public void onClick(View view) {

                if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {

                    clsResumeRecord();
                }

                else {

                    clsCounterView.setVisibility(View.VISIBLE);
                    clsCounterTime = 3;
                    recordHandler.post(recordRunnable);
                }
            }
        });

        btnClsRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsStopRecord();
            }
        });

        btnClsRecordPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsPauseRecord();
            }
        });


        btnClsPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsPlay();
            }
        });

        btnClsPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsPause();
            }
        });

        btnClsStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsStop();
            }
        });

        // Cancel stops the countdown and resets it to 3 before recording starts.
        btnClsCounterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsCounterView.setVisibility(View.GONE);
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterTime = 3;
            }
        });

        // Hide these buttons if there is no video tx going on
        if(!mAppController.isTxRunning() || !hasVideoTx())
            btnSwitchCamera.setVisibility(View.GONE);

        // Hide these buttons if there is no MediaTx active
        if(!mAppController.isTxRunning()) {
            // Mute buttons stay hidden until transmission runs.
            btnMicMute.setVisibility(View.GONE);
            btnMicUnmute.setVisibility(View.GONE);
        }

        // Viewers with a known owner see the follow tint; following is immediate, unfollowing asks
        // to confirm.
        if(!mAppController.isMyChannelOrCall() &&
                mAppController.getChannelOwnerNick() != null) {
            MyUser user = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
            if(user != null && user.isFollowing())
                btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));

            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyUser user = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                    boolean isFollowing = user != null ? user.isFollowing() : false;

                    if(!isFollowing) {
                        // Follow user
                        mAppController.getMyServicesController().setUserFollow(
                                mAppController.getChannelOwnerNick(),
                                true, // follow
                                false, // block
                                mResponseListener);
                    }
                    else {
                        // Ask for confirmation to unfollow
                        dismissDialogs();
                        mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                                .setMessage(R.string.remove_from_favorites)
                                .setPositiveButton(R.string.yes_remove, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        mAppController.getMyServicesController().setUserFollow(
                                                mAppController.getChannelOwnerNick(),
                                                false, // follow
                                                false, // block
                                                mResponseListener);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        if(!isFinishing())
                            mAlertDialog.show();
                    }

                }
            });
        }

        // Any banner from an earlier setup is cleared.
        if(actionBannerView != null){
            actionBannerView.setVisibility(View.GONE);
            actionBannerActive = false;
        }


        if(actionBannerCloseBtn != null) {
            actionBannerCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionBannerView != null) {
                        actionBannerView.setVisibility(View.GONE);
                        actionBannerActive = false;
                    }
                }
            });
        }

        // On TV, moving the pointer over the full overlay shows it for 3 s.
        if(mAppController.getAppSettings().isTv()) {
            overlayFull.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                        if (!controllersFullIsVisible) {
                            showOverlayFull(3000);

                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * False until the video fragment exists.
     */
    @Override
    public boolean hasVideoTx() {
        return videoFragment != null && videoFragment.hasVideoTx();
    }

    @Override
    public void resumeVideoTx() {
        if (delegateList != null && !delegateList.isEmpty()) {
            for (ChannelActivityInterface dele : delegateList) {
                if (dele != null) {
                    dele.resumeVideoTx();
                }
            }
        }
    }

    @Override
    public void pauseVideoTx() {
        if (delegateList != null && !delegateList.isEmpty()) {
            for (ChannelActivityInterface dele : delegateList) {
                if (dele != null) {
                    dele.pauseVideoTx();
                }
            }
        }
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public void updateOptionsSwitches() {
        if (optionsFragment != null) {
            optionsFragment.updateSwitches();
        }
    }

    /**
     * Same auto-follow rule as the quiz: after the profile reply, with notifications off and not
     * following, the owner is followed.
     */
    @Override
    public void onChannelEventAlarmCreated() {
        try {
            if (mSubscribeReceived) {
                if (mAppController.getChannelData() != null) {
                    if (!mAppController.getChannelData().isNotificationEnabled()) {
                        MyUser user = MyDatabaseHelper.getInstance()
                                .getUser(mAppController.getChannelOwnerNick());
                        if (user == null || !user.isFollowing()) {
                            mAppController.getMyServicesController()
                                    .setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Equal when both are null, or same size and each user in the first has a same-nick user (case
     * ignored) in the second with the same media and app-sharing ids; order does not matter, so
     * [a:1] equals [A:1] but not [a:2].
     */
    @Override
    public boolean compareMediaUsersListsAreEquals(List<ChannelUser> mediaUserList,
                                                   List<ChannelUser> channelUsers) {
        if (null == mediaUserList && channelUsers == null) {
            return true;
        }

        if (null == mediaUserList && channelUsers != null || null != mediaUserList && channelUsers == null) {
            return false;
        }

        // check of same size
        if (mediaUserList.size() != channelUsers.size()) {
            return false;
        }

        for (ChannelUser cu : mediaUserList) {
            ChannelUser cu1 = getSameUserFromMediaUserList(channelUsers, cu);
            if (cu1 != null) {
                if (null != cu && null != cu1 && (cu.getMediaId()
                        != cu1.getMediaId() || cu.getAppSharingId() != cu1.getAppSharingId())) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * First user whose nick matches ignoring case, or null.
     */
    private ChannelUser getSameUserFromMediaUserList(List<ChannelUser> mediaList, ChannelUser user) {
        ChannelUser ret = null;

        for (ChannelUser cu : mediaList) {
            if (cu.getNickname().equalsIgnoreCase(user.getNickname())) {
                ret = cu;
                break;
            }
        }

        return ret;
    }

    /**
     * The checkbox writes its state under key at once, so the choice sticks even when the dialog
     * is cancelled.
     */
    private View getCheckBoxView(final String key) {
        final View checkBoxView = View.inflate(this, R.layout.dialog_checkbox, null);
        final CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor =
                        getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                if (isChecked) {
                    editor.putBoolean(key, true);
                } else {
                    editor.putBoolean(key, false);
                }
                editor.apply();
            }
        });
        checkBox.setText(R.string.not_display_again);

        return checkBoxView;
    }

    /**
     * The message starts as the topic; sending includes the password only for private channels,
     * and an error reply shows a toast.
     */
    private void inviteFollowers() {
        // custom dialog
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.invite_followers));

        LinearLayout topicLayout = new LinearLayout(this);
        topicLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputTopic = new EditText(this);
        inputTopic.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        final float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (24 * scale);
        int dpAsPixelsSmall = (int) (6 * scale);
        lp.setMargins(dpAsPixels, dpAsPixelsSmall, dpAsPixels, dpAsPixelsSmall);
        inputTopic.setLayoutParams(lp);
        inputTopic.setText(mChannelTopic);

        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lpTitle.setMargins(dpAsPixels, (int) (16 * scale), dpAsPixels, (int) (scale * -6));
        TextView title = new TextView(this);
        title.setText(String.format("%s :", getString(R.string.message)));

        topicLayout.addView(title, lpTitle);
        topicLayout.addView(inputTopic, lp);

        dialog.setView(topicLayout);
        dialog.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String message = inputTopic.getText().toString();
                mAppController.getMyServicesController().notifyChannelFollowers(
                        mAppController.getChannel(),
                        mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null,
                        message,
                        AppController.getInstance().getCurrentTimeMillis(),
                        new ResponseListener() {
                            @Override
                            public void onError(@Nullable ResponseError responseError, @Nullable Object object,
                                                NotificationParams.NotificationType notificationType) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(MyVideoActivity.this,
                                                    R.string.only_channel_admin_error_message,
                                                    Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Object object, NotificationParams.NotificationType notificationType)
                                    throws JSONException {

                            }
                        });
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Operators get the floating menu, others the single invite button.
     */
    private void showInviteButton() {
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);
        if (mAppController.isIAmOperator()) {
            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else {
            btnInvitePeople.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For channels that hide the user list, outside calls, the list is rebuilt from operator nicks
     * only.
     */
    private void updateOpUsers() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "updateOpUsers");
        if (!mAppController.getChannelData().isShowUserList() && !mAppController.isCall()) {
            mUserList.clear();
            List<String> opUsers = mAppController.getChannelData().getOpUsers();
            List<ChannelUser> tmpUserList = new ArrayList<>();
            boolean updateUnreadBadge = false;
            for (String nick : opUsers) {
                ChannelUser user = new ChannelUser(nick);
                user.setIrmUser(MyDatabaseHelper.getInstance().isIrmUser(user.getNickname()));
                user.setAvatarId(MyDatabaseHelper.getInstance().getAvatarId(user.getNickname()));
                user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(user.getNickname()));
                updateMediaUserDetails(user);
                if (!updateUnreadBadge) {
                    updateUnreadBadge = user.hasUnreadPrivateMessage();
                }
                tmpUserList.add(user);
            }

            synchronized (mUserListToRemove) {
                mUserListToRemove.clear();
            }

            mUserList.clear();
            mUserList.addAll(tmpUserList);
            sortUserList();

            if (null != conferenceFragment) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            if (tmpUserList.size() > 1) {
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    if (outgoingCallFragment.isAdded() && !isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment)
                                .commit();
                    }
                    outgoingCallFragment = null;
                    mAppController.resumeAudioOutput(true, true);
                }
            }

            if (!updateUnreadBadge) {
                numOfUnreadPrivateMessages = 0;
                refreshBadges();
            }
        }
    }

    private void hideInviteButton() {
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);
    }

    @Override
    public void showMediaIdOnConferenceList(boolean show) {
        if (conferenceFragment != null) {
            conferenceFragment.showMediaId(show);
        }
    }

    public void changeBitmap(final Uri imagesUri) {

    }

    /**
     * Video delegates start before controller transmission, and the camera switch shows.
     */
    private void initVideoTx() {
        initChannelTx();
        btnSwitchCamera.setVisibility(View.VISIBLE);
        initTx();
    }

    private void initChannelTx() {
        if (delegateList != null && !delegateList.isEmpty()) {
            for (ChannelActivityInterface dele : delegateList) {
                if (dele != null) {
                    dele.startTx();
                }
            }
        }
    }

    /**
     * Starts transmission and refreshes the mic button and switches on the UI thread.
     */
    private void initTx() {
        Log.d("CALLLOG", "initTx");
        mAppController.startTx();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMicButton();
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }
        });
    }

    /**
     * Toggles the mic only while transmitting, then redraws.
     */
    private void onButtonMuteClicked() {
        if (mAppController.isTxRunning()) {
            if (mAppController.isMicTurnedOff()) {
                mAppController.setMicTurnedOn();
            } else {
                mAppController.setMicTurnedOff();
            }
        }
        updateMicButton();
    }

    /**
     * Shows the button matching the mic state and notifies the conference tab.
     */
    public void updateMicButton() {
        if (mAppController.isMicTurnedOff()) {
            btnMicMute.setVisibility(View.GONE);
            btnMicUnmute.setVisibility(View.VISIBLE);
        } else {
            btnMicMute.setVisibility(View.VISIBLE);
            btnMicUnmute.setVisibility(View.GONE);
        }
        if (conferenceFragment != null) {
            conferenceFragment.onMicMuteChange();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Replaces the top back-stack entry with the permission explanation, allowing state loss.
     */
    private void requestPhoneStatePermission() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment").commitAllowingStateLoss();
    }

    /**
     * Closing the explanation requests the permission; the listener restarts the sponsor
     * controller either way.
     */
    @Override
    public void onPhoneStatePermissionFragmentClose() {
        requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE);
    }

}
