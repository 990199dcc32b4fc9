/*
 * Runs a chat screen for one user or one group. It resolves the target id from intent extras
 * against the local database, hosts a PrivateMessageFragment for the conversation, and keeps the
 * toolbar in step with it: title, presence or member subtitle, avatar and call buttons. Callbacks
 * from the app controller's event handler are filtered by the target id and forwarded to the
 * fragment or applied to the header. Call buttons pass through a confirm dialog and a runtime
 * permission request before startCall. While the proximity sensor is registered, a near reading
 * hides the content and a later far reading restores it, and the fragment is told of each change.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

/**
 * Implements SensorEventListener itself, so registerProximitySensor passes this activity as the
 * proximity listener.
 */
public class MyPrivateMessageActivity extends MyBaseActivity implements SensorEventListener {

    /**
     * Id of the chatted user or group. It keys every database lookup, the notification filters and
     * the call target. User events compare it ignoring case; group events compare it exactly.
     */
    private String targetUser;
    private Group mGroup;
    /**
     * Starts from the EXTRA_IS_GROUP extra, but onCreate forces it to true whenever the database
     * holds a group with this id.
     */
    private boolean isGroup;
    private PrivateMessageFragment chatFragment;
    private TextView txtTitle;
    private TextView txtSubTitle;
    private ImageView imgOnlineBadge;
    private ImageButton btnVideoCall;
    private ImageButton btnAudioCall;
    /**
     * Display name for the header and the fragment: the name when it is non-empty, otherwise the
     * nick.
     */
    private String targetUserName;
    private View titleView;
    private View toolBar;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private String initialMessage;
    private String initialSendMessage;
    private SimpleDraweeView avatar;
    /**
     * True while the content is hidden by a near reading, so each near or far transition blanks or
     * restores the content only once.
     */
    private boolean proximitySensorNear = false;
    /**
     * Set when the sensor is registered and cleared on every sensor reading.
     */
    private boolean firstCallRegisterProximitySensor = false;

    /**
     * Used for voice calls: once RECORD_AUDIO is granted it starts an audio-only call; a denial
     * leaves the screen as it is.
     */
    private PermissionListener mAudioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            startCall(true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            //Do nothing
        }
    };

    /**
     * Used for video calls: it needs both RECORD_AUDIO and CAMERA and starts a call with audioOnly
     * set to false.
     */
    private PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            startCall(false);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            //Do nothing
        }
    };

    /**
     * Validates the target before inflating any view, so an early finish never touches views that
     * are still null. It then wires the header, adds the chat fragment and configures the call
     * buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetUser = bundle.getString("EXTRA_TARGET_USER", null);
            isGroup = bundle.getBoolean("EXTRA_IS_GROUP", false);
            initialMessage = bundle.getString("EXTRA_MESSAGE", null);
            initialSendMessage = bundle.getString("EXTRA_SEND_MESSAGE", null);
        }

        // A missing or empty target closes the screen, and the return skips all setup that
        // follows.
        if (targetUser == null || targetUser.isEmpty()) {
            finish();
            return;
        }

        // The group lookup runs first, so an id stored as a group is treated as a group even when
        // the extra said otherwise. An id that is neither a group nor a user closes the screen.
        mGroup = MyDatabaseHelper.getInstance().getGroup(targetUser);
        if (mGroup != null) {
            isGroup = true;
        } else { //check if it's a user
            MyUser tempUser = MyDatabaseHelper.getInstance().getUser(targetUser);
            if (tempUser == null) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_private_message);

        // The sensor is only looked up here; nothing listens to it until registerProximitySensor
        // is called.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        txtTitle = findViewById(R.id.txt_title);
        txtSubTitle = findViewById(R.id.txt_subtitle);
        titleView = findViewById(R.id.title_container);
        imgOnlineBadge = findViewById(R.id.img_online_badge);
        toolBar = findViewById(R.id.tool_bar);

        // Sets the initial presence for user chats. Each later setText replaces the earlier one,
        // so recording wins over typing and typing wins over online. Group chats get their member
        // list in onResume instead.
        if (!isGroup && AppController.getInstance().isUserOnline(targetUser)) {
            imgOnlineBadge.setVisibility(View.VISIBLE);
            txtSubTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setText(getString(R.string.online));
            if (mAppController.isTypingUser(targetUser)) {
                txtSubTitle.setText(getString(R.string.typing));
            }
            if (mAppController.isRecordingUser(targetUser)) {
                txtSubTitle.setText(getString(R.string.recording));
            }
        }

        // The title and the avatar both open the same profile through showProfile.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(targetUser);
            }
        });

        avatar = findViewById(R.id.listIcon);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(targetUser);
            }
        });

        // A message to send takes precedence over a message to show. Only the second factory
        // overload receives isGroup and initialMessage.
        if (null != initialSendMessage) {
            chatFragment = PrivateMessageFragment.newInstance(targetUser, initialSendMessage);
        } else {
            chatFragment = PrivateMessageFragment.newInstance(targetUser, isGroup, initialMessage);
        }
        // The fragment is added without a back stack entry, so the back stack counted in
        // onBackPressed holds only profile fragments from showProfile.
        getSupportFragmentManager().beginTransaction().add(R.id.chat_fragment, chatFragment).commit();

        ImageButton btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        btnVideoCall = findViewById(R.id.btn_video_call);
        btnAudioCall = findViewById(R.id.btn_audio_call);

        // Call buttons are hidden and get no listeners for irm users and broadcast groups.
        // onResume shows them again only for groups that are neither locked nor broadcast.
        if ((!isGroup && MyDatabaseHelper.getInstance().isIrmUser(targetUser)) || (isGroup && mGroup != null && mGroup.isBroadcast())) {
            if (btnVideoCall != null) {
                btnVideoCall.setVisibility(View.GONE);
            }
            if (btnAudioCall != null) {
                btnAudioCall.setVisibility(View.GONE);
            }
        } else {
            if (btnVideoCall != null) {
                btnVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is kept in mAlertDialog. Only the positive button requests
                        // permissions, and the call starts from the listener's
                        // onPermissionGranted.
                        mAlertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this)
                                .setMessage(getString(R.string.start_video_call_message))
                                .setPositiveButton(getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both permissions are requested together, so a video call
                                        // starts only when both are granted.
                                        requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            }
            if (btnAudioCall != null) {
                btnAudioCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this)
                                .setMessage(getString(R.string.start_voice_call_message))
                                .setPositiveButton(getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A voice call needs only the microphone permission.
                                        requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Refreshes the header from the database on every resume, so changes saved while the screen
     * was in the background are shown.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onResume() {
        super.onResume();
        // The screen closes when the controller reports a channel that it is not inside.
        if (mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
            finish();
        }

        // Marks this target as the current chat while the screen is in the foreground; onPause
        // clears it again.
        mAppController.setCurrentChattingUser(targetUser);

        if (!isGroup) {
            MyUser user = MyDatabaseHelper.getInstance().getUser(targetUser);
            // For example, a name of "" and a nick of "bob" give the title "bob".
            targetUserName = ((user.getName() != null) && (!user.getName().isEmpty())) ? user.getName() : user.getNick();
            txtTitle.setText(targetUserName);
            updateUserInfo(user);
            chatFragment.setUserName(targetUserName);
        } else {
            mGroup = MyDatabaseHelper.getInstance().getGroup(targetUser);
            // A group no longer stored (left or deleted) closes the screen, as in onCreate.
            if (mGroup == null) {
                finish();
                return;
            }
            targetUserName = mGroup.getName();
            txtTitle.setText(targetUserName);
            // Joins member names with ", " and puts no separator after the last name, which it
            // detects by comparing the member's index with size - 1. For example, Ana, Bo and Cy
            // become "Ana, Bo, Cy". Here the nick is used only when the name is null. An empty
            // member list leaves the subtitle empty and does not change its visibility.
            List<MyUser> groupUsers = MyDatabaseHelper.getInstance().getAllGroupUsers(targetUser);
            String userNames = "";
            for (MyUser user: groupUsers) {
                String username = (user.getName() != null) ? user.getName() : user.getNick();
                userNames = userNames.concat(username);
                int userIndex = groupUsers.indexOf(user);
                if (userIndex < groupUsers.size() - 1) {
                    userNames = userNames.concat(", ");
                }
            }
            txtSubTitle.setText(userNames);
            if (userNames.length() > 0) {
                txtSubTitle.setVisibility(View.VISIBLE);
            }
            chatFragment.setUserName(targetUserName);
            // Hides the chat when the group is locked and shows it otherwise.
            chatFragment.hideChat(mGroup.isLocked());

            if (mGroup.isBroadcast()) {
                avatar.setImageURI(Uri.parse(String.format("res:///%d" , R.drawable.ic_broadcast_message)));
            } else {
                GenericDraweeHierarchy hierarchy = avatar.getHierarchy();
                hierarchy.setPlaceholderImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_group, null));
                avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(mGroup.getId())));
            }

            // Call buttons return only when they are still enabled. This check runs before the
            // satellite block below, so it sees the enabled state left by the previous resume; a
            // satellite-optimised setting therefore keeps them hidden.
            if (mGroup.isLocked() || mGroup.isBroadcast()) {
                btnVideoCall.setVisibility(View.GONE);
                btnAudioCall.setVisibility(View.GONE);
            } else {
                if (btnVideoCall.isEnabled()) {
                    btnVideoCall.setVisibility(View.VISIBLE);
                }
                if (btnAudioCall.isEnabled()) {
                    btnAudioCall.setVisibility(View.VISIBLE);
                }
            }
        }
        // In satellite-optimised mode both call buttons are disabled and hidden for users and
        // groups. Otherwise they are re-enabled, but their visibility is left unchanged.
        if (this.mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            btnVideoCall.setEnabled(false);
            btnAudioCall.setEnabled(false);

            btnVideoCall.setVisibility(View.GONE);
            btnAudioCall.setVisibility(View.GONE);
        } else {
            btnVideoCall.setEnabled(true);
            btnAudioCall.setEnabled(true);
        }
    }

    /**
     * Clears the current chat target so the controller no longer treats this conversation as open.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAppController.setCurrentChattingUser(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the event handler whose callbacks filter app events by this chat's target and update
     * the fragment and the header.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            @Override
            public void onNotification(NotificationParams params) {
                // Only chat notifications without a conference id are considered. A notification
                // is shown when it is a group message whose target matches, a direct message from
                // the target, or a web-chat message whose target matches, all compared ignoring
                // case.
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {
                    if (params.getConferenceId() == null) {
                        if ((params.isGroupMessage() && params.getTarget().equalsIgnoreCase(targetUser)) ||
                                !params.isGroupMessage() && params.getFrom().equalsIgnoreCase(targetUser) ||
                                params.isFromWebChat() && (params.getTarget() != null) && params.getTarget().equalsIgnoreCase(targetUser)) {
                            chatFragment.setMessage(params);
                        }
                    }
                }

                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
                    // A CTCP text that contains the configured private-message error marks message
                    // seq as a send error without writing to the database.
                    if (params.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgError())) {
                        chatFragment.updateStatus(params.getSeq(), NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal(), false);
                    } else if (params.getText().contains("TYPING")) {
                        if(!isGroup) {
                            if (params.getFrom().equalsIgnoreCase(targetUser)) {
                                // The payload is split on spaces and its second word is compared
                                // ignoring case. For example, "TYPING START" gives ["TYPING",
                                // "START"] and shows "typing". Stop restores "online" and copies
                                // the badge's visibility, so the subtitle stays hidden while the
                                // user is offline.
                                String[] parts = params.getText().split(" ");
                                if(parts[1].equalsIgnoreCase("start")) {
                                    txtSubTitle.setVisibility(View.VISIBLE);
                                    txtSubTitle.setText(getString(R.string.typing));
                                } else if (parts[1].equalsIgnoreCase("stop")) {
                                    txtSubTitle.setText(getString(R.string.online));
                                    txtSubTitle.setVisibility(imgOnlineBadge.getVisibility());
                                }
                            }
                        }
                    } else if (params.getText().contains("RECORDING")) {
                        if(!isGroup) {
                            if (params.getFrom().equalsIgnoreCase(targetUser)) {
                                // Recording start and stop follow the same rules as typing, but
                                // show the recording label.
                                String[] parts = params.getText().split(" ");
                                if(parts[1].equalsIgnoreCase("start")) {
                                    txtSubTitle.setVisibility(View.VISIBLE);
                                    txtSubTitle.setText(getString(R.string.recording));
                                } else if (parts[1].equalsIgnoreCase("stop")) {
                                    txtSubTitle.setText(getString(R.string.online));
                                    txtSubTitle.setVisibility(imgOnlineBadge.getVisibility());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onMediaDownloadCompleted(ChatMessage message) {
                // A finished media download is handed to the fragment so the message can update.
                chatFragment.onAudioDownloadCompleted(message);
            }

            @Override
            public void onMediaDownloadFailed(ChatMessage message) {
                // The fragment is notified through the same callback used on success. The dialog
                // appears only when the message reports a failed download, and its title depends
                // on the media type; any other type, such as audio, gets the generic file title.
                chatFragment.onAudioDownloadCompleted(message);
                if (message.wasDownloadFailed()) {
                    int titleResId = R.string.file_missing_dialog_title;
                    if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal()) {
                        titleResId = R.string.image_missing_dialog_title;
                    } else if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal()) {
                        titleResId = R.string.video_missing_dialog_title;
                    } else if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()) {
                        titleResId = R.string.document_missing_dialog_title;
                    }

                    new AlertDialog.Builder(MyPrivateMessageActivity.this)
                            .setTitle(titleResId)
                            .setMessage(R.string.file_missing_dialog_text)
                            .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }

            @Override
            public void onOpenGraphParsed(String url, String title, String description, String image) {
                chatFragment.onOpenGraphParsed(url, title, description, image);
            }

            @Override
            public void onPrivateMessageStatusChange(long seq, NotificationParams.NotificationStatus status, boolean updateDb) {
                // Converts the status enum to its ordinal, which is the form the fragment's
                // updateStatus takes.
                chatFragment.updateStatus(seq, status.ordinal(), updateDb);
            }

            @Override
            public void onServiceMessagesLoaded() {
                // Reloads the conversation once service messages have been loaded.
                chatFragment.reload();
            }

            @Override
            public void onNotifyOnlineUsers(List<String> onlineUsers) {
                // Only irm users have chat follow their presence, as in onUserISON/onUserISOFF.
                // Chat is enabled only when the online list contains the target exactly as stored.
                if (isGroup || !MyDatabaseHelper.getInstance().isIrmUser(targetUser)) {
                    return;
                }
                if (!onlineUsers.contains(targetUser)) {
                    chatFragment.setEnableChat(false);
                } else {
                    chatFragment.setEnableChat(true);
                }
            }

            @Override
            public void onUserISON(String user) {
                // When the target comes online, TYPING START and RECORDING START are sent again if
                // the local user is currently typing or recording, so the peer that has just
                // connected sees the current state. The payload format gives, for example, "TYPING
                // START".
                if (!isGroup && targetUser.equalsIgnoreCase(user)) {
                    if (MyDatabaseHelper.getInstance().isIrmUser(targetUser)) {
                        chatFragment.setEnableChat(true);
                    }
                    if (chatFragment.isTyping()) {
                        String payload = String.format("%s START", "TYPING");
                        mAppController.sendCTCPMessage(payload, targetUser, false);
                    }
                    if (chatFragment.isRecording()) {
                        String payload = String.format("%s START", "RECORDING");
                        mAppController.sendCTCPMessage(payload, targetUser, false);
                    }
                    imgOnlineBadge.setVisibility(View.VISIBLE);
                    txtSubTitle.setVisibility(View.VISIBLE);
                    txtSubTitle.setText(getString(R.string.online));
                }
            }

            @Override
            public void onUserISOFF(String user) {
                // Hides the badge and the subtitle, leaving any typing or recording text in place
                // but hidden.
                if (!isGroup && targetUser.equalsIgnoreCase(user)) {
                    if (MyDatabaseHelper.getInstance().isIrmUser(targetUser)) {
                        chatFragment.setEnableChat(false);
                    }
                    imgOnlineBadge.setVisibility(View.GONE);
                    txtSubTitle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGroupLocked(String targetGroup) {
                // Group callbacks compare ids exactly, unlike the case-insensitive user checks
                // above.
                if (!isGroup || !targetUser.equals(targetGroup)) {
                    return;
                }
                // A lock hides the chat and both call buttons. onGroupInfo for the same group
                // shows the chat again.
                chatFragment.hideChat(true);

                btnVideoCall.setVisibility(View.GONE);
                btnAudioCall.setVisibility(View.GONE);
            }

            @Override
            public void onGroupInfo(Group group) {
                // Only group info for this group is applied. It unhides the chat and shows the
                // call buttons again for non-broadcast groups, but only if they are still enabled.
                if (!isGroup || !targetUser.equals(group.getId())) {
                    return;
                }
                chatFragment.hideChat(false);
                if (isGroup && mGroup != null) {
                    if (!mGroup.isBroadcast()) {
                        if (btnVideoCall.isEnabled()) {
                            btnVideoCall.setVisibility(View.VISIBLE);
                        }
                        if (btnAudioCall.isEnabled()) {
                            btnAudioCall.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // These callbacks delegate directly to the shared helpers of the base activity.
            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams notificationParams) {
                appControllerEventsOnMASRequestStarted(notificationParams);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams notificationParams) {
                appControllerEventsOnMASRequestCompleted(notificationParams);
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
               deprecatedAppVersionDetected();
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                showSponsorInfo(showNotification, isSponsored, operator, true);
            }

            @Override
            public void onGroupListUpdated() {
                // Repeats the group refresh from onResume whenever the group list changes, and
                // closes the screen if this group has been removed. User chats ignore this event.
                if (isGroup) {
                    mGroup = MyDatabaseHelper.getInstance().getGroup(targetUser);
                    if (mGroup == null) {
                        finish();
                        return;
                    }
                    targetUserName = mGroup.getName();
                    txtTitle.setText(targetUserName);
                    List<MyUser> groupUsers = MyDatabaseHelper.getInstance().getAllGroupUsers(targetUser);
                    String userNames = "";
                    for (MyUser user: groupUsers) {
                        String username = (user.getName() != null) ? user.getName() : user.getNick();
                        userNames = userNames.concat(username);
                        int userIndex = groupUsers.indexOf(user);
                        if (userIndex < groupUsers.size() - 1) {
                            userNames = userNames.concat(", ");
                        }
                    }
                    txtSubTitle.setText(userNames);
                    if (userNames.length() > 0) {
                        txtSubTitle.setVisibility(View.VISIBLE);
                    }
                    chatFragment.setUserName(targetUserName);
                    chatFragment.hideChat(mGroup.isLocked());

                    if (mGroup.isBroadcast()) {
                        avatar.setImageURI(Uri.parse(String.format("res:///%d" , R.drawable.ic_broadcast_message)));
                    } else {
                        GenericDraweeHierarchy hierarchy = avatar.getHierarchy();
                        hierarchy.setPlaceholderImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_group, null));
                        avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(mGroup.getId())));
                    }

                    if (mGroup.isLocked() || mGroup.isBroadcast()) {
                        btnVideoCall.setVisibility(View.GONE);
                        btnAudioCall.setVisibility(View.GONE);
                    } else {
                        if (btnVideoCall.isEnabled()) {
                            btnVideoCall.setVisibility(View.VISIBLE);
                        }
                        if (btnAudioCall.isEnabled()) {
                            btnAudioCall.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Back first clears a message selection, then pops a profile fragment, and only then closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (chatFragment.isSelectionModeActive()) {
            chatFragment.clearSelection();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0)  {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Groups open a separate profile activity, and only when they are not locked. For users, a
     * ProfileFragment is laid over R.id.root and added to the back stack so that back closes it;
     * the soft keyboard is then hidden.
     */
    public void showProfile(String targetUser) {
        if (isGroup) {
            if ((mGroup != null) && (!mGroup.isLocked())) {
                Intent intent = new Intent(MyPrivateMessageActivity.this, MyGroupProfileActivity.class);
                intent.putExtra("EXTRA_TARGET_GROUP", targetUser);
                intent.putExtra("EXTRA_IS_BROADCAST", mGroup.isBroadcast());
                startActivity(intent);
            }
        } else {
            if (!isFinishing()) {
                // commitAllowingStateLoss lets the transaction go through even after the state has
                // been saved, and the isFinishing check skips the whole step for a closing screen.
                getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(targetUser, true)).addToBackStack("profile_fragment").commitAllowingStateLoss();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Hide and show the toolbar view in response to the base-class toolbar hooks.
     */
    @Override
    public void hideToolbar() {
        toolBar.setVisibility(View.GONE);
    }
    @Override
    public void showToolbar() {
        toolBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads a user's avatar thumbnail after the profile fragment closes; group avatars are left
     * as they are.
     */
    @Override
    public void onProfileClose() {
        if (!isGroup) {
            avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(targetUser)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * A reading counts as far when the distance is at least half the sensor's maximum range. For
     * example, with a maximum of 5, a reading of 5 is far and 0 is near. A near reading blanks the
     * content only if it is not already blank, a far reading restores it only if it was blanked,
     * and each real transition is passed to the fragment.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = sensorEvent.values[0];

                firstCallRegisterProximitySensor = false;
                Log.d("PROXIMITYLOG", "onSensorChanged: firstCallRegisterProximitySensor: " + firstCallRegisterProximitySensor);

                boolean commandIsFar = (distance >= sensorEvent.sensor.getMaximumRange() / 2.0F);

                if (commandIsFar) {
                    Log.d("PROXIMITYLOG", "onSensorChanged: FAR: " + proximitySensorNear);
                    if (firstCallRegisterProximitySensor) {
                        firstCallRegisterProximitySensor = false;
                        return;
                    }
                    if (!proximitySensorNear) {
                        return;
                    }

                    turnOnScreen();
                    proximitySensorNear = false;

                    if (chatFragment != null) {
                        chatFragment.onProximityChange(false);
                    }
                } else {
                    Log.d("PROXIMITYLOG", "onSensorChanged: NEAR: " + proximitySensorNear);
                    if (proximitySensorNear) {
                        return;
                    }
                    turnOffScreen();
                    proximitySensorNear = true;

                    if (chatFragment != null) {
                        chatFragment.onProximityChange(true);
                    }
                }
            }
    }

    /**
     * Hides the first child of the content view on a black root background and hides the system
     * UI. The display itself stays powered.
     */
    private void turnOffScreen() {
        ViewGroup localView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        View mainContainer = localView.getChildAt(0);
        mainContainer.getRootView().setBackgroundColor(AppController.getColor(this, R.color.black));
        mainContainer.setVisibility(View.INVISIBLE);

        hideSystemUI();
    }

    /**
     * Reverses turnOffScreen: it shows the system UI, sets a white root background and makes the
     * content visible again.
     */
    private void turnOnScreen() {
        showSystemUI();

        ViewGroup localView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        View mainContainer = localView.getChildAt(0);
        mainContainer.getRootView().setBackgroundColor(AppController.getColor(this, R.color.white));
        mainContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the first-call flag and registers this activity for proximity readings at the normal
     * sensor delay.
     */
    public void registerProximitySensor() {
        firstCallRegisterProximitySensor = true;
        Log.d("PROXIMITYLOG", "registerProximitySensor: firstCallRegisterProximitySensor: " + firstCallRegisterProximitySensor);

        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Always resets the near flag and restores the content, even when the content was never
     * blanked, so the screen is visible once the sensor stops.
     */
    public void unregisterProximitySensor() {
        if (mSensorManager != null) {
            Log.d("PROXIMITYLOG", "unregisterProximitySensor: firstCallRegisterProximitySensor: " + firstCallRegisterProximitySensor);
            mSensorManager.unregisterListener(this);
        }
        proximitySensorNear = false;
        turnOnScreen();
    }

    /**
     * For users that are not irm users, fetches the basic profile from the services controller,
     * saves it, and updates the title, the fragment and the avatar. irm users only get their
     * avatar, taken from their stored nick, with no request.
     */
    private void updateUserInfo(MyUser user) {
        if (!user.isIrmUser()) {
            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onSuccess(Object jsonObject, NotificationParams.NotificationType type) throws JSONException {
                    JSONObject jObj = (JSONObject) jsonObject;
                    // Only an object body is used; a body of any other type is ignored. A missing
                    // "body" key makes get throw, and the JSONException leaves onSuccess.
                    if (jObj.get("body").getClass() == JSONObject.class) {
                        JSONObject body = jObj.getJSONObject("body");
                        MyUser user = MyUser.saveBasicProfile(body);
                        targetUserName = (user.getName() != null && !user.getName().isEmpty()) ? user.getName() : user.getNick();
                        // The UI changes are posted with runOnUiThread because the response
                        // listener is not assumed to run on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtTitle.setText(targetUserName);
                                chatFragment.setUserName(targetUserName);
                                avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(targetUser)));
                            }
                        });
                    }
                }

                @Override
                public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                    // Service errors are passed to the controller's parser together with the
                    // target id.
                    mAppController.parseServicesErrorMessages(error, type, targetUser);
                }
            };

            mAppController.getMyServicesController().getUserBasicProfile(targetUser, responseListener);
        } else {
            avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick())));
        }
    }

    /**
     * Sets the audio-only flag on the controller before the call to the target is created and
     * started.
     */
    private void startCall(boolean audioOnly) {
        mAppController.setAudioOnly(audioOnly);
        mAppController.createAndStartCall(MyPrivateMessageActivity.this, targetUser);
    }
}
