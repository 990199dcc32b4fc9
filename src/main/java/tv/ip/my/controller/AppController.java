package tv.ip.my.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.EditText;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.channelLists.ChannelListController;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamRequest;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelData;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.quiz.PollServicesController;
import tv.ip.my.util.NetworkObservable;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationDirection;
import tv.ip.my.util.NotificationParams.NotificationStatus;
import tv.ip.my.util.NotificationParams.NotificationType;
import tv.ip.myheart.ChatMsgMode;
import tv.ip.myheart.MyHeartCom;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartEngineEvents;
import tv.ip.myheart.RemoteMessage;
import tv.ip.myheart.VideoBucket;

/**
 * The app's hub: one instance for the process, which the screens, services and receivers reach.
 * It runs the realtime engine (MyHeartEngine) with the signed-in user's credentials against the
 * realtime server the settings give, keeps the session's state (connection, channel, its users
 * and media, own transmission, call, presence), turns each server message into the events of the
 * IAppControllerEvents handlers the screens add (on the main thread), and holds the API clients.
 */
public class AppController implements MyHeartEngineEvents, SponsorController.SponsorEvents,
        ChannelListController.ChannelListEvents, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppController";

    /**
     * Turns on the debug logs; the labs screen switches it at run time.
     */
    public static boolean DEBUG = false;

    /** What the user is doing: nothing yet, the main screen, a channel, or leaving a channel. */
    public enum AppState { UNKNOW, MAIN, TRANSMISSION, EXIT_TRANSMISSION }

    /** The user's role on the API server; any role past USER sees the admin options. */
    public enum UserRole { USER, ADMIN }

    /** The app's notification ids (by ordinal); a foreground service's id must not be 0. */
    public enum NotificationId { SERVICE_MESSAGES, TRANSMISSION }

    /** Where a realtime server comes from: one the user typed, or the default one. */
    public enum ServerType { USER_DEFINED, DEFAULT }

    private static final String MAIN_NOTIFICATION_CHANNEL = "main_notification_channel";
    /** The host of the app's links: watch.<domain>/<channel>, get.<domain>/<nick>. */
    private static final String LINK_DOMAIN = "appsite.example";
    /** A cloudstream bot's nick ends so. */
    private static final String BOT_SUFFIX = "-bot";
    private static final int CONNECT_ATTEMPTS = 3;
    private static final int CONNECT_WAIT_SECS = 5;
    private static final long RECONNECT_DELAY_MS = 5000;
    private static final char CTCP = '\u0001';
    /** Marks a group message: GROUP + group id + GROUP + text. */
    private static final char GROUP = '\u0002';

    private static AppController instance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IAppControllerEvents> mDelegates = new CopyOnWriteArrayList<>();
    private AppSettings mAppSettings;
    private MyServicesController mMyServicesController;
    private RegistrationController mRegistrationController;
    private final ChannelListController mChannelListController;
    private final SponsorController mSponsorController;
    private final CloudStreamController mCloudStreamController;
    private final PollServicesController mPollServicesController;
    private MyHeartEngine mEngine;

    // connection
    private boolean mEngineStarted;
    private boolean mConnecting;
    private boolean mConnected;
    private String mEngineNick;
    private String mEngineHost;
    private long mServerTsDiff;
    private boolean mNeedRestartSponsor;
    private boolean mServiceBound;

    // app
    private AppState mCurrentState = AppState.UNKNOW;
    private UserRole mUserRole = UserRole.USER;
    private Activity mCurrentActivity;
    /** The handler registered last, until a screen comes to the front: the screen being built. */
    private IAppControllerEvents mBuildingScreenEvents;
    private int mStartedActivities;
    private boolean mRequestingPermission;
    private boolean mWebChatSession;

    // channel list
    private String mChannelFilter = "";
    private String mSelectedChannelCategoryId = "";

    // channel
    private String mChannel;
    private String mChannelPwd;
    private boolean mChannelPrivate;
    private boolean mInsideChannel;
    private String mChannelOwner = "";
    private final ChannelData mChannelData = new ChannelData();
    private final List<ChannelUser> mUsers = new ArrayList<>();
    private final List<ChannelUser> mMediaUsers = new ArrayList<>();
    private final Map<String, List<NotificationParams>> mChannelMessages = new HashMap<>();
    private long mTribuneStart;
    private String mTribuneUser;

    // own media and call
    private boolean mHand;
    private boolean mMicOff;
    private boolean mAudioOnly;
    private boolean mCameraEnabled = true;
    private boolean mPersonal;
    private final List<String> mInvitedUsers = new ArrayList<>();
    private final List<String> mPendingInvites = new ArrayList<>();
    private Invite mIncomingInvite;
    private Invite mLastInviteClicked;

    // private messages and presence
    /** Private messages sent on this connection, which the server numbers from 1 in its acks. */
    private int mPrivateMessagesSent;
    /** The database seq of each chat message sent on this connection, by the server's number. */
    private final Map<Integer, Long> mSentMessages = new HashMap<>();
    private String mCurrentChattingUser;
    private final Set<String> mOnlineUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> mTypingUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> mRecordingUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            if (mEngineStarted && !mConnected)
                startEngine();
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "MyMainService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };

    /** A connectivity change reaches the engine and the screens. */
    private final Observer mNetworkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object intent) {
            onConnectivityChanged();
        }
    };

    /** One event to each handler. */
    private interface Event {
        void send(IAppControllerEvents delegate);
    }

    /**
     * Created once, by the application class, with the application's Context. It opens the
     * settings and the signed-in user's database and creates the API clients and the sponsor
     * controller; the engine starts with setCredentials.
     */
    public AppController(Context context) {
        instance = this;
        mContext = context.getApplicationContext();
        mAppSettings = new AppSettings(mContext);
        mMyServicesController = new MyServicesController(mAppSettings);
        mChannelListController = new ChannelListController(mMyServicesController, this);
        mCloudStreamController = new CloudStreamController(this);
        mPollServicesController = new PollServicesController(mMyServicesController);
        mSponsorController = new SponsorController(mContext, this);
        mSponsorController.initialize();
        mNeedRestartSponsor = mAppSettings.isEligibleForSponsor() && mSponsorController.initWithoutPermission();
        if (mAppSettings.isEligibleForSponsor())
            mSponsorController.start();
        if (mContext instanceof Application)
            ((Application) mContext).registerActivityLifecycleCallbacks(this);
        NetworkObservable.getInstance().addObserver(mNetworkObserver);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean plugged = intent.getIntExtra("state", 0) == 1;
                fire(d -> d.onHeadsetPlugged(plugged));
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (isRegistered())
            mChannelListController.loadChannelCategories();
    }

    public static AppController getInstance() {
        return instance;
    }

    //region statics

    /** The ongoing notification of the app's service and of a transmission. */
    public static Notification getMainNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(MAIN_NOTIFICATION_CHANNEL, "Main", NotificationManager.IMPORTANCE_LOW));
        }
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        AppController controller = getInstance();
        String channel = controller != null ? controller.getChannel() : null;
        return new NotificationCompat.Builder(context, MAIN_NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(appName)
                .setContentText(channel != null ? channel : appName)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The dark-to-clear gradient laid under texts at a screen's bottom. */
    public static Drawable getGradient(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xCC000000, 0x00000000});
    }

    /** A count as the lists show it: 999, 1.2K, 3.4M. */
    public static String formatNumber(long number) {
        if (number < 1000)
            return String.valueOf(number);
        if (number < 1000000)
            return String.format(Locale.US, "%.1fK", number / 1000.0).replace(".0K", "K");
        return String.format(Locale.US, "%.1fM", number / 1000000.0).replace(".0M", "M");
    }

    /** Deletes the app's cache files. */
    public static void deleteCache(Context context) {
        deleteFiles(context.getCacheDir(), false);
    }

    /** Drops the pictures the image library keeps in memory and on disk. */
    public static void clearImageCache() {
        if (Fresco.hasBeenInitialized())
            Fresco.getImagePipeline().clearCaches();
    }

    /** Drops a user's avatar pictures from the image caches, so they load again. */
    public static void invalidateUserAvatarCache(String nick) {
        AppController controller = getInstance();
        if (controller == null || !Fresco.hasBeenInitialized())
            return;
        Fresco.getImagePipeline().evictFromCache(Uri.parse(controller.mAppSettings.getUserAvatarThumbUri(nick)));
        Fresco.getImagePipeline().evictFromCache(Uri.parse(controller.mAppSettings.getUserAvatarFullUri(nick)));
    }

    private static void deleteFiles(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                deleteFiles(f, true);
        if (self)
            dir.delete();
    }
    //endregion

    //region accessors

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public MyServicesController getMyServicesController() {
        return mMyServicesController;
    }

    /** The registration client, whose replies reach the registration screen's listener. */
    public RegistrationController getRegistrationController(RegistrationController.RegistrationListener listener) {
        mRegistrationController = new RegistrationController(mAppSettings, listener);
        return mRegistrationController;
    }

    public ChannelListController getChannelListController() {
        return mChannelListController;
    }

    public CloudStreamController getCloudStreamController() {
        return mCloudStreamController;
    }

    public PollServicesController getPollServicesController() {
        return mPollServicesController;
    }

    public MyHeartEngine getEngine() {
        return mEngine;
    }

    public Context getContext() {
        return mContext;
    }

    public Context getAppCtx() {
        return mContext;
    }

    /** The screen in front, null while none is. */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addDelegate(IAppControllerEvents delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
            mBuildingScreenEvents = delegate;
        }
    }

    public void removeDelegate(IAppControllerEvents delegate) {
        mDelegates.remove(delegate);
    }

    /** Runs the event on each handler, on the main thread. */
    private void fire(final Event event) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                for (IAppControllerEvents delegate : mDelegates)
                    event.send(delegate);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            run.run();
        else
            mHandler.post(run);
    }
    //endregion

    //region user, state and settings

    public boolean isRegistered() {
        return mAppSettings.getUserInfo().isRegisteredAndActive();
    }

    public boolean isGuest() {
        return mAppSettings.getUserInfo().isGuest();
    }

    public boolean isCurrentNickTemporary() {
        return mAppSettings.getUserInfo().isTemporaryNick();
    }

    public AppState getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(AppState state) {
        mCurrentState = state;
    }

    public UserRole getUserRole() {
        return mUserRole;
    }

    public void setUserRole(UserRole role) {
        mUserRole = role;
    }

    public boolean isServicesAdmin() {
        return mUserRole != UserRole.USER;
    }

    public void enableDebug(boolean enable) {
        DEBUG = enable;
    }

    /** While true, the permission screen is in front and the app does not count as in background. */
    public void setRequestingPermission(boolean requesting) {
        mRequestingPermission = requesting;
    }

    /** True while the user shares its location and none is known yet. */
    public boolean isRequestingLocation() {
        return mAppSettings.getUserInfo().isSharingLocation() && mAppSettings.getLocationTime() == 0;
    }

    public boolean hasSystemLocationEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Keeps the user's location and sends it to the API server; 0, 0 when the user stopped
     * sharing it.
     */
    public void setLocation(double latitude, double longitude) {
        mAppSettings.setLastLocation(latitude, longitude);
        setUserDetails(MyServicesController.object("location", latitude + "," + longitude));
        if (latitude != 0 || longitude != 0) {
            final Location location = new Location("app");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            fire(d -> d.onLocationChanged(location));
        }
    }

    /** A nick starts with a letter or '_' and has 3 to 24 letters, digits, '_', '.' or '-'. */
    public boolean checkUserNickValid(String nick) {
        return nick != null && nick.matches("[A-Za-z_][A-Za-z0-9_.-]{2,23}");
    }

    /** A name has 2 to 50 characters, not all blank, and no control characters. */
    public boolean checkUserNameValid(String name) {
        return name != null && name.trim().length() >= 2 && name.length() <= 50 && !name.matches(".*\\p{Cntrl}.*");
    }

    /** Whether the device has a decoder (encoder false) or an encoder of the video type. */
    public boolean checkCodecAvailable(String mimeType, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder)
                continue;
            for (String type : info.getSupportedTypes())
                if (type.equalsIgnoreCase(mimeType))
                    return true;
        }
        return false;
    }

    public void setHasDecoderH264(boolean enabled) {
        mAppSettings.setHwDecoderEnabled(AppSettings.VideoCodec.H264, enabled);
    }

    public void setHasDecoderH265(boolean enabled) {
        mAppSettings.setHwDecoderEnabled(AppSettings.VideoCodec.H265, enabled);
    }

    /** A wired or Bluetooth headset is on. */
    public boolean isHeadesetConnected() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return am != null && (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn() || am.isBluetoothScoOn());
    }

    /** Tells the launcher the number of unread conversations (launchers that show badges). */
    public void updateIconBadgeCounter() {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", MyDatabaseHelper.getInstance().getUnreadConversationsCount());
        intent.putExtra("badge_count_package_name", mContext.getPackageName());
        Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (launcher != null && launcher.getComponent() != null)
            intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        mContext.sendBroadcast(intent);
    }

    /** Deletes the media files the channels' chats left in the cache. */
    public void deleteAllChannelsMediaTempFiles() {
        deleteFiles(new File(mContext.getCacheDir(), "channels"), false);
    }
    //endregion

    //region engine lifecycle

    /**
     * Starts the engine with the signed-in user's credentials, or again when they changed; does
     * nothing for a user not registered. A screen built while the user is signed in outside a
     * channel (the call from its onCreate) hears the sign-in, as one built before it does.
     */
    public void setCredentials() {
        if (!isRegistered())
            return;
        UserInfo user = mAppSettings.getUserInfo();
        if (mEngineStarted && user.getNick().equals(mEngineNick)) {
            final IAppControllerEvents building = mBuildingScreenEvents;
            mBuildingScreenEvents = null;
            if (building != null && mConnected && !mInsideChannel)
                mHandler.post(() -> building.onUserSignedIn(mServerTsDiff));
            return;
        }
        if (mEngineStarted)
            mEngine.stop();
        startEngine();
    }

    /**
     * Takes the settings' user again (another account signed in): the session ends, and
     * setCredentials starts it for the new user.
     */
    public void reload() {
        if (mEngine != null)
            mEngine.stop();
        mEngineStarted = false;
        mConnecting = false;
        mConnected = false;
        mEngineNick = null;
        mHandler.removeCallbacks(mReconnect);
        resetChannelData();
        mOnlineUsers.clear();
        mTypingUsers.clear();
        mRecordingUsers.clear();
        mUserRole = UserRole.USER;
        mChannelListController.loadChannelCategories();
    }

    /** Ends the connection (the user signs out); nothing reconnects. */
    public void stopEngine() {
        mEngineStarted = false;
        mHandler.removeCallbacks(mReconnect);
        if (mEngine != null)
            mEngine.stop();
        mConnecting = false;
        mConnected = false;
        mEngineNick = null;
        mInsideChannel = false;
    }

    /**
     * Shuts the engine and the app's service down; with killApp the screens are told to close
     * (onKillApp).
     */
    public void terminateEngine(boolean killApp) {
        stopEngine();
        if (mEngine != null) {
            mEngine.terminate();
            mEngine = null;
        }
        stopMainService();
        mCurrentState = AppState.UNKNOW;
        if (killApp)
            fire(d -> d.onKillApp());
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The realtime server's clock less this device's (ms), from the last sign-in. */
    public long getServerTsDiff() {
        return mServerTsDiff;
    }

    /** The time now by the realtime server's clock. */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis() + mServerTsDiff;
    }

    public String getDefaultIrmServer() {
        return mSponsorController.getDefaultIrmServer();
    }

    public int getDefaultIrmServerPort() {
        return mSponsorController.getDefaultIrmServerPort();
    }

    public String getDefaultMasServer() {
        return mSponsorController.getDefaultMasServer();
    }

    /** Asks the user for a realtime server ("host" or "host:port") and changes to it. */
    public void changeIrmServer(Context context) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(mAppSettings.getIrmServer() + ":" + mAppSettings.getIrmServerPort());
        new AlertDialog.Builder(context)
                .setTitle("IRM server")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] parts = input.getText().toString().trim().split(":");
                        int port = 0;
                        try {
                            port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                        } catch (NumberFormatException e) {
                            // no port: the default one
                        }
                        changeIrmServer(parts[0], port, ServerType.USER_DEFINED);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Uses another realtime server (port 0: the default port): one the user defined is kept in the
     * settings, DEFAULT goes back to the default one. A running engine connects to it again.
     */
    public void changeIrmServer(String host, int port, ServerType type) {
        if (type == ServerType.USER_DEFINED) {
            mAppSettings.setIrmServer(host, port);
        } else {
            MyDatabaseHelper.getInstance().removeConfigValue("sip_server");
            MyDatabaseHelper.getInstance().removeConfigValue("irm_server_port_key");
        }
        mSponsorController.setDefaultIrmServer(mAppSettings.getIrmServer(), mAppSettings.getIrmServerPort());
        if (mEngineStarted) {
            mEngine.stop();
            startEngine();
        }
    }

    private void startEngine() {
        mHandler.removeCallbacks(mReconnect);
        UserInfo user = mAppSettings.getUserInfo();
        if (mEngine == null)
            mEngine = new MyHeartEngine(mContext, this);
        mEngineStarted = true;
        mEngineNick = user.getNick();
        mConnecting = true;
        mConnected = false;
        mPrivateMessagesSent = 0;
        mSentMessages.clear();
        fire(d -> d.onStartingEngine());
        AtomicBoolean zeroRating = new AtomicBoolean();
        mEngineHost = mSponsorController.getIrmServer(null, false, false, zeroRating);
        int port = mSponsorController.getIrmServerPort(null, false, false, zeroRating);
        // in the order of MyEngine's native parameters: ip, port, nick, device_id, password,
        // maxconnectAttempts, connectWaitSecs, nProcessors, enableFTP, isBox
        mEngine.start(mEngineHost, port, user.getNick(), user.getDeviceId(), user.getDevicePassword(), CONNECT_ATTEMPTS,
                CONNECT_WAIT_SECS, Runtime.getRuntime().availableProcessors(), true, mAppSettings.isTv());
        startMainService();
    }

    /** The service keeps the process, and so the connection, alive while the app runs. */
    private void startMainService() {
        if (mServiceBound)
            return;
        Intent intent = new Intent(mContext, MyMainService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mContext.startForegroundService(intent);
        else
            mContext.startService(intent);
        mServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopMainService() {
        if (mServiceBound)
            mContext.unbindService(mServiceConnection);
        mServiceBound = false;
        mContext.stopService(new Intent(mContext, MyMainService.class));
    }

    private void scheduleReconnect() {
        mHandler.removeCallbacks(mReconnect);
        if (mEngineStarted)
            mHandler.postDelayed(mReconnect, RECONNECT_DELAY_MS);
    }

    private void onConnectivityChanged() {
        if (mEngine != null)
            mEngine.notifyNetworkChanged();
        fire(d -> d.onConnectivityChange());
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected())
            fire(d -> d.onOffline());
        else if (mEngineStarted && !mConnected && !mConnecting)
            startEngine();
    }
    //endregion

    //region MyHeartEngineEvents

    @Override
    public void onMyHeartEngineConnecting() {
        mConnecting = true;
    }

    @Override
    public void onMyHeartEngineConnected() {
        fire(d -> d.onStartingSignedIn());
    }

    @Override
    public void onMyHeartEngineStarted() {
        Log.d(TAG, "engine started on " + mEngineHost);
    }

    @Override
    public void onMyHeartEngineStartFail(int errorCode) {
        Log.d(TAG, "engine start failed: " + errorCode);
        mConnecting = false;
        mConnected = false;
        fire(d -> d.onConnectionFailed());
        scheduleReconnect();
    }

    /** The connection was lost: the screens are told, and the engine connects again later. */
    @Override
    public void onMyHeartEngineTimeout() {
        boolean wasConnected = mConnected;
        mConnecting = false;
        mConnected = false;
        mInsideChannel = false;
        if (wasConnected)
            fire(d -> d.onDisconnected());
        else
            fire(d -> d.onConnectionFailed());
        scheduleReconnect();
    }

    /** Arrives on the engine's thread; the message is handled on the main thread. */
    @Override
    public void onMyHeartEngineMessage(final RemoteMessage msg) {
        if (msg == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleMessage(msg);
                } catch (JSONException e) {
                    Log.e(TAG, "message " + msg.getCmd() + ": " + e);
                }
            }
        });
    }

    @Override
    public int onMyHeartAudioSessionInit() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    fire(d -> d.onAudioFocusGain());
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    fire(d -> d.onAudioFocusLost());
            }
        }, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? 0 : 1;
    }

    /** Stops the engine's audio (the channel screen closes). */
    @Override
    public int onMyHeartAudioSessionFinish() {
        if (mEngine != null && mEngine.getAudio().isInitialized())
            mEngine.getAudio().stop();
        return 0;
    }

    @Override
    public void onMyHeartVideoData(final VideoBucket bucket) {
        fire(d -> d.onVideoData(bucket));
    }

    @Override
    public void onMyHeartAudioOutputGain(int gainDb, long mediaId) {
        Log.d(TAG, "output gain " + gainDb + " dB of media " + mediaId);
    }

    @Override
    public void onMyHeartTxProfileChanged() {
        fire(d -> d.onTxProfileChanged());
    }

    @Override
    public void onMyHeartChannelLeft() {
        onMyHeartAudioSessionFinish();
    }

    @Override
    public void onMyHeartEngineLog(String msg, int logLevel) {
        if (DEBUG)
            Log.d(TAG, "engine: " + msg);
    }

    @Override
    public void onAudioStarted(int sampleRate, int numFramesPerBuffer, boolean usingAAudio) {
        Log.d(TAG, "audio started: " + sampleRate + " Hz, " + numFramesPerBuffer + " frames");
    }

    @Override
    public void onMyHeartEngineNotifyRebuffer(final int mediaId, final int amount) {
        fire(d -> d.onMyHeartEngineNotifyRebuffer(mediaId, amount));
    }

    @Override
    public boolean usingJavaInputAudio() {
        return mAppSettings.getAudioInputType() == AppSettings.AudioInputType.JAVA_AUDIO_INPUT;
    }

    @Override
    public boolean isAudioInitialized() {
        return mEngine != null && mEngine.getAudio().isInitialized();
    }
    //endregion

    //region server messages

    private void handleMessage(RemoteMessage msg) throws JSONException {
        final JSONObject data = msg.getData() != null ? msg.getData() : new JSONObject();
        final String channel = data.optString("channel");
        final String nick = data.optString("nick");
        switch (msg.getSrvType()) {
            case REMOTE_SRV_MESSAGE_USERSIGNEDIN: {
                mConnecting = false;
                mConnected = true;
                mServerTsDiff = data.optLong("ts", System.currentTimeMillis()) - System.currentTimeMillis();
                final long delta = mServerTsDiff;
                if (mCurrentChattingUser != null)
                    watchUser(mCurrentChattingUser);
                fire(d -> d.onUserSignedIn(delta));
                break;
            }
            case REMOTE_SRV_MESSAGE_AUTHERROR:
                mEngineStarted = false;
                mConnecting = false;
                mConnected = false;
                fire(d -> d.onConnectionFailed());
                fire(d -> d.onMASMissingAuthentication());
                break;
            case REMOTE_SRV_MESSAGE_ENTERCHANNEL: {
                final int result = data.optInt("result");
                final int created = data.optBoolean("created") ? 1 : 0;
                if (result == 0 || result == 100) {
                    mChannel = channel;
                    mInsideChannel = true;
                    mChannelOwner = data.optString("owner");
                    mCurrentState = AppState.TRANSMISSION;
                    MyDatabaseHelper.getInstance().setChannelTs(channel, getCurrentTimeMillis());
                    if (!mEngine.getAudio().isInitialized())
                        // by the native parameters: sampleRate, numChannels, audioEffect,
                        // OpusApplicationType, OpusComplexity, AllowDnsResolution
                        mEngine.getAudio().start(48000, 1, 0, 0, 10, true);
                    final String topic = data.optString("topic");
                    if (!topic.isEmpty())
                        fire(d -> d.onChannelTopic(topic));
                    loadChannelBanner(channel);
                }
                fire(d -> d.onEnterChannel(channel, result, created));
                break;
            }
            case REMOTE_SRV_MESSAGE_CHANNEL_INFO: {
                final int users = data.optInt("users");
                fire(d -> d.onChannelInfo(channel, 0, users));
                break;
            }
            case REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST: {
                final List<ChannelUser> banned = new ArrayList<>();
                JSONArray array = data.optJSONArray("users");
                for (int i = 0; array != null && i < array.length(); i++)
                    banned.add(new ChannelUser(array.getString(i)));
                fire(d -> d.onChannelBanList(banned));
                break;
            }
            case REMOTE_SRV_MESSAGE_USERLIST: {
                if (!channel.equalsIgnoreCase(mChannel))
                    break;
                mUsers.clear();
                mUsers.addAll(users(data.optJSONArray("users")));
                final List<ChannelUser> list = new ArrayList<>(mUsers);
                fire(d -> d.onUserList(list));
                break;
            }
            case REMOTE_SRV_MESSAGE_USERJOIN:
                if (!channel.equalsIgnoreCase(mChannel))
                    break;
                mUsers.add(new ChannelUser(nick));
                fire(d -> d.onUserJoin(nick));
                break;
            case REMOTE_SRV_MESSAGE_USERLEAVE: {
                final String reason = data.optString("reason");
                if (nick.equalsIgnoreCase(myNick())) {
                    mInsideChannel = false;
                    fire(d -> d.onChannelLeft(channel));
                    break;
                }
                removeUser(nick, mUsers);
                removeUser(nick, mMediaUsers);
                mTypingUsers.remove(nick);
                mRecordingUsers.remove(nick);
                final NotificationParams.ChannelLeftReason why = reason.equals("kick") ? NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK
                        : reason.equals("kill") ? NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KILL
                        : NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_LEAVE;
                if (why == NotificationParams.ChannelLeftReason.CHANNEL_LEFT_REASON_KICK)
                    fire(d -> d.onKick(nick, reason));
                fire(d -> d.onUserLeave(nick, why));
                break;
            }
            case REMOTE_SRV_MESSAGE_KICKED: {
                final String operator = data.optString("operator");
                mInsideChannel = false;
                fire(d -> d.onKicked(channel, operator));
                break;
            }
            case REMOTE_SRV_MESSAGE_CHANNELMODES: {
                Map<String, String> modes = new HashMap<>();
                JSONObject m = data.optJSONObject("modes");
                for (Iterator<String> it = m != null ? m.keys() : Collections.<String>emptyIterator(); it.hasNext(); ) {
                    String letter = it.next();
                    modes.put(letter, m.getString(letter));
                }
                mChannelOwner = data.optString("owner", mChannelOwner);
                mChannelData.setModes(mChannelOwner, modes, strings(data.optJSONArray("operators")), strings(data.optJSONArray("voices")));
                final boolean changed = data.has("mode");
                final String mode = changed ? data.optString("mode") : null;
                final String arg = changed ? data.optString("arg") : null;
                final boolean settings = changed && !"ovb".contains(mode);
                fire(d -> d.onChannelMode(changed, settings, mode, arg));
                break;
            }
            case REMOTE_SRV_MESSAGE_CHANNEL_TOPIC: {
                final String topic = data.optString("topic");
                fire(d -> d.onChannelTopic(topic));
                break;
            }
            case REMOTE_SRV_MESSAGE_USERMODES:
                if (!nick.equalsIgnoreCase(myNick()))
                    setOnline(nick, data.optBoolean("online"));
                break;
            case REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS: {
                final List<String> online = strings(data.optJSONArray("users"));
                mOnlineUsers.addAll(online);
                fire(d -> d.onNotifyOnlineUsers(online));
                break;
            }
            case REMOTE_SRV_MESSAGE_USER_EVENT:
                if (data.optString("event").equals("online")) {
                    setOnline(nick, data.optBoolean("on"));
                } else if (data.optString("event").equals("hand")) {
                    boolean on = data.optBoolean("on");
                    if (nick.equalsIgnoreCase(myNick()))
                        mHand = on;
                    else
                        notifyCtcp(nick, mChannel, on ? "MEDIAVOICEREQUEST" : "MEDIAVOICECANCEL", 0, channel);
                }
                break;
            case REMOTE_SRV_MESSAGE_PRIVMSG:
                onPrivMsg(data, msg.getTimestamp());
                break;
            case REMOTE_SRV_MESSAGE_ACK: {
                Long seq = mSentMessages.get(data.optInt("seq"));
                if (seq != null)
                    setMessageStatus(seq, data.optBoolean("delivered") ? NotificationStatus.NOTIFICATION_STATUS_SENT
                            : NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
                break;
            }
            case REMOTE_SRV_MESSAGE_MEDIASTATE: {
                if (!channel.equalsIgnoreCase(mChannel))
                    break;
                mMediaUsers.clear();
                mMediaUsers.addAll(users(data.optJSONArray("users")));
                ChannelUser voice = getMediaVoiceUser();
                String speaker = voice != null ? voice.getNickname() : null;
                if (speaker != null && !speaker.equalsIgnoreCase(mTribuneUser)) {
                    mTribuneStart = getCurrentTimeMillis();
                    mTribuneUser = speaker;
                    tribuneStatus();
                }
                mTribuneUser = speaker;
                final List<ChannelUser> list = new ArrayList<>(mMediaUsers);
                fire(d -> d.onMediaStateChange(list));
                break;
            }
            case REMOTE_SRV_MESSAGE_TXSTATE: {
                final boolean media = data.optBoolean("media");
                final boolean voice = data.optBoolean("voice");
                fire(d -> d.onTxStateChange(media, voice));
                break;
            }
            case REMOTE_SRV_MESSAGE_MEDIAIDRX: {
                final int mediaId = data.optInt("media_id");
                fire(d -> d.onMessageMediaIdRx(mediaId));
                break;
            }
            case REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE: {
                final String status = data.optInt("media_id") + (data.optBoolean("available") ? " available" : " unavailable");
                fire(d -> d.onMediaRxStatus(status));
                break;
            }
            case REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE: {
                final boolean mute = data.optBoolean("mute");
                if (nick.equalsIgnoreCase(myNick())) {
                    mMicOff = mute;
                    fire(d -> d.onMicMute(mute));
                }
                break;
            }
            case REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK: {
                mCloudStreamController.onCloudStreamAck(data);
                final NotificationParams params = new NotificationParams(NotificationType.NOTIFICATION_PLAYLIST_COMMAND);
                params.setSeq(data.optLong("seq"));
                params.setConferenceId(channel);
                params.setText(data.optString("error"));
                params.setData(data);
                fire(d -> d.onNotification(params));
                break;
            }
            case REMOTE_SRV_MESSAGE_FTP_SESSION_START: {
                final int mediaId = data.optInt("media_id");
                final String fileInfo = data.optString("file_info");
                final boolean mcast = data.optBoolean("mcast");
                final String address = data.optString("address");
                final int port = data.optInt("port");
                // in the order the channel screen reads them: media id, channel, sender, file info
                // "<name>:<size>:<chunk>", multicast, address, port
                fire(d -> d.onFtpSessionStart(mediaId, channel, nick, fileInfo, mcast, address, port));
                break;
            }
            case REMOTE_SRV_MESSAGE_FTP_SESSION_STOP: {
                final int mediaId = data.optInt("media_id");
                fire(d -> d.onFtpSessionStop(mediaId));
                break;
            }
            case REMOTE_SRV_MESSAGE_STATUS: {
                final String request = data.optString("request");
                final String error = data.optString("error");
                if (data.optInt("result") != 0)
                    fire(d -> d.onServerMessage(request, error));
                break;
            }
            case REMOTE_SRV_MESSAGE_TXSTATS:
            case REMOTE_SRV_MESSAGE_TX_STATS: {
                final float rate = (float) data.optDouble("rate", 0);
                fire(d -> d.onMessageTxStats(rate));
                break;
            }
            case REMOTE_SRV_MESSAGE_UDP_MEDIA_PORT:
                fire(d -> d.onRtpPortsMapped());
                break;
            default:
                // srv_ping, srv_channel_list and what the media engine reads itself
                break;
        }
    }

    private void onPrivMsg(JSONObject data, long ts) throws JSONException {
        final String from = data.optString("from");
        String text = data.optString("text");
        boolean isPublic = data.optBoolean("public");
        if (!text.isEmpty() && text.charAt(0) == CTCP) {
            onCtcp(from, text.replaceAll("^\u0001|\u0001$", ""), data.optInt("seq"), isPublic ? data.optString("channel") : null);
            return;
        }
        final NotificationParams params = new NotificationParams(NotificationType.NOTIFICATION_CHAT);
        params.setFrom(from);
        params.setText(text);
        if (isPublic) {
            String channel = data.optString("channel");
            params.setTarget(channel);
            params.setConferenceId(channel);
            params.setSeq(ts);
            List<NotificationParams> messages = mChannelMessages.get(channel.toLowerCase());
            if (messages == null)
                mChannelMessages.put(channel.toLowerCase(), messages = new ArrayList<>());
            messages.add(params);
        } else {
            // a group's message: GROUP + group id + GROUP + text
            String conversation = from;
            int end = text.indexOf(GROUP, 1);
            if (end > 0 && text.charAt(0) == GROUP) {
                conversation = text.substring(1, end);
                text = text.substring(end + 1);
                params.setText(text);
                params.setGroupMessage(true);
                if (MyDatabaseHelper.getInstance().getGroup(conversation) == null)
                    loadGroup(conversation);
            }
            ChatMessage message = ChatMessage.parse(text);
            message.setSender(from);
            message.setTargetUser(conversation);
            message.setDirection(NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal());
            message.setStatus(NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal());
            message.setTimestamp(ts != 0 ? ts : getCurrentTimeMillis());
            params.setTarget(params.isGroupMessage() ? conversation : myNick());
            params.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(message));
            mTypingUsers.remove(from);
            mRecordingUsers.remove(from);
            sendCTCPMessage(mAppSettings.getCtcpPrivMsgAck() + " " + data.optInt("seq"), from, false);
        }
        fire(d -> d.onNotification(params));
    }

    /** A CTCP message (text without its \1 marks); channel is set for one sent to a channel. */
    private void onCtcp(String from, String text, int seq, String channel) throws JSONException {
        String[] words = text.split(" ");
        String command = words[0];
        long localSeq = seq;
        if (command.equals("TYPING") || command.equals("RECORDING")) {
            Set<String> users = command.equals("TYPING") ? mTypingUsers : mRecordingUsers;
            if (words.length > 1 && words[1].equalsIgnoreCase("start"))
                users.add(from);
            else
                users.remove(from);
        } else if (command.equals(mAppSettings.getCtcpPrivMsgAck()) || command.equals(mAppSettings.getCtcpPrivMsgReadAck())
                || command.equals(mAppSettings.getCtcpPrivMsgError())) {
            // the peer's ack of our message number n (the server's numbering)
            Long sent = words.length > 1 && words[1].matches("\\d+") ? mSentMessages.get(Integer.parseInt(words[1])) : null;
            if (sent != null) {
                localSeq = sent;
                setMessageStatus(sent, command.equals(mAppSettings.getCtcpPrivMsgAck()) ? NotificationStatus.NOTIFICATION_STATUS_RECEIVED
                        : command.equals(mAppSettings.getCtcpPrivMsgReadAck()) ? NotificationStatus.NOTIFICATION_STATUS_READ
                        : NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
            }
        } else if (command.equals(mAppSettings.getCtcpPrivMsgReadRangeAck())) {
            // the peer read all we sent it (its chat with us showed them)
            for (ChatMessage sent : MyDatabaseHelper.getInstance().getPrivateMessages(from))
                if (sent.isMyMessage() && sent.getStatus() < NotificationStatus.NOTIFICATION_STATUS_READ.ordinal())
                    setMessageStatus(sent.getSeq(), NotificationStatus.NOTIFICATION_STATUS_READ);
        } else if (command.equals("INVITE") && text.length() > 7) {
            onInvite(from, new JSONObject(text.substring(7)));
        } else if (command.equals("CALL_CANCEL")) {
            Intent cancel = new Intent("CALL_CANCEL");
            cancel.putExtra("EXTRA_CANCEL", false);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(cancel);
        }
        notifyCtcp(from, myNick(), text, localSeq, channel);
    }

    private void notifyCtcp(String from, String target, String text, long seq, String channel) {
        final NotificationParams params = new NotificationParams(NotificationType.NOTIFICATION_CTCP);
        params.setFrom(from);
        params.setTarget(target);
        params.setText(text);
        params.setSeq(seq);
        params.setConferenceId(channel);
        fire(d -> d.onNotification(params));
    }

    /** A call invite that came from a user: kept, and the incoming-call screen opens. */
    private void onInvite(String from, JSONObject invite) {
        Invite received = new Invite(invite.optString("id"), invite.optInt("type"), from, invite.optString("source_name", from),
                invite.optString("channel"), invite.optString("password", null), invite.optString("topic"), null);
        MyDatabaseHelper.getInstance().addInvite(received);
        mIncomingInvite = received;
        NotificationParams params = new NotificationParams(NotificationType.N0TIFICATION_INVITE);
        params.setFrom(from);
        params.setData(received);
        fire(d -> d.onNotification(params));
        Intent intent = new Intent(mContext, MyIncomingCallActivity.class);
        intent.putExtra("EXTRA_INVITE_ID", received.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void setMessageStatus(final long seq, final NotificationStatus status) {
        MyDatabaseHelper.getInstance().updatePrivateMessageStatus(seq, status.ordinal());
        fire(d -> d.onPrivateMessageStatusChange(seq, status, true));
    }

    private void setOnline(final String nick, boolean online) {
        if (online == mOnlineUsers.contains(nick))
            return;
        if (online) {
            mOnlineUsers.add(nick);
            fire(d -> d.onUserISON(nick));
        } else {
            mOnlineUsers.remove(nick);
            mTypingUsers.remove(nick);
            mRecordingUsers.remove(nick);
            fire(d -> d.onUserISOFF(nick));
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    /** The users of srv_userlist and srv_mediastate. */
    private List<ChannelUser> users(JSONArray array) throws JSONException {
        List<ChannelUser> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject u = array.getJSONObject(i);
            ChannelUser user = new ChannelUser(u.getString("nick"));
            user.setMediaId(u.optInt("media_id"));
            user.setTxEnabled(u.optBoolean("tx"));
            user.setMediaVoice(u.optBoolean("voice") || u.optBoolean("tx") && u.optBoolean("owner"));
            user.setMediaVoiceRequest(u.optBoolean("hand"));
            list.add(user);
        }
        return list;
    }

    private static void removeUser(String nick, List<ChannelUser> users) {
        for (Iterator<ChannelUser> it = users.iterator(); it.hasNext(); )
            if (it.next().getNickname().equalsIgnoreCase(nick))
                it.remove();
    }

    private String myNick() {
        return mAppSettings.getUserInfo().getNick();
    }

    private MyHeartCom com() {
        return mEngine != null ? mEngine.getComunicator() : null;
    }
    //endregion

    //region channel

    public String getChannel() {
        return mChannel;
    }

    /** The channel the user goes to (the channel screen enters it), or null. */
    public void setChannel(String channel) {
        mChannel = channel;
    }

    public String getChannelPwd() {
        return mChannelPwd;
    }

    public void setChannelPwd(String password) {
        mChannelPwd = password;
    }

    public void clearChannelPwd() {
        mChannelPwd = null;
    }

    public boolean isChannelPrivate() {
        return mChannelPrivate;
    }

    public void setChannelPrivate(boolean channelPrivate) {
        mChannelPrivate = channelPrivate;
    }

    /** Makes the current channel secret (mode s) or visible in the server's lists. */
    public void setChannelVisibility(boolean isPrivate) {
        if (com() != null)
            // by the native parameters: mode, panel_name (its argument), state
            com().requestSetChannelMode("s", "", isPrivate ? "on" : "off");
    }

    public void setChannelTopic(String topic) {
        if (com() != null && mChannel != null)
            // by the native parameters: channel, channel_topic
            com().requestSetChannelTopic(mChannel, topic);
    }

    /** The current channel's modes and the user's notices of it. */
    public ChannelData getChannelData() {
        return mChannelData;
    }

    public String getChannelOwnerNick() {
        return mChannelOwner;
    }

    /** True from the server's entry into the channel until the user leaves it or loses it. */
    public boolean isInsideChannel() {
        return mInsideChannel;
    }

    /** Forgets the channel and what the session knew of it (the channel screen closed). */
    public void resetChannelData() {
        mChannel = null;
        mChannelPwd = null;
        mChannelPrivate = false;
        mInsideChannel = false;
        mChannelOwner = "";
        mChannelData.setModes("", Collections.<String, String>emptyMap(), Collections.<String>emptyList(), Collections.<String>emptyList());
        mChannelData.setNotificationEnabled(false);
        mChannelData.setNotificationPeriod(0);
        mUsers.clear();
        mMediaUsers.clear();
        mHand = false;
        mMicOff = false;
        mPersonal = false;
        mInvitedUsers.clear();
        mPendingInvites.clear();
        mTribuneUser = null;
    }

    public void requestEnterChannel(String channel) {
        requestEnterChannel(channel, null);
    }

    /** Enters the channel (a missing one is created, its creator owns it): onEnterChannel. */
    public void requestEnterChannel(String channel, String password) {
        mChannel = channel;
        if (password != null)
            mChannelPwd = password;
        if (com() != null)
            // by the native parameters: channelName, nick, password
            com().requestEnterChannel(channel, myNick(), password != null ? password : "");
    }

    public void requestLeaveChannel(boolean retainChannelData) {
        requestLeaveChannel(retainChannelData, false);
    }

    /**
     * Leaves the current channel. retainChannelData keeps its password and modes (the user goes to
     * another channel); insideChannel sends the leave even when the entry was not confirmed yet.
     */
    public void requestLeaveChannel(boolean retainChannelData, boolean insideChannel) {
        if (com() != null && (mInsideChannel || insideChannel))
            com().requestLeaveChannel();
        mInsideChannel = false;
        mUsers.clear();
        mMediaUsers.clear();
        mHand = false;
        mTribuneUser = null;
        if (!retainChannelData) {
            mChannelPwd = null;
            mChannelData.setModes("", Collections.<String, String>emptyMap(), Collections.<String>emptyList(), Collections.<String>emptyList());
        }
    }

    /** Closes the current channel for all its users (its owner or an operator). */
    public void requestCloseChannel() {
        if (com() != null && mChannel != null)
            // by the native parameters: nick, channel
            com().requestCloseChannel(myNick(), mChannel);
    }

    /** Kicks the user out of the current channel; the server keeps no reason. */
    public boolean requestKick(String nick, String reason) {
        Log.d(TAG, "kick " + nick + ": " + reason);
        // by the native parameters: nick, channel
        return com() != null && mChannel != null && com().requestKick(nick, mChannel);
    }

    public void requestUserList() {
        if (com() != null)
            com().requestUserList(mChannel);
    }

    public void requestChannelModes() {
        if (com() != null)
            com().requestChannelModes();
    }

    public void requestChannelInfo(String channel) {
        if (com() != null)
            com().requestChannelInfo(channel);
    }

    public void requestChannelBanList() {
        if (com() != null)
            com().requestChannelBanList(mChannel);
    }

    /** Hands the current channel's messages received after the time (ms) again, then their count. */
    public void requestChannelMessages(long since) {
        List<NotificationParams> messages = mChannel != null ? mChannelMessages.get(mChannel.toLowerCase()) : null;
        int count = 0;
        for (final NotificationParams params : messages != null ? new ArrayList<>(messages) : Collections.<NotificationParams>emptyList()) {
            if (params.getSeq() > since) {
                count++;
                fire(d -> d.onNotification(params));
            }
        }
        final int loaded = count;
        fire(d -> d.onLoadGetMessages(loaded));
    }

    public void requestMediaState() {
        if (com() != null)
            com().requestMediaState();
    }

    /** Receives only this media of the channel. */
    public void requestMediaIdStream(int mediaId) {
        if (com() != null)
            com().requestSelectMediaIdRx(mediaId);
    }

    public void requestSelectMediaIdRxAll() {
        if (com() != null)
            com().requestSelectMediaIdRxAll();
    }

    /**
     * Sends a cloudstream command (playlists, files, player) for the request's channel; its answer
     * comes as a NOTIFICATION_PLAYLIST_COMMAND notification with the server's ack in its data.
     */
    public boolean requestCloudstream(CloudStreamRequest request) {
        // by the native parameters: nick, channel, remote (the command), passwd, streamName, remoteid
        return com() != null && com().requestCloudstream(myNick(), request.getChannel(), request.getCommand(), "", "",
                String.valueOf(request.getSeq()));
    }

    /**
     * In a self-voice channel, tells the screens how long (ms) the user who has the voice still
     * has it (onTribunePlay).
     */
    public void tribuneStatus() {
        if (!mChannelData.isSelfVoiceEnabled() || mTribuneUser == null)
            return;
        final long left = mChannelData.getSelfVoiceValue() * 1000L - (getCurrentTimeMillis() - mTribuneStart);
        if (left > 0)
            fire(d -> d.onTribunePlay((int) left));
    }

    /** A call's channel ends with the call suffix. */
    public boolean isCall() {
        return mChannel != null && mChannel.endsWith(mAppSettings.getUserCallChannelSuffix());
    }

    public boolean isMyCall() {
        return isCall() && mChannel.equalsIgnoreCase(myNick() + mAppSettings.getUserCallChannelSuffix());
    }

    public boolean isMyChannel() {
        return mChannel != null && !isCall() && (mChannel.equalsIgnoreCase(myNick() + mAppSettings.getUserChannelSuffix())
                || myNick().equalsIgnoreCase(mChannelOwner));
    }

    public boolean isMyChannelOrCall() {
        return isMyChannel() || isMyCall();
    }

    /** A call with one other user. */
    public boolean isPersonal() {
        return isCall() && mPersonal;
    }

    /** The channel's media come over the satellite's multicast. */
    public boolean isMulticast() {
        return mAppSettings.optimizedForSatelliteNetwork();
    }

    public boolean isBot(String nick) {
        return nick != null && nick.toLowerCase(Locale.US).endsWith(BOT_SUFFIX);
    }

    public boolean isOwner(String nick) {
        return nick != null && nick.equalsIgnoreCase(mChannelOwner);
    }

    public boolean isOperator(String nick) {
        if (nick == null)
            return false;
        for (String op : mChannelData.getOpUsers())
            if (op.equalsIgnoreCase(nick))
                return true;
        return false;
    }

    public boolean isIAmOperator() {
        return isOperator(myNick());
    }
    //endregion

    //region own media

    public boolean getHand() {
        return mHand;
    }

    /** Raises or lowers the hand: the channel's operators see the request for the voice. */
    public void setHand(boolean hand) {
        mHand = hand;
        if (com() != null)
            com().requestRaiseHand(hand);
    }

    public void toggleHand() {
        setHand(!mHand);
    }

    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    public boolean isCameraEnabled() {
        return mCameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        mCameraEnabled = cameraEnabled;
    }

    public void setVideoRx(boolean enable) {
        if (com() != null)
            com().requestSetVideoRx(enable);
    }

    public void setAudioRx(boolean enable) {
        if (com() != null)
            com().requestSetAudioRx(enable);
    }

    /** Lets the user transmit or not (an operator, or the user itself): onTxStateChange. */
    public void setMediaTx(String nick, boolean tx, boolean file) {
        if (com() != null)
            // by the native parameters: nick, media, file
            com().requestTransmissionWithTarget(nick, tx, file);
    }

    public void startTx() {
        if (mEngine != null)
            mEngine.getTransmissor().startTx();
    }

    public void stopTx() {
        if (mEngine != null)
            mEngine.getTransmissor().stopTx();
    }

    public boolean isTxRunning() {
        return mEngine != null && mEngine.getTransmissor().isRunningTx();
    }

    /** The user transmitting with the voice, or null. */
    public ChannelUser getMediaVoiceUser() {
        for (ChannelUser user : mMediaUsers)
            if (user.isMediaVoice())
                return user;
        return null;
    }

    public boolean hasMediaVoiceUser() {
        return getMediaVoiceUser() != null;
    }

    public boolean isMediaVoiceUser(String nick) {
        ChannelUser voice = getMediaVoiceUser();
        return voice != null && voice.getNickname().equalsIgnoreCase(nick);
    }

    public boolean isMicTurnedOff() {
        return mMicOff;
    }

    public void setMicTurnedOn() {
        setMicOff(false);
    }

    public void setMicTurnedOff() {
        setMicOff(true);
    }

    /** Mutes the microphone; the channel hears it from the server (onMicMute) while transmitting. */
    private void setMicOff(final boolean off) {
        mMicOff = off;
        if (mEngine != null) {
            if (off)
                mEngine.getAudio().mute();
            else
                mEngine.getAudio().unmute();
        }
        for (ChannelUser user : mMediaUsers) {
            if (user.getNickname().equalsIgnoreCase(myNick()) && com() != null) {
                com().requestMediaMute(user.getMediaId(), off);
                return;
            }
        }
        fire(d -> d.onMicMute(off));
    }

    /** Resumes the engine's audio in and out (the channel screen is back). */
    public void resumeAudioIO() {
        if (mEngine == null)
            return;
        mEngine.getAudio().resume();
        if (!mMicOff)
            mEngine.getAudio().unmute();
    }

    /** Resumes the sound of the channel (resume), on the loudspeaker or not. */
    public void resumeAudioOutput(boolean resume, boolean speaker) {
        if (mEngine != null && resume) {
            mEngine.getAudio().resume();
            mEngine.getAudio().setVolume(1f);
        }
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.setSpeakerphoneOn(speaker);
    }
    //endregion

    //region calls

    public void createAndStartCall(Activity activity, String target) {
        createAndStartCall(activity, Collections.singletonList(target));
    }

    /**
     * Starts a call from the user to the users: its channel is the user's call channel, which the
     * channel screen opens; the invites go out once the user is inside (sendPendingInvites).
     */
    public void createAndStartCall(Activity activity, List<String> users) {
        String channel = myNick() + mAppSettings.getUserCallChannelSuffix();
        mChannel = channel;
        mChannelPwd = null;
        mInvitedUsers.clear();
        mInvitedUsers.addAll(users);
        mPendingInvites.clear();
        mPendingInvites.addAll(users);
        mPersonal = users.size() == 1;
        Intent intent = new Intent(activity, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        intent.putExtra("EXTRA_CHANNEL_SHOW_CALL_VIEW", true);
        activity.startActivity(intent);
    }

    /**
     * Invites the call's users: through the API server, and to each user's app through the
     * realtime server (a CTCP INVITE), which opens its incoming-call screen.
     */
    public void sendPendingInvites() {
        if (mPendingInvites.isEmpty() || !isMyCall())
            return;
        List<String> users = new ArrayList<>(mPendingInvites);
        mPendingInvites.clear();
        String id = String.valueOf(Math.abs(new Random().nextInt()));
        mMyServicesController.inviteUsersToCall(users, false, Integer.parseInt(id), mChannel, mChannelPwd, mChannel, mAudioOnly,
                getCurrentTimeMillis(), new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response, NotificationType type) {
                    }
                });
        JSONObject invite = MyServicesController.object("id", id, "type", mAudioOnly ? 2 : 3, "source_name",
                mAppSettings.getUserInfo().getUserName(), "channel", mChannel, "password", mChannelPwd, "topic", mChannel,
                "personal", users.size() == 1);
        for (String user : users)
            sendCTCPMessage("INVITE " + invite, user, false);
    }

    /**
     * The banner the channel's owner set in the channel's profile ({"body", "action": {"type",
     * "target", "body"}}) reaches the screens as onReceiveBanner.
     */
    private void loadChannelBanner(final String channel) {
        mMyServicesController.getChannelBasicProfile(channel, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                JSONObject banner = ((JSONObject) response).getJSONObject("body").optJSONObject("banner");
                if (banner == null)
                    return;
                JSONObject action = banner.getJSONObject("action");
                final Banner received = new Banner(Banner.TargetType.Channel, channel, banner.optString("body"),
                        new Banner.Action(Banner.ActionType.valueOf(action.getString("type")), action.optString("target"), action.optString("body")));
                fire(d -> d.onReceiveBanner(received));
            }
        });
    }

    /** Ends the ringing of the users called who did not answer. */
    public void sendHangupMessageToTargets() {
        for (String user : mInvitedUsers)
            sendCTCPMessage("CALL_CANCEL " + mChannel, user, false);
        mInvitedUsers.clear();
        mPendingInvites.clear();
    }

    /** Tells the caller that the user does not take the call. */
    public void sendRejectCallMessage(String nick) {
        sendCTCPMessage("USERBUSY", nick, false);
    }

    public int getTotalUserInvited() {
        return mInvitedUsers.size();
    }

    public String getFirstUserInvited() {
        return mInvitedUsers.isEmpty() ? "" : mInvitedUsers.get(0);
    }

    /** The invite the user opened (it is marked opened), or null. */
    public void setLastInviteClicked(Invite invite) {
        mLastInviteClicked = invite;
        if (invite != null)
            MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_OPENED);
    }

    public void closeCallNotification(boolean cancelInvite) {
        closeCallNotification(false, cancelInvite);
    }

    /**
     * Removes the incoming call's notification; a call the user rejected (and the caller did not
     * cancel) tells the caller.
     */
    public void closeCallNotification(boolean rejected, boolean cancel) {
        Invite invite = mIncomingInvite;
        mIncomingInvite = null;
        if (invite == null)
            return;
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(invite.getChannel().hashCode());
        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_OPENED);
        if (rejected && !cancel)
            sendRejectCallMessage(invite.getSource());
    }

    /** Closes the channel screen (a link opens another channel). */
    public void closeVideoActivity() {
        Intent intent = new Intent("close").setClass(mContext, MyVideoActivity.class);
        intent.putExtra("FORCE", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }
    //endregion

    //region chat and presence

    /**
     * Sends a CTCP message (TYPING START, FTPENDRCV\1id ...) to the user, or to the current
     * channel when toChannel.
     */
    public void sendCTCPMessage(String text, String target, boolean toChannel) {
        String ctcp = CTCP + text + CTCP;
        if (toChannel) {
            if (com() != null)
                com().sendPublicMessage(ctcp, ChatMsgMode.CHAT_MSG_MODE_PUBLIC);
        } else {
            sendPrivate(ctcp, target);
        }
    }

    /**
     * Sends a private message already stored (its seq set): to the user, or to each member of the
     * group it is for. Its status follows from the server's and the peer's acks.
     */
    public void sendChatMessage(ChatMessage message) {
        String target = message.getTargetUser();
        Group group = MyDatabaseHelper.getInstance().getGroup(target);
        boolean sent = false;
        if (group == null) {
            sent = sendPrivate(message.getText(), target);
            if (sent)
                mSentMessages.put(mPrivateMessagesSent, message.getSeq());
        } else {
            for (MyUser member : MyDatabaseHelper.getInstance().getAllGroupUsers(group.getId())) {
                if (member.getNick().equalsIgnoreCase(myNick()))
                    continue;
                if (sendPrivate(GROUP + group.getId() + GROUP + message.getText(), member.getNick())) {
                    sent = true;
                    mSentMessages.put(mPrivateMessagesSent, message.getSeq());
                }
            }
        }
        if (!sent)
            setMessageStatus(message.getSeq(), NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
    }

    /** Sends a message to the current channel. */
    public boolean sendPublicMessage(String text) {
        return com() != null && com().sendPublicMessage(text, ChatMsgMode.CHAT_MSG_MODE_PUBLIC);
    }

    private boolean sendPrivate(String text, String target) {
        if (com() == null || !mConnected || !com().sendPrivateMessage(text, target, ChatMsgMode.CHAT_MSG_MODE_PRIVATE))
            return false;
        mPrivateMessagesSent++;
        return true;
    }

    public boolean isUserOnline(String nick) {
        return mOnlineUsers.contains(nick);
    }

    public boolean isTypingUser(String nick) {
        return mTypingUsers.contains(nick);
    }

    public boolean isRecordingUser(String nick) {
        return mRecordingUsers.contains(nick);
    }

    /** The user whose chat is open (null: none); the server tells when it comes and goes online. */
    public void setCurrentChattingUser(String nick) {
        mCurrentChattingUser = nick;
        if (nick != null && mConnected)
            watchUser(nick);
    }

    private void watchUser(String nick) {
        if (com() == null)
            return;
        com().requestAddImUser(nick);
        com().requestCheckOnlineUsers(Collections.singletonList(nick));
    }
    //endregion

    //region API server

    /** Loads the user's details (name, role ...) from the API server: onGetUserInfo. */
    public void getUserDetails() {
        final UserInfo user = mAppSettings.getUserInfo();
        if (!isRegistered())
            return;
        mMyServicesController.send("GET", "me", null, user.getDeviceId(), user.getDevicePassword(), NotificationType.NOTIFICATION_GET_USER_INFO,
                new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response, final NotificationType type) throws JSONException {
                        final JSONObject body = ((JSONObject) response).getJSONObject("body");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onUserDetails(user, body, type);
                            }
                        });
                    }

                    @Override
                    public void onError(final ResponseError error, Object response, final NotificationType type) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                parseServicesErrorMessages(error, type, (String) null);
                            }
                        });
                    }
                });
    }

    private void onUserDetails(UserInfo user, JSONObject body, NotificationType type) {
        if (!body.isNull("name"))
            user.setUserName(body.optString("name"), false);
        if (!body.isNull("email"))
            user.setEmail(body.optString("email"), false);
        if (!body.isNull("avatar"))
            user.setAvatarId(body.optString("avatar"), false);
        user.setTemporaryNick(body.optBoolean("temporary"), true);
        mUserRole = "admin".equalsIgnoreCase(body.optString("role")) ? UserRole.ADMIN : UserRole.USER;
        mWebChatSession = body.optBoolean("webchat_session");
        mAppSettings.setGlassPrivileges(body.optBoolean("glass_privileges"));
        MyDatabaseHelper.getInstance().setConfigValue("invite_token", user.getNick());
        String friend = MyDatabaseHelper.getInstance().getConfigStringValue("pending_friend");
        if (friend != null) {
            MyDatabaseHelper.getInstance().removeConfigValue("pending_friend");
            setFriend(friend);
        }
        final NotificationParams params = new NotificationParams(type);
        params.setData(body);
        fire(d -> d.onMASRequestCompleted(params));
        fire(d -> d.onGetUserInfo());
    }

    /** Loads whom the user follows and who follows it: NOTIFICATION_GET_USER_RELATIONS_FROM. */
    public void getUserRelations() {
        mMyServicesController.getUserRelations(new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                for (String nick : strings(body.optJSONArray("following")))
                    MyDatabaseHelper.getInstance().setFollowing(nick, true);
                for (String nick : strings(body.optJSONArray("followers")))
                    MyDatabaseHelper.getInstance().setFollower(nick, true);
                final NotificationParams params = new NotificationParams(NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM);
                params.setData(body);
                fire(d -> d.onNotification(params));
            }
        });
    }

    /**
     * Loads the notices the API server keeps for the user (from channels it follows) into its
     * conversations: onServiceMessagesLoaded; with notify, a status-bar notification tells of them.
     */
    public void loadServicesPendingMessages(final boolean notify) {
        if (!isRegistered())
            return;
        mMyServicesController.getNotices(new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                final JSONArray notices = ((JSONObject) response).getJSONObject("body").getJSONArray("notices");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNotices(notices, notify);
                    }
                });
            }
        });
    }

    private void onNotices(JSONArray notices, boolean notify) {
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            ChatMessage message = ChatMessage.parse(notice.optString("message"));
            message.setSender(notice.optString("channel"));
            message.setTargetUser(notice.optString("channel"));
            message.setNotice(true);
            message.setDirection(NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal());
            message.setStatus(NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal());
            message.setTimestamp(notice.optLong("timestamp"));
            final NotificationParams params = new NotificationParams(NotificationType.NOTIFICATION_CHAT);
            params.setFrom(message.getSender());
            params.setTarget(myNick());
            params.setText(message.getText());
            params.setNotice(true);
            params.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(message));
            fire(d -> d.onNotification(params));
        }
        fire(d -> d.onServiceMessagesLoaded());
        if (notify && notices.length() > 0) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification main = getMainNotification(mContext);
            nm.notify(NotificationId.SERVICE_MESSAGES.ordinal(), new NotificationCompat.Builder(mContext, MAIN_NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(main.extras.getString(Notification.EXTRA_TITLE))
                    .setContentText(notices.length() + " notices")
                    .setAutoCancel(true)
                    .build());
        }
    }

    /** Joins the group of a link: onJoinedGroup with its id, or null when there is no such group. */
    public void joinGroupByLink(final String groupId) {
        mMyServicesController.joinGroup(groupId, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                saveGroup(((JSONObject) response).getJSONObject("body"));
                fire(d -> d.onJoinedGroup(groupId));
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationType type) {
                fire(d -> d.onJoinedGroup(null));
            }
        });
    }

    /** Keeps a group the user got a message of: onGroupListUpdated. */
    private void loadGroup(String groupId) {
        mMyServicesController.getGroupProfile(groupId, true, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                saveGroup(((JSONObject) response).getJSONObject("body"));
            }
        });
    }

    private void saveGroup(JSONObject group) throws JSONException {
        MyDatabaseHelper.getInstance().saveGroup(new Group(group.getString("id"), group.optString("name"),
                group.optBoolean("broadcast"), group.optBoolean("locked")), strings(group.optJSONArray("members")));
        fire(d -> d.onGroupListUpdated());
    }

    /** Follows the user of an invite link; before the user signs up, once it has. */
    public void setFriend(final String nick) {
        if (!isRegistered()) {
            MyDatabaseHelper.getInstance().setConfigValue("pending_friend", nick);
            return;
        }
        mMyServicesController.setUserFollow(nick, true, false, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) {
                MyDatabaseHelper.getInstance().setFollowing(nick, true);
                fire(d -> d.onUserChangedProfile());
            }
        });
    }

    /** Lets the user's account be used from the web chat, or not. */
    public void enableWebChat(boolean enable) {
        setUserDetails(MyServicesController.object("webchat", enable));
    }

    /** A web chat session of the account was open at the last details load. */
    public boolean hasValidWebChatSession() {
        return mWebChatSession;
    }

    public void logoutWebChat() {
        mWebChatSession = false;
        setUserDetails(MyServicesController.object("webchat_session", false));
    }

    private void setUserDetails(JSONObject details) {
        UserInfo user = mAppSettings.getUserInfo();
        if (!isRegistered())
            return;
        mMyServicesController.setUserDetails(details.toString(), user.getDeviceId(), user.getDevicePassword(), new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) {
            }
        });
    }

    public void parseServicesErrorMessages(ResponseError error, NotificationType type, MyUser user) {
        parseServicesErrorMessages(error, type, user != null ? user.getNick() : null);
    }

    /**
     * Acts on an API error: a refused login (401) asks to sign in again, 426 is an app version the
     * server no longer takes, and a user without a profile (404) is a realtime-only user.
     */
    public void parseServicesErrorMessages(ResponseError error, NotificationType type, String target) {
        if (error == null)
            return;
        Log.d(TAG, "API error " + error.getCode() + " on " + type + ": " + error.getMessage());
        if (error.getCode() == 401)
            fire(d -> d.onMASMissingAuthentication());
        else if (error.getCode() == 426)
            fire(d -> d.onDeprecatedAppVersionDetected());
        else if (error.getCode() == 404 && type == NotificationType.NOTIFICATION_GET_USER_BASIC_PROFILE && target != null)
            MyDatabaseHelper.getInstance().setIrmUser(target, true);
    }

    /** The address on the content server that this connection is sponsored for, if it is. */
    public String replaceStorageServerUrl(String url) {
        return mSponsorController.replaceStorageServerUrl(url, false, true, mChannel, isCall() && !mAudioOnly);
    }
    //endregion

    //region dialogs and shares

    /** Tells a guest to register: the registration screen opens on OK. */
    public void showRegisterDialog(final Activity activity, String title) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, MyRegistrationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Shares the link that follows the user and brings a friend to the app. */
    public void onInviteToFriendClick(Activity activity) {
        share(activity, "https://get." + LINK_DOMAIN + "/" + Uri.encode(myNick()));
    }

    /** Shares the link of the current channel (with its key when private) and its topic. */
    public void onShareClick(Activity activity, String topic) {
        if (mChannel == null)
            return;
        String link = "https://watch." + LINK_DOMAIN + "/" + Uri.encode(mChannel)
                + (mChannelPrivate && mChannelPwd != null ? "/" + Uri.encode(mChannelPwd) : "");
        share(activity, topic != null && !topic.isEmpty() ? topic + " " + link : link);
    }

    private static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }
    //endregion

    //region channel list

    public List<ChannelCategory> getChannelCategories() {
        return mChannelListController.getChannelCategories();
    }

    public boolean loadChannelListHome() {
        return loadChannelListHome(mChannelFilter);
    }

    public boolean loadChannelListHome(String filter) {
        return loadChannelListHome(filter, getSelectedChannelCategoryId());
    }

    /** Loads the first page of the category's channels that match the filter: onChannelList. */
    public boolean loadChannelListHome(String filter, String categoryId) {
        mSelectedChannelCategoryId = categoryId;
        mChannelFilter = filter != null ? filter : "";
        return mChannelListController.loadChannelList(getSelectedChannelCategoryId(), mChannelFilter);
    }

    public boolean loadChannelListNextPage(String filter) {
        return mChannelListController.loadNextPage(filter != null ? filter : "");
    }

    public String getChannelFilter() {
        return mChannelFilter;
    }

    public void setChannelFilter(String filter) {
        mChannelFilter = filter != null ? filter : "";
    }

    /** Ends a search: no filter, and the search's pseudo-category gives way to the featured one. */
    public void clearChannelFilter() {
        mChannelFilter = "";
        if (mSelectedChannelCategoryId.equalsIgnoreCase("search"))
            mSelectedChannelCategoryId = getFeaturedChannelCategoryId();
    }

    /** The selected category's id; the featured one until the user chooses. */
    public String getSelectedChannelCategoryId() {
        return mSelectedChannelCategoryId.isEmpty() ? getFeaturedChannelCategoryId() : mSelectedChannelCategoryId;
    }

    public void setSelectedChannelCategoryId(String id) {
        mSelectedChannelCategoryId = id != null ? id : "";
    }

    public int getSelectedChannelCategoryIndex() {
        List<ChannelCategory> categories = getChannelCategories();
        for (int i = 0; i < categories.size(); i++)
            if (categories.get(i).getId().equalsIgnoreCase(getSelectedChannelCategoryId()))
                return i;
        return 0;
    }

    /** The selected category; a pseudo-category (search) is one of its own name. */
    public ChannelCategory getSelectedChannelCategory() {
        ChannelCategory category = getChannelCategory(getSelectedChannelCategoryId());
        return category != null ? category : new ChannelCategory(getSelectedChannelCategoryId(), getSelectedChannelCategoryId(), 0, false, false);
    }

    public ChannelCategory getChannelCategory(String id) {
        for (ChannelCategory category : getChannelCategories())
            if (category.getId().equalsIgnoreCase(id))
                return category;
        return null;
    }

    public String getFeaturedChannelCategoryId() {
        for (ChannelCategory category : getChannelCategories())
            if (category.isFeatured())
                return category.getId();
        return ChannelCategory.ALL_ID;
    }

    public String getActivityChannelCategoryId() {
        for (ChannelCategory category : getChannelCategories())
            if (category.isActivity())
                return category.getId();
        return "activity";
    }

    @Override
    public void onChannelListLoad(final boolean clear) {
        fire(d -> d.onStartChannelListLoad(clear));
    }

    @Override
    public void onChannelListLoaded(final boolean full) {
        fire(d -> d.onChannelList(full));
    }

    @Override
    public void onChannelCategoriesLoaded() {
        Log.d(TAG, getChannelCategories().size() + " channel categories");
    }
    //endregion

    //region sponsor

    public void restartSponsorController() {
        mSponsorController.terminate();
        mSponsorController.initialize();
        if (mAppSettings.isEligibleForSponsor())
            mSponsorController.start();
        mNeedRestartSponsor = false;
    }

    public boolean needRestartSponsorController() {
        return mNeedRestartSponsor;
    }

    public void setNeedRestartSponsorController(boolean need) {
        mNeedRestartSponsor = need;
    }

    public boolean sponsorControllerInitWithoutPermission() {
        return mSponsorController.initWithoutPermission();
    }

    /** New sponsor settings: the engine moves to the realtime server they give, if another. */
    @Override
    public void updateConnection() {
        AtomicBoolean sponsored = new AtomicBoolean();
        String host = mSponsorController.getIrmServer(null, false, false, sponsored);
        if (mEngineStarted && !host.equals(mEngineHost)) {
            mEngine.stop();
            startEngine();
        }
        final boolean isSponsored = sponsored.get();
        final String operator = mSponsorController.getCurrentOperatorName();
        fire(d -> d.showSponsoredNotification(isSponsored, isSponsored, operator));
    }

    @Override
    public ServerHosts getDefaultServerHosts() {
        return new ServerHosts(mAppSettings.getIrmServer(), mAppSettings.getIrmServerPort(), mAppSettings.getMasServer(),
                mAppSettings.getDefaultServerHosts().getContentHost());
    }

    @Override
    public void changeToSponsoredServers(String irmServer, String sponsoredHttpServer, String storageServer) {
        updateConnection();
    }

    @Override
    public void changeToDefaultServers() {
        updateConnection();
    }

    /** The mobile operator changed: its sponsor settings may move the connection. */
    @Override
    public void onNetworkChange() {
        if (mAppSettings.isEligibleForSponsor() && mSponsorController.initWithoutPermission()) {
            mNeedRestartSponsor = true;
            fire(d -> d.needRestartSponsor());
        }
        updateConnection();
    }
    //endregion

    //region the app's screens

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0 && !mRequestingPermission)
            fire(d -> d.onAppInForeground());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
        mBuildingScreenEvents = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mCurrentActivity == activity)
            mCurrentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStartedActivities == 0 && !mRequestingPermission)
            fire(d -> d.onAppInBackground());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    //endregion
}
