package tv.ip.my.activities;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.my.util.NotificationParams;

public class MyVideoActivity extends MyBaseActivity
        implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener
{
    private Handler overlayHandler, overlayFullHandler, onPauseDelayedHandler, requestChannelInfoHandler;
    private Runnable overlayRunnable, overlayFullRunnable, onPauseDelayedRunnable, requestChannelInfoRunnable;

    private LinearLayout rootView;
    private ViewGroup topView, bottomView, overlay, overlayFull, privateMessageView;
    private View privateMessageToolbar;
    private FloatingActionButton btnInvitePeople, btnInvitePeople2, btnInviteFollowers;
    private FloatingActionMenu mBtnFloatActionMenu;
    private TextView mTitleTopicTxt, mTxtConnectionInfo, mFileTransferTxt, mFileTransferProgressTxt, txtUserName;
    private View mChannelNameView, mConnectionInfo, mFileTransferView;
    private ImageButton btnEditTopic, btnToggleFullScreen, btnExpandChat, btnRetractChat, btnShare, btnShareFullChat, btnConversation, btnToggleMic, btnFollow, btnRequestCollaboration, btnSwitchCamera, btnConversationFullChat;
    private ImageButton btnMicMute, btnMicUnmute;
    private TextView txtTribuneTimer,txtNamePrivateMessage,txtFollowers,txtJoinedUsers;
    private ImageView imgJoinedUsers;
    private SimpleDraweeView imgAvatarPrivateMessage;
    private View toolBarView, toolbarChatFull, mLikeView, mFollowView;
    private ProgressBar mFileTransferProgress;
    private ChannelViewPager mPager;
    private List<ChannelUser> mUserList, mMediaUserList, mMediaRequestList;
    PowerManager powerManager;
    private TextView txtTitleFullChat, txtSubtitleFullChat;
    private SimpleDraweeView imgAvatarFullChat;
    private boolean mSubscribeReceived;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    private ImageButton actionBannerCloseBtn;
    private TextView actionBannerText;
    private View actionBannerView;

    private Handler removeUserFromListHandler;
    private Runnable removeUserFromListRunnable;

    private ViewGroup clsControlsView, clsCounterView;
    private ImageButton btnClsRecord, btnClsRecordPause, btnClsRecordStop, btnClsPlay, btnClsPause, btnClsStop, btnClsPlaylist, btnClsCounterCancel;
    private TextView txtClsRecDuration, txtClsCounterTitle, txtClsCounter;
    private CloudStreamController mClsCtrl;
    private ResponseListener mResponseListener;
    private TabLayout mTabsLayout;
    private ChannelOptionsInterface optionsFragment;
    private QuizController quizController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "onCreate: " + (savedInstanceState != null ? savedInstanceState.toString() : ""));

        // This is set before super.onCreate, so the flag is already in place while the base class
        // runs its own onCreate.
        mKeepAppEventsOnBackground = true;
        // Passing null instead of savedInstanceState stops the FragmentManager from restoring old
        // fragments, so the pager adapter below always builds fresh chat, conference and options
        // pages.
        super.onCreate(null);
        mClsCtrl = mAppController.getCloudStreamController();

        setContentView(R.layout.activity_video);

        // These flags keep the screen on while the activity is visible and let it wake the device
        // and show over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        // setStatusBarColor exists only from API 21, and it takes effect only when the window
        // draws system bar backgrounds and the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This is null on devices without a proximity sensor, so any later registration with the
        // SensorManager needs a null check.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mPager = findViewById( R.id.pager);
        // With three pages and a limit of 3, every page stays attached, so switching tabs never
        // destroys the chat, conference or options fragment.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(new MyIPTVPagerAdapter(this, getSupportFragmentManager()));
        mTabsLayout = findViewById( R.id.tabs );
        // setupWithViewPager rebuilds the tabs from the adapter, so any tab customisation must run
        // after it, as setupTabs does here.
        mTabsLayout.setupWithViewPager(mPager);

        btnInvitePeople = findViewById( R.id.btn_invite_people );
        mBtnFloatActionMenu = findViewById( R.id.btn_floating_action_menu );
        btnInvitePeople2 = findViewById( R.id.btn_invite_people2 );
        btnInviteFollowers = findViewById( R.id.btn_invite_followers );

        setupTabs();

        topView = findViewById( R.id.video_root_frame );
        bottomView = findViewById( R.id.chat_root_frame );
        overlay = findViewById(R.id.overlay);
        overlayFull = findViewById( R.id.overlay_full );
        rootView = findViewById( R.id.root_view );
        privateMessageView = findViewById( R.id.private_message_root );
        privateMessageToolbar = (ViewGroup) findViewById( R.id.private_message_toolbar );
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
        showBottomView(false);
        // While the menu is open it is clickable, so a tap outside its buttons closes it. Once
        // closed it is made non-clickable again so touches reach the views underneath.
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
        btnInvitePeople2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnFloatActionMenu.close(false);
                // The user list opens 300 ms after the menu is told to close, not in the same
                // click.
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

        // Each single call on these lists is synchronized. Iterating over them still needs a
        // synchronized block on the list itself.
        mUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaUserList = Collections.synchronizedList(new ArrayList<ChannelUser>());
        mMediaRequestList = Collections.synchronizedList(new ArrayList<ChannelUser>());

        // Each of these runnables removes its own pending posts after running, so no second copy
        // stays queued on its handler.
        overlayRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideOverlay();
                overlayHandler.removeCallbacks(overlayRunnable);
            }
        };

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
                // When no channel is set, the request is skipped but the 10 s cycle keeps running.
                if (mAppController.getChannel() != null)
                    mAppController.requestChannelInfo(mAppController.getChannel());
                // Removing before reposting keeps exactly one pending instance, even if run() was
                // also called directly or posted twice.
                requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);
                requestChannelInfoHandler.postDelayed(requestChannelInfoRunnable, 10000L);
            }
        };
        actionBannerCloseBtn =  findViewById(R.id.btn_banner_close);
        actionBannerText =  findViewById(R.id.banner_txt);
        actionBannerView =  findViewById(R.id.banner_view);

        clsControlsView = (ViewGroup) findViewById(R.id.cls_controls);
        clsCounterView = (ViewGroup) findViewById(R.id.cls_counter_view);

        btnClsRecord = (ImageButton) findViewById(R.id.btn_cls_record);
        btnClsRecordPause = (ImageButton) findViewById(R.id.btn_cls_record_pause);
        btnClsRecordStop = (ImageButton) findViewById(R.id.btn_cls_record_stop);
        btnClsPlay = (ImageButton) findViewById(R.id.btn_cls_play);
        btnClsPause = (ImageButton) findViewById(R.id.btn_cls_pause);
        btnClsStop = (ImageButton) findViewById(R.id.btn_cls_stop);
        btnClsPlaylist = (ImageButton) findViewById(R.id.btn_cls_playlist);
        btnClsCounterCancel = (ImageButton) findViewById(R.id.btn_cls_counter_cancel);

        txtClsRecDuration = (TextView) findViewById(R.id.txt_cls_duration);
        txtClsCounterTitle = (TextView) findViewById(R.id.txt_cls_counter_title);
        txtClsCounter = (TextView) findViewById(R.id.txt_cls_counter_number);

        mResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(final Object response, final NotificationParams.NotificationType nt) throws JSONException {
                // Results may arrive off the main thread. All view and controller updates below
                // are moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            // A follow change is applied only when the body's nick matches the
                            // channel owner, ignoring case. Changes for other users fall through
                            // without effect.
                            if (nt == NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW || nt == NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW) {

                                JSONObject body = ((JSONObject) response).getJSONObject("body");

                                if (body.has("nick") && mAppController.getChannelOwnerNick() != null) {
                                    if ( body.getString("nick").equalsIgnoreCase(mAppController.getChannelOwnerNick()) ) {

                                        if ( body.has("following") ) {

                                            boolean isFollowing = body.getBoolean("following");

                                            // The following state is written to the local database
                                            // first, so later profile checks through getUser see
                                            // it.
                                            MyDatabaseHelper.getInstance().setFollowing(body.getString("nick"), isFollowing);

                                            if ( isFollowing ) {

                                                btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));
                                                // Following and unfollowing both send
                                                // setChannelActivity with -1L. On success, both
                                                // leave notifications enabled with period -1.
                                                mAppController.getMyServicesController().setChannelActivity(mAppController.getChannel(), -1L, new ResponseListener() {
                                                    @Override
                                                    public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {

                                                        // The channel may have been cleared or emptied by
                                                        // the time this reply arrives. In that case the
                                                        // channel data is left untouched.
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

                                JSONObject body = ((JSONObject) response).getJSONObject("body");

                                // When the profile carries "subscribe", that value becomes the
                                // notification period directly.
                                if ( body.has("subscribe") ) {

                                    mAppController.getChannelData().setNotificationEnabled(true);
                                    mAppController.getChannelData().setNotificationPeriod(body.getInt("subscribe"));

                                } else {
                                    // With no subscription on record, notifications are turned on
                                    // through setChannelActivity only for the user's own channel
                                    // or an owner the local database marks as followed. Otherwise
                                    // they are turned off.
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

                                        MyUser nextUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                                        if ( nextUser != null && nextUser.isFollowing() ) {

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

                                // This is set whichever branch above ran, as long as the body was
                                // parsed.
                                mSubscribeReceived = true;

                                // When a quiz is active, notifications are off and the owner is
                                // not followed locally, the app follows the owner automatically.
                                // mResponseListener is passed so the reply comes back through this
                                // same handler. Any exception here is swallowed, so updateSwitches
                                // still runs.
                                if ( quizController != null) {

                                    try {
                                        if (mAppController.getChannelData() != null && !mAppController.getChannelData().isNotificationEnabled()) {

                                            MyUser nextUser = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());

                                            if (nextUser == null || !nextUser.isFollowing()) {

                                                mAppController.getMyServicesController().setUserFollow(mAppController.getChannelOwnerNick(), true, false, mResponseListener);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                if (optionsFragment != null)
                                    optionsFragment.updateSwitches();

                            } else if (nt == NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP) {

                                // After channel setup, the basic profile is requested through this
                                // same listener. A missing channel skips the request.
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

        // In landscape the video and chat sit side by side, with widths set by layout weight. For
        // example, on TV the video gets 4 / (4 + 2.2) ≈ 65% of the width. Elsewhere it gets 4 / (4
        // + 5) ≈ 44%. The chat then starts hidden.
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
            // In portrait the overlay is shown with a 5000 ms argument, and the full overlay with
            // -1L.
            showOverlay(5000L);
            showOverlayFull(-1L);
        }

        // The first pruning of the user list runs 10 s after creation.
        removeUserFromListHandler.postDelayed(removeUserFromListRunnable, 10000L);
    }

    /**
     * This adapter holds three fixed pages: 0 is chat, 1 is conference, 2 is options. Because
     * getCount returns 3, the default branch is never reached through the pager.
     */
    private class MyIPTVPagerAdapter extends FragmentPagerAdapter
    {
        Context ctx;

        public MyIPTVPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            ctx = context;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position is already
         * attached. Because the saved state is dropped in onCreate, each new activity gets new
         * instances.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;

            switch (position)
            {
                case 0:
                    fragment = new ChannelChatFragment();
                    break;
                case 1:
                    fragment = new ChannelConferenceFragment();
                    break;
                case 2:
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

}
