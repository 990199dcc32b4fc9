package tv.ip.my.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelEventFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface,
        QuizController.QuizListener, PollController.PollListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    public interface ChannelActivityInterface {
        void onMediaStateChange(List<ChannelUser> mediaUsers);
        void onTxStateChange(boolean txEnabled, boolean mediaVoice);
        void setDelegate(VideoFragment.MediaViewInterface mediaViewInterface,  Long userId);
        void removeDelegate(Long userId);
        void recreateView(Long userId, String url);
        void onTextureViewTouch(Long userId, MotionEvent motionEvent);
        void startTx();
        void stopTx();
        void pauseVideoTx();
        void resumeVideoTx();
        void onVideoData(VideoBucket videoBucket);
        void changeCameraProfile(MyHeartTransmissor.Profile profile);
        void showRemoteView();
        void hideRemoteView();
        boolean changeFlashState(boolean enable);
        void flipCamera();
        void showChannelAvatar();
        void hideChannelAvatar();
    }

    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mUserList;
    private Runnable requestChannelInfoRunnable;
    private Handler requestChannelInfoHandler;

    private final Map<String, Long> mUserListToRemove;

    private String mChannelTopic;
    private int mFollowers;
    private int streamCount;
    private boolean mTxEnabled;
    private boolean mChannelAlreadySetup;
    private boolean mFirstMediaStateChange;
    private boolean actionBannerActive;
    private boolean requestCollaborationClicked;
    private boolean connectionLost;
    private boolean retainChannelData;
    private boolean alreadyLeaveChannel;
    private boolean mSubscribeReceived;
    private int numOfUnreadChat;
    private int numOfUnreadPrivateMessages;
    private int numOfNotVisualizedRequests;
    private String lastUserWithPrivateMessage;

    // UI Refs
    private ImageButton btnRequestCollaboration, btnShare, btnShareFullChat, btnConversation, btnConversationFullChat;
    private TextView mTitleTopicTxt, txtFollowers, txtJoinedUsers, txtTitleFullChat, txtTribuneTimer;
    private ImageView imgJoinedUsers;
    private AlertDialog missingRequirementsDialog;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;
    private TabLayout mTabsLayout;

    // Fragments
    private ChannelAudienceInterface channelBanUserList;
    private ChannelChatInterface chatFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelOptionsInterface optionsFragment;
    private OutgoingCallFragment outgoingCallFragment;
    private PrivateMessageFragment privateMessageFragment;

    // Action Banner
    private View actionBannerView;
    private TextView actionBannerText;

    private CountDownTimer tribuneTimer;
    private int tribuneDuration;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    private CloudStreamController mClsCtrl;

    private ResponseListener mResponseListener;

    private QuizController quizController;
    private PollController pollController;

    /// FTP Vars
    PermissionListener mFileTransferPermissionListener;
    private FileTransferController fileTransferController;
    private View mFileTransferView;
    int mFtpMediaId;
    String mFtpChannel;
    String mFtpUsername;
    String mFtpHeader;
    boolean mFtpMcast;
    String mFtpMcastIp;
    int mFtpMcastPort;

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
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

            @Override
            public void onUserSignedIn(long timestamp) {
                Logger.log("CALLBUG", "onUserSignedIn");
                super.onUserSignedIn(timestamp);
                mConnectionInfo.setVisibility(View.GONE);
                mChannelAlreadySetup = false;

                if(mAppController.getChannel() != null) {
                    SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", 0);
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

                if(mAppController.isAudioOnly()) {
                    mAppController.isCall();
                }

                setActiveButton(btnRequestCollaboration, false);
                if (optionsFragment != null) {
                    optionsFragment.updateSwitches();
                }
            }

            @Override
            public void onEnterChannel(String channelUrl, int result, int flag) {
                dismissDialogs();
                if (!mAppController.isMulticast()) {
                    mAppController.requestChannelMessages(0L);
                }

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
                }

                if (channelUrl != null) {
                    mAppController.getMyServicesController().getChannelBasicProfile(channelUrl, mResponseListener);
                    mAppController.requestChannelInfo(channelUrl);
                    requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                    requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 30000);
                }
            }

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

            @Override
            public void onKicked(String channel, String operator) {
                SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("last_password", null);
                editor.apply();
                Toast.makeText(MyVideoActivity.this, R.string.action_kicked, Toast.LENGTH_LONG).show();
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onKicked -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onDisconnected -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

            @Override
            public void onNotification(NotificationParams notificationParams) {
                if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {
                    if (notificationParams.getConferenceId() != null) {
                        if (notificationParams.getConferenceId().equalsIgnoreCase(mAppController.getChannel())) {
                            if (chatFragment != null) {
                                chatFragment.setMessage(notificationParams);
                            }
                            numOfUnreadChat++;
                            if(numOfUnreadChat > 99) numOfUnreadChat = 99;
                            refreshBadges();
                        }
                    } else {
                        if (!notificationParams.isNotice()) {
                            btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                        }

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

                if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onNotification: NOTIFICATION_CTCP " + notificationParams.getText() + " - from: " + notificationParams.getFrom());
                    }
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
                        if(notificationParams.getFrom().equalsIgnoreCase(mAppController.getAppSettings().getAcsNick())) {
                            String text = notificationParams.getText();
                            String[] words = text.split(" ");

                            try {
                                mFollowers = Integer.parseInt(words[4]);
                            } catch (Exception e) { }

                            txtFollowers.setText(AppController.formatNumber(mFollowers));
                        }
                    } else if (notificationParams.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgError())) {
                        if (privateMessageFragment != null) {
                            privateMessageFragment.updateStatus(notificationParams.getSeq(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal(), false);
                        }
                    }
                    else if (notificationParams.getText().toLowerCase().startsWith("USERBUSY".toLowerCase())) {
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
                        if(pollController == null) {
                            pollController = new PollController(MyVideoActivity.this, mAppController.getChannel());
                        }
                        pollController.onReceiveCommand(notificationParams.getText());
                    } else if (notificationParams.getText().toLowerCase().startsWith("TRIBUNE_".toLowerCase())) {
                        if(optionsFragment != null) optionsFragment.updateSwitches();
                    }
                    else if(notificationParams.getText().toLowerCase().startsWith("EVENT".toLowerCase())) {
                        try {
                            String eventUrl = notificationParams.getText().substring("EVENT".length()).trim();
                            getSupportFragmentManager().beginTransaction().add(R.id.root, ChannelEventFragment.newInstance(eventUrl)).addToBackStack("channel_event_fragment").commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onMediaDownloadCompleted(ChatMessage chatMessage) {
                if((!chatMessage.isChannelMessage() && chatMessage.getSeq() != 0) && privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                }
                else if(chatMessage.isChannelMessage() && chatMessage.getTargetUser().equalsIgnoreCase(mAppController.getChannel()) && chatFragment != null) {
                    chatFragment.onMediaDownloadCompleted(chatMessage);
                }
            }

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

                if(!chatMessage.wasDownloaded()) chatMessage.setFailedDownload(true);
            }

            @Override
            public void onPrivateMessageStatusChange(long id,
                                                     NotificationParams.NotificationStatus notificationStatus, boolean isDownloaded) {
                if(privateMessageFragment != null) {
                    privateMessageFragment.updateStatus(id, notificationStatus.ordinal(), isDownloaded);
                }
            }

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

            @Override
            public void onOpenGraphParsed(String url, String title, String description, String image) {
                if(privateMessageFragment != null) {
                    privateMessageFragment.onOpenGraphParsed(url, title, description, image);
                } else if(MyVideoActivity.this.chatFragment != null) {
                    MyVideoActivity.this.chatFragment.onOpenGraphParsed(url, title, description, image);
                }
            }

            @Override
            public void onChannelTopic(String channel) {
                mChannelTopic = channel;
                mTitleTopicTxt.setText(mChannelTopic);
                txtTitleFullChat.setText(mChannelTopic);
                showNotification();
            }

            @Override
            public void onChannelMode(boolean hasUser, boolean isOwn, String realMode, String fakeMode) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onChannelMode: " + (hasUser?"+":"") + (isOwn?"-":"") + " lastMode: " + realMode + " | " + fakeMode);
                }
                if(mAppController.getChannelData().isSecretEnabled() && mAppController.getChannelData().isKeyEnabled()) {
                    if (AppController.DEBUG) {
                        Log.d("MyVideoActivity", "onChannelMode: private channel ");
                    }
                    mAppController.setChannelPrivate(true);
                    btnShare.setVisibility(View.GONE);
                    btnShareFullChat.setVisibility(View.GONE);
                    SharedPreferences sp = getSharedPreferences("MyIPTVPrefsFile", 0);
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

                updateModes(hasUser, isOwn, realMode, fakeMode);
            }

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
                        if(mAppController.isBot(u.getNickname()) && mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_STOPPED)) {
                            mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED);
                            setupClsControls();
                        }
                    }
                }
                sortUserList();

                if(conferenceFragment != null) conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                if(users.size() > 1 && outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    if (outgoingCallFragment.isAdded() && !isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment).commit();
                    }
                    outgoingCallFragment = null;
                    mAppController.resumeAudioOutput(true, true);
                }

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
                if (mAppController.getChannelData().isMediaVoiceRxEnabled()) {
                    ChannelUser mv = null;
                    for (ChannelUser u : mediaUsers) {
                        if (u.isMediaVoice()) {
                            mv = u;
                        }
                    }
                    mediaUsers.clear();
                    if (mv != null) {
                        mediaUsers.add(mv);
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (delegateList != null && !delegateList.isEmpty()) {
                            for (Object activityInterface : delegateList) {
                                if(activityInterface!=null) {
                                    ((ChannelActivityInterface) activityInterface).onMediaStateChange(mediaUsers);
                                }
                            }
                        }
                        setupClsControls();
                    }
                });
            }

            @Override
            public void onTxStateChange(boolean txEnabled, boolean txOk) {
                if (AppController.DEBUG) {
                    Log.d("MyVideoActivity", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + txOk);
                }
                if (AppController.DEBUG) {
                    Log.d("CALLLOG", "onTxStateChange - txEnabled: " + txEnabled + " - mediaVoice: " + txOk);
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

            @Override
            public void onHeadsetPlugged(boolean plugged) {
                if(plugged) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                    if(mAppController.isCall() && Build.VERSION.SDK_INT >= 21 && wakeLock != null && wakeLock.isHeld()) {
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
                        if(Build.VERSION.SDK_INT >= 21) {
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

            @Override
            public void onAppInBackground() {
                if(mSensorManager != null) {
                    mSensorManager.unregisterListener(MyVideoActivity.this);
                }
            }

            @Override
            public void onAppInForeground() {
                if(!mAppController.isHeadesetConnected() && mAppController.isCall()) {
                    mSensorManager.registerListener(MyVideoActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            @Override
            public void onMessageTxStats(float actualTx) {
            }

            @Override
            public void onVideoData(VideoBucket videoBucket) {
                if(delegateList != null && !delegateList.isEmpty()) {
                    for(Object activityInterface : delegateList) {
                        if(activityInterface!=null) {
                            ((ChannelActivityInterface) activityInterface).onVideoData(videoBucket);
                        }
                    }
                }
            }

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

                            if(mTabsLayout.getSelectedTabPosition() == 0) actionBannerView.setVisibility(View.VISIBLE);

                            actionBannerActive = true;
                        }
                    }
                }
            }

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

            @Override
            public void onNeedClose() {
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData);
                alreadyLeaveChannel = true;
                if(AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onNeedClose -> finish");
                mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
                finish();
            }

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

            @Override
            public void onChannelBanList(List<ChannelUser> users) {
                if(channelBanUserList != null) {
                    channelBanUserList.updateUserView(users);
                }
            }

            @Override
            public void onFtpSessionStart(int mediaId, String channel, String username, String md5, boolean mcast, String mcastIp, int mcastPort) {
                mFtpMediaId = mediaId;
                mFtpChannel= channel;
                mFtpUsername = username;
                mFtpHeader = md5;
                mFtpMcast = mcast;
                mFtpMcastIp = mcastIp;
                mFtpMcastPort = mcastPort;
                if (Build.VERSION.SDK_INT >= 16)
                    requestPermission(mFileTransferPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                else
                    requestPermission(mFileTransferPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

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

            @Override
            public void onLocationChanged(Location location) {
                Log.d("LOCATIONLOG", "MyVideoActivity::onLocationChanged latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude());
                mAppController.getAppSettings().setLastLocation(location.getLatitude(), location.getLongitude());
                if(missingRequirementsDialog != null) missingRequirementsDialog.dismiss();
                if(pollController != null) pollController.onReceiveLocation();
            }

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

}
