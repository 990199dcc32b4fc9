/*
 * Shows an incoming audio or video call for a stored invite and ends it by answering, rejecting or
 * cancelling. The invite id comes from an intent extra. The caller and any group are read from the
 * local database and refreshed from services in the background. While the screen is up the phone
 * rings and vibrates. A 30 s timer, a local CALL_CANCEL broadcast or a USERBUSY notification from
 * the caller can each end the call. callAnswered guards both the answer and the cancel paths: once
 * one has begun, the others return at once. The exception is a permission denial, which clears the
 * flag so it can fall through to cancelCall.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public class MyIncomingCallActivity extends MyBaseActivity {
    /**
     * Invite id from EXTRA_INVITE_ID; it is used only in onCreate to load mInvite.
     */
    private String mNotificationId;
    private Invite mInvite;
    private MyUser mCaller;

    private ImageButton btnAnswerVideoCall;
    private ImageButton btnAnswerCall;
    private ImageButton btnReject;
    private TextView mName;
    private SimpleDraweeView mAvatar;
    private SimpleDraweeView mGroupAvatar;
    private View mGroupAvatarHolder;
    private TextView mGroupName;
    private TextView mInfo;
    private Handler handlerCallTimeout;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private Uri mDataUri;
    /**
     * Set by whichever of enterChannel or cancelCall runs first. After that, both of them and the
     * timeout do nothing. rejectCall clears it again so a denied permission can still cancel the
     * call.
     */
    private boolean callAnswered = false;

    /**
     * Ends the call when CALL_CANCEL is broadcast locally. EXTRA_CANCEL true counts as a
     * rejection, and cancel=true is passed on to closeCallNotification. It is registered at the
     * end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isRejected = intent.getBooleanExtra("EXTRA_CANCEL", false);
                cancelCall(isRejected, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable callTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // After 30 s without an answer, the caller is sent a reject message. The call is
            // cancelled as not rejected, so the invite status is left unchanged. A call already
            // answered (its permissions still being asked for) or cancelled is left alone.
            if (callAnswered) {
                return;
            }
            cancelCall(false);
            mAppController.sendRejectCallMessage(mInvite.getSource());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mReconnectOnForeground = false;
        mKeepAppEventsOnBackground = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_incoming_call);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }

        Intent intent = getIntent();
        mDataUri = intent.getData();
        mNotificationId = intent.getStringExtra("EXTRA_INVITE_ID");
        mInvite = MyDatabaseHelper.getInstance().getInvite(mNotificationId);

        // A missing invite closes the screen before any ringing, timer or receiver is set up.
        if (mInvite == null) {
            finish();

            return;
        }

        // Video invites (type 3) also need the camera. The window wakes the screen and shows over
        // the lock screen only when every needed permission is already held. Otherwise answering
        // first raises a permission request.
        boolean hasAllPermissions = Permission.hasPermission(this, Manifest.permission.RECORD_AUDIO);
        if (mInvite.getType() == 3) {
            hasAllPermissions = hasAllPermissions && Permission.hasPermission(this, Manifest.permission.CAMERA);
        }

        if (hasAllPermissions) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mCaller = MyDatabaseHelper.getInstance().getUser(mInvite.getSource());
        // An unknown caller gets a placeholder built from the invite source, so the name and
        // avatar fall back to that nick.
        if (mCaller == null) {
            mCaller = new MyUser(mInvite.getSource());
        }

        btnAnswerVideoCall = findViewById(R.id.btn_answer_call);
        btnAnswerCall = findViewById(R.id.btn_answer_call_audio_only);
        btnReject = findViewById(R.id.btn_reject_call);
        mName = findViewById(R.id.txt_name);
        mInfo = findViewById(R.id.txt_info);
        mAvatar = findViewById(R.id.img_avatar);
        mGroupAvatar = findViewById(R.id.img_group_avatar);
        mGroupAvatarHolder = findViewById(R.id.img_group_avatar_holder);
        mGroupName = findViewById(R.id.txt_group_name);


        // set caller avatar
        mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mCaller.getNick())));
        if(mInvite.isGroup()) {
            mGroupAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(mInvite.getGroupId())));
            mGroupAvatarHolder.setVisibility(View.VISIBLE);
            mGroupAvatar.setVisibility(View.VISIBLE);

            // The cached group name is shown at once. The services request below can then replace
            // it with the name the server returns.
            Group g = MyDatabaseHelper.getInstance().getGroup(mInvite.getGroupId());
            if(g != null) {
                mGroupName.setText(String.format("%s: %s", getString(R.string.Group) ,g.getName()));
                mGroupName.setVisibility(View.VISIBLE);
            }

            mAppController.getMyServicesController().getGroupProfile(mInvite.getGroupId(), false, new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                    JSONObject jsonResponse = (JSONObject) response;
                    final JSONObject body = jsonResponse.getJSONObject("body");
                    final String groupName = body.getString("name");

                    // A body without an id leaves the label unchanged. runOnUiThread is used
                    // because views must be updated on the main thread.
                    if(!body.has("id") || body.getString("id") == null) {
                        return;
                    }

                    MyIncomingCallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGroupName.setText(String.format("%s: %s", getString(R.string.Group) , groupName));
                            mGroupName.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }

        // set caller name
        mName.setText(mCaller.getName() != null && !mCaller.getName().isEmpty() ? mCaller.getName() : mCaller.getNick());

        // Only the button matching the invite type is wired: type 3 uses the video answer button
        // and type 2 the audio one, and the other is hidden. Both lead to enterChannel, which
        // checks the type again to choose the permissions.
        if (btnAnswerVideoCall != null) {
            if (mInvite.getType() == 3) { // video call
                btnAnswerVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterChannel();
                    }
                });
            } else {
                btnAnswerVideoCall.setVisibility(View.GONE);
            }
        }

        if (btnAnswerCall != null) {
            if (mInvite.getType() == 2) { // audio call
                btnAnswerCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterChannel();
                    }
                });
            } else {
                btnAnswerCall.setVisibility(View.GONE);
            }
        }

        // Reject counts as a rejection: the invite is marked opened and the init screen is
        // started.
        if (btnReject != null) {
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelCall(true);
                }
            });
        }

        // load and set user profile picture
        loadUserAvatar();

        // Handler on the main thread's looper. After 30000 ms, callTimeoutRunnable ends an
        // unanswered call. The post is removed on answer, on cancel and in onDestroy.
        handlerCallTimeout = new Handler();
        handlerCallTimeout.postDelayed(callTimeoutRunnable, 30000L);

        // bottom screen gradient
        ImageView bottomScreenGradient = findViewById(R.id.bottom_screen_gradient);
        if (bottomScreenGradient != null) {
            // setBackground was added in API 16; older versions need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bottomScreenGradient.setBackground(AppController.getGradient(MyIncomingCallActivity.this));
            } else {
                bottomScreenGradient.setBackgroundDrawable(AppController.getGradient(MyIncomingCallActivity.this));
            }
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Focus changes are ignored. The listener is kept in a field so the same instance can be
        // handed to abandonAudioFocus later.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {}
        };

        startRinging();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mCallReceiver, new IntentFilter("CALL_CANCEL"));
    }

    /**
     * Leaving the foreground schedules the ongoing call notification for 1000 ms later. A resume
     * within that second removes the pending post, so short interruptions show nothing.
     */
    public void onPause() {
        super.onPause();
        Log.d("CALLNTOTIFICATIONLOG", "onPause");
        showNotificationHandler.postDelayed(showNotificationRunnable, 1000);
    }

    public void onResume() {
        super.onResume();
        Log.d("CALLNTOTIFICATIONLOG", "onResume");
        // Removes both a pending post and a notification already shown, since the full screen is
        // visible again.
        cancelNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if(action == null) {
            return;
        }

        switch (action) {
            case "answer":
                enterChannel();
                break;
            case "close":
                cancelCall(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts as a reject, so the call is never left ringing behind another screen.
        cancelCall(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also drops a showNotificationRunnable that onPause posted while the activity was
        // finishing, so no call notification outlives the screen.
        cancelNotification();

        // If onCreate finished early for a missing invite, vibrator and mInvite are still null
        // here. Each step has its own try so one exception does not skip the later steps,
        // including unregistering the receiver.
        try {
            if (handlerCallTimeout != null) {
                handlerCallTimeout.removeCallbacks(callTimeoutRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Releasing the player is what stops the ringtone. The answer and cancel paths only
            // finish the activity, so ringing lasts until this point.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Stops the repeating pattern from startVibration, which otherwise runs until
            // cancelled.
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as in cancelNotification, the hash of the invite channel.
            notificationManager.cancel(mInvite.getChannel().hashCode());
        } catch (Exception e){
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallReceiver);
    }

    private void startRinging() {
        try {
            // Takes transient focus on the ring stream before playback starts. The default system
            // ringtone is used only when READ_EXTERNAL_STORAGE is held; otherwise the bundled
            // ringtone plays.
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Permission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ring(true);
        } else {
            ring(false);
        }
    }

    private void startVibration() {
        if (vibrator.hasVibrator()) {
            // Entries alternate wait and vibrate times in ms: wait 0, vibrate 750, pause 1000.
            // Repeat index 0 loops from the start, giving a 1750 ms cycle until cancel().
            long[] pattern = {0, 750, 1000};
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * The entry point for every answer path, both the buttons and the notification action.
     * callAnswered is set before the permission request, so the timeout, a second tap and the
     * cancel paths all do nothing while the dialog is open. Type 2 asks only for the microphone;
     * any other type asks for microphone and camera.
     */
    private void enterChannel() {
        if(callAnswered) {
            return;
        }
        callAnswered = true;

        if (mInvite.getType() == 2) {
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        } else {
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
    }

    /**
     * Audio invite: when granted, it answers with audio only. A denial rejects the call and tells
     * the caller.
     */
    private PermissionListener mAudioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answerCall(true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            rejectCall();
        }
    };

    /**
     * Video invite: answers with the camera enabled. A denial of either permission rejects the
     * call.
     */
    private PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answerCall(false);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            rejectCall();
        }
    };

    /**
     * audioCallOnly is set in AppController, and the camera is disabled in step with it, before
     * the channel is entered.
     */
    private void answerCall(boolean audioCallOnly) {
        AppController.getInstance().setAudioOnly(audioCallOnly);
        AppController.getInstance().setCameraEnabled(!audioCallOnly);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(mInvite.getChannel().hashCode());

        try {
            if (handlerCallTimeout != null) {
                handlerCallTimeout.removeCallbacks(callTimeoutRunnable);
            }

            mInfo.setText("Aguarde...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppController.getInstance().closeCallNotification(false);

        // last_password holds the invite's password for the channel about to be entered. close_app
        // is written under the same UNKNOW condition as in cancelCall.
        SharedPreferences preferences = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_password", mInvite.getPassword());
        if (mAppController.getCurrentState() == AppController.AppState.UNKNOW) {
            editor.putBoolean("close_app", true);
        }
        editor.apply();

        // Answering marks the invite opened, just like a rejection does.
        setInviteStatusRead();

        // Joins the invite's channel and topic. The screen then finishes, and ringing and
        // vibration stop in onDestroy.
        requestEnterChannel(mInvite.getChannel(), mInvite.getTopic());

        finish();
    }

    /**
     * Cancel without the broadcast flag. Reject, back and the notification's close action pass
     * true; timeout, busy and permission denial pass false.
     */
    private void cancelCall(boolean rejected) {
        cancelCall(rejected, false);
    }

    /**
     * rejected true marks the invite opened, and it is passed to closeCallNotification together
     * with cancel. cancel is true only when called from the CALL_CANCEL receiver. Unlike
     * answerCall, this clears the lock-screen flags and starts MyInitActivity after finish.
     */
    private void cancelCall(boolean rejected, boolean cancel) {
        if(callAnswered) {
            return;
        }
        callAnswered = true;

        try {
            handlerCallTimeout.removeCallbacks(callTimeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppController.getInstance().closeCallNotification(rejected, cancel);

        // Once the call is over, the window no longer wakes the screen or shows over the lock
        // screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences preferences = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // close_app is set, as on answer, only when the app was started for this call (state
        // UNKNOW). MyInitActivity, started right after, then reaches loadMainActivity, removes the
        // flag and finishes instead of opening the main screen. With the app running it finishes
        // at once, and a flag left behind would close the app on its next start.
        if (mAppController.getCurrentState() == AppController.AppState.UNKNOW) {
            editor.putBoolean("close_app", true);
        }
        editor.apply();

        if (rejected) {
            setInviteStatusRead();
        }
        finish();

        Intent i = new Intent(this, MyInitActivity.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP closes any activities stacked above an existing MyInitActivity in the task.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Failures are only logged, so the call flow goes on even if the database update throws.
     */
    void setInviteStatusRead() {
        try {
            MyDatabaseHelper.getInstance().setInviteStatus(mInvite.getId(), Invite.STATUS_OPENED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUserAvatar() {
        // The profile is fetched only when the cached caller reports it needs an update. A
        // response whose body is not a JSON object, such as an array, is ignored.
        if (mCaller.needUpdateProfile()) {
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                    JSONObject jsonResponse = (JSONObject) response;
                    if (jsonResponse.get("body").getClass() == JSONObject.class) {
                        JSONObject body = jsonResponse.getJSONObject("body");
                        // saveBasicProfile returns the parsed user. Only its name and avatar id
                        // are copied onto mCaller, which keeps its own nick for the avatar URI.
                        MyUser user = MyUser.saveBasicProfile(body);
                        mCaller.setName(user.getName());
                        mCaller.setAvatarId(user.getAvatarId());

                        MyIncomingCallActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mName.setText(mCaller.getName());
                                mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mCaller.getNick())));
                            }
                        });
                    }
                }

                @Override
                public void onError(@Nullable ResponseError error, @Nullable Object errorObject, NotificationParams.NotificationType type) {
                    // Errors go to the app's shared service error handling along with the caller,
                    // and the screen keeps its current name and avatar.
                    AppController.getInstance().parseServicesErrorMessages(error, type, mCaller);
                }
            };

            AppController.getInstance().getMyServicesController().getUserBasicProfile(mCaller.getNick(), listener);
        }
    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            @Override
            public void onNotification(NotificationParams params) {
                try {
                    // A message from the invite's source whose text starts with USERBUSY, compared
                    // ignoring case, cancels the call as not rejected. A null text or sender
                    // throws NullPointerException, which is caught and logged.
                    if (params.getText().toLowerCase()
                            .startsWith("USERBUSY".toLowerCase()) &&
                            params.getFrom().equalsIgnoreCase(mInvite.getSource())) {
                        cancelCall(false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                MyIncomingCallActivity.this.showSponsorInfo(showNotification, isSponsored, operator, true);
            }
        };
    }

    /**
     * With withPermissions true, the default ringtone is played on the ring stream, prepared
     * synchronously and looped. An IOException during setup releases that player and retries with
     * the bundled raw ringtone, so the call still rings. Vibration starts only after playback has
     * started.
     */
    private void ring(boolean withPermissions) {
        if (withPermissions) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, soundUri);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                startVibration();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                ring(false);
            }
        } else {
            // The bundled ringtone. Any exception while starting it is logged, and the call then
            // goes on without sound or vibration.
            mediaPlayer = MediaPlayer.create(this, R.raw.ringtone);
            try {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                startVibration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void rejectCall() {
        // enterChannel has already set callAnswered, so it is cleared here to let cancelCall run.
        // The caller is then sent a reject message, as on timeout.
        callAnswered = false;
        cancelCall(false);
        mAppController.sendRejectCallMessage(mInvite.getSource());
    }

    /**
     * Created during field initialisation on the main thread, so it posts there. It delays the
     * notification scheduled by onPause.
     */
    Handler showNotificationHandler = new Handler();
    Runnable showNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("CALLNTOTIFICATIONLOG", "showNotificationRunnable->run");

            MyIncomingCallActivity.this.showNotification();
        }
    };

    private void showNotification() {
        Log.d("CALLNTOTIFICATIONLOG", "showNotification");
        showNotificationHandler.removeCallbacks(showNotificationRunnable);

        // All three PendingIntents share request code 997 but differ by action, so the system
        // keeps them apart. CLEAR_TOP with SINGLE_TOP delivers them to the running screen through
        // onNewIntent.
        PendingIntent openIntent = PendingIntent.getActivity(this, 997,
                new Intent(this, MyIncomingCallActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent closeIntent = PendingIntent.getActivity(this, 997,
                new Intent(this, MyIncomingCallActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .setAction("close"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answerIntent = PendingIntent.getActivity(this, 997,
                new Intent(this, MyIncomingCallActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .setAction("answer"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification channels exist only from API 26. Creating one with an id that already
            // exists adds no second channel, so repeating this on every pause is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // configure the notification channel
                CharSequence name = getString(R.string.receiving_call_notification_channel);
                NotificationChannel channel = new NotificationChannel("receiving_call_notification_channel", name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "receiving_call_notification_channel");
            notificationBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp)
                    .setColor(AppController.getColor(this, R.color.mainColor))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(openIntent);

            // Falls back to the raw source id when the invite has no source name. setOngoing keeps
            // the notification from being swiped away while the call waits.
            notificationBuilder.setContentText(mInvite.getSourceName() != null ? mInvite.getSourceName() : mInvite.getSource())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(true);

            notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Rejeitar", closeIntent);
            notificationBuilder.addAction(android.R.drawable.ic_menu_call, "Atender", answerIntent);

            notificationBuilder.setContentTitle("Recebendo chamada");

            // The id is the hash of the invite channel, the same id every cancel in this class
            // uses, so a later post replaces the earlier one.
            notificationManager.notify(mInvite.getChannel().hashCode(), notificationBuilder.build());
        }
    }

    /**
     * Cancels both the delayed post and a notification already shown. Exceptions, such as those
     * from a null invite, are swallowed without logging.
     */
    private void cancelNotification() {
        Log.d("CALLNTOTIFICATIONLOG", "cancelNotification");
        showNotificationHandler.removeCallbacks(showNotificationRunnable);
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(mInvite.getChannel().hashCode());
        } catch (Exception e){}
    }
}
