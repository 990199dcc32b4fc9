package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;

/**
 * Hosts one channel's video session and routes quiz, poll, player, sensor and permission
 * callbacks. A channel switch is handled by leaving the current channel with retainChannelData
 * set, finishing, and letting onDestroy ask for the new channel to be entered.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private LinearLayout rootView;

    private ViewGroup topView;

    private ViewGroup bottomView;

    private ImageButton btnRetractChat;

    private ChannelChatInterface chatFragment;

    private FloatingActionMenu mBtnFloatActionMenu;

    private OutgoingCallFragment outgoingCallFragment;

    private PrivateMessageFragment privateMessageFragment;

    private View mConnectionInfo;

    private TextView mTxtConnectionInfo;

    private TextView txtClsCounterTitle;

    private ResponseListener mResponseListener;

    private SensorManager mSensorManager;

    private boolean isPrivate;

    private boolean retainChannelData;

    private boolean fullScreenChat;

    //set once the channel has already been left
    private boolean alreadyLeaveChannel;

    private String mCurrentChannel;

    private boolean isActivityPaused;

    private Handler overlayHandler;

    private Handler overlayFullHandler;

    private Handler onPauseDelayedHandler;

    private Handler requestChannelInfoHandler;

    private Runnable overlayRunnable;

    private Runnable overlayFullRunnable;

    private Runnable onPauseDelayedRunnable;

    private Runnable requestChannelInfoRunnable;

    PowerManager.WakeLock wakeLock;

    private Handler removeUserFromListHandler;

    private Handler removeSelfVoiceHandler;

    private FileTransferController fileTransferController;

    private String mChannelTopic;

    private String mChannelTopicToChange;

    private QuizController quizController;

    private PollController pollController;

    private CloudStreamController mClsCtrl;

    private Runnable removeUserFromListRunnable;

    private Runnable removeSelfVoiceRunnable;

    protected Handler recordTimerHandler;

    private Runnable recordTimerRunnable;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The controller's channel is overwritten before the comparison below, so getChannel()
        // already returns the requested channel when it is checked against mCurrentChannel.
        Bundle extras = intent.getExtras();
        if (extras != null) {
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
            // If mCurrentChannel is still null, no leave happens here. Otherwise a different name,
            // ignoring case, leaves the old channel while keeping its data and finishes.
            // alreadyLeaveChannel stops onDestroy from sending a second leave.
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

        // The action is only looked at when no channel switch happened, since that path returns
        // early.
        String action = intent.getAction();
        boolean force = intent.getBooleanExtra("FORCE", false);

        if (action == null)
            return;

        switch (action) {
            case "close":
                closeActivity(force);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // While a quiz or poll view is open, back is swallowed entirely and none of the branches
        // below run.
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

        // Back undoes one layer at a time, top first: menu, fragment back stack, private message,
        // outgoing call, chat selection, full screen chat. Only then does it close the activity.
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

    @Override
    public void onResume() {
        super.onResume();

        setupActivity();

        // Cancels the delayed task posted in onPause, so returning within 15 seconds means it
        // never runs.
        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

        mAppController.setCurrentState(AppController.AppState.TRANSMISSION);

        if (mAppController.isConnecting()) {
            mConnectionInfo.setVisibility(View.VISIBLE);
            mTxtConnectionInfo.setText("Conectando...");
        }

        isActivityPaused = false;
        mAppController.setVideoRx(true);
        mAppController.setAudioRx(true);

        mAppController.resumeAudioIO();

        if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
            lockClsControls(true);
            loadClsMediaPlaylist();
            setupClsControls();
        }

        if (AppController.DEBUG) Log.d("CALLLOG", "MyVideoActivity: onResume");

        // Same channel switch check as onNewIntent. It returns before the player listener is
        // added, so that listener is not registered on this path.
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

        // The channel timestamp is written on resume, pause and stop, so it reflects the last time
        // the screen was active.
        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

        mClsCtrl.addPlayerListener(this);

        if (mAppController.needRestartSponsorController()) {
            requestPhoneStatePermission();
        }
    }

    @Override
    public void onPause() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onPause");
        super.onPause();

        isActivityPaused = true;

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        // Delay of 15000 ms, i.e. 15 seconds. A previous pending post is removed first so only one
        // is ever queued.
        onPauseDelayedHandler.postDelayed(onPauseDelayedRunnable, 15000);

        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

        mClsCtrl.removePlayerListener(this);
    }

    @Override
    protected void onStop() {
        if (AppController.DEBUG)
            Log.d("MyVideoActivity", "MyVideoActivity: onStop");
        super.onStop();
        dismissDialogs();

        MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());
    }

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

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        wakeLock = null;

        mSensorManager.unregisterListener(this);

        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

        removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);

        removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);

        requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);

        if (mAppController.getHand()) {
            mAppController.setHand(false);
        }

        //clean any non saved clsMedia
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING) || mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            clsCancelRecord();
        } else if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {

        }

        recordTimerHandler.removeCallbacks(recordTimerRunnable);

        overlayHandler.removeCallbacks(overlayRunnable);
        overlayFullHandler.removeCallbacks(overlayFullRunnable);

        // A leave already sent during a channel switch is not repeated. The owner of a call closes
        // the channel; anyone else leaves it.
        if (!alreadyLeaveChannel) {//send CLOSE instead of EXIT if it is my call
            if (mAppController.isMyCall()) {
                mAppController.requestCloseChannel();
            } else {
                mAppController.requestLeaveChannel(retainChannelData);
            }
        }

        if (AppController.DEBUG)
            Log.d("CALLBUG", "MyVideoActivity onDestroy: retainChannelData" + retainChannelData);

        // When data is retained, getChannel() holds the channel requested in onNewIntent. The
        // broadcast asks for that channel to be entered after this screen is gone.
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

        // When close_app is set, the engine is terminated and the init activity is brought back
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In full screen chat the layout is left as is on rotation.
        if (fullScreenChat) {
            //Do nothing while the chat is in full screen
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);

            // Width 0 lets the weights split the row. On a phone, top 4 against bottom 5 gives the
            // video 4/9, about 44%. On TV, 4 against 2.2 gives about 65%.
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.0f));

            float weight = AppSettings.IsTv() ? 2.2f : 5.0F;

            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));

            RelativeLayout.LayoutParams layoutParamsCounter = (RelativeLayout.LayoutParams) txtClsCounterTitle.getLayoutParams();
            // The margin is in dp converted to pixels. At density 2.0, 24 dp becomes 48 px.
            layoutParamsCounter.setMargins(0, (int) (getResources().getDisplayMetrics().density * 24), 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParamsCounter);

            hideBottomView(true);
        } else {
            rootView.setOrientation(LinearLayout.VERTICAL);

            float weightTop = 2.2F;
            // Height 0 lets the weights split the column: 2.2 against 4.0 gives the video about
            // 35% of the height.
            topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weightTop));

            float weight = 4.0F;
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));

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
    public void onCreatePrivateMessage(String targetUsername, boolean isOwner) {
        showPrivateMessage(targetUsername, isOwner);
    }

    @Override
    public void showUserListToResult() {
        Intent intent = new Intent(MyVideoActivity.this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE", "Convidar");
        // Request code 1 must match the case in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1, the invitation list, is handled. Other results are ignored.
        switch (requestCode) {
            case 1: //user list chosen for invitation
                if (resultCode == RESULT_OK) {
                    String usersJson = data.getStringExtra("users");
                    if (usersJson != null) {
                        try {
                            // The result is a JSON array of usernames. Malformed JSON is only
                            // logged and no invitation is sent. An empty array sends an invitation
                            // with an empty user list.
                            JSONArray jSONUsers = new JSONArray(usersJson);

                            List<String> users = new ArrayList<>();

                            for (int i = 0; i < jSONUsers.length(); i++) {
                                users.add(jSONUsers.getString(i));
                            }

                            // A call invitation carries a new non-negative random id and the audio
                            // only flag. A channel invitation has neither. In both cases the
                            // password is sent only for a private channel.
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
}
