package tv.ip.my.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelChatFragment;
import tv.ip.my.fragments.ChannelConferenceFragment;
import tv.ip.my.fragments.ChannelOptionsFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;
import tv.ip.permission.PermissionListener;

public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener,
        PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    public interface ChannelActivityInterface {
        void onVideoData(VideoBucket videoBucket);

        void startTx();

        void setDelegate(VideoFragment.MediaViewInterface view, Long mediaId);

        void removeDelegate(Long mediaId);

        void stopTx();

        void flipCamera();

        void showRemoteView();

        void hideRemoteView();

        void recreateView(Long mediaId, String name);

        void resumeVideoTx();

        void pauseVideoTx();

        void onMediaStateChange(List<ChannelUser> mediaUserList);

        void onTextureViewTouch(Long mediaId, MotionEvent event);

        void changeCameraProfile(MyHeartTransmissor.Profile changeProfileTo);

        void showChannelAvatar();

        void hideChannelAvatar();

        boolean changeFlashState(boolean value);

        void onTxStateChange(boolean txRunning, boolean tx_error);
    }

    public interface ChannelConferenceInterface {
        void updateUserView(List<ChannelUser> mediaUserListToAdd,
                            List<ChannelUser> mediaUserListToRemove, List<ChannelUser> channelUserList);

        void showMediaId(boolean show);

        void onMicMuteChange();

        void onMicMute(boolean muted);
    }

    public interface ChannelChatInterface {
        void onMediaDownloadCompleted(ChatMessage mMedia);

        void onSendMessageError(long id, long conversationId);

        void onSendMessageReceived(long id, long conversationId);

        void onOpenGraphParsed(String url, String title, String description, String imagesUri);

        boolean isSelctionModeActive();

        void unlockChat();

        void lockChat();

        void setChatInputVisibility(boolean visibility);

        void closeKeyboard();

        void clearSelection();

        void setMessage(NotificationParams messageParams);

        void onLoadGetMessages(int numOfMessages);

        void removeMessages(List<Long> mMessages);

        void stopMediaPlayer();

        void enableAttachments(boolean enable);

        void setChannelFullScreenChat(boolean channelFullScreenChat);
    }

    public interface ChannelOptionsInterface {
        void setSelectionTxSpinner(int value);

        void updateSwitches();

        void onHeadsetPlugged(boolean isPlugged);
    }

    public interface ChannelAudienceInterface {
        void updateUserView(List<ChannelUser> mUserList);
    }

    public interface CameraInterface {
        void flipCamera();
    }

    private VideoFragment videoFragment;
    private ChannelConferenceInterface conferenceFragment;
    private ChannelOptionsInterface optionsFragment;
    private OutgoingCallFragment outgoingCallFragment;

    private FloatingActionMenu mBtnFloatActionMenu;
    private FloatingActionButton btnInvitePeople;
    private ImageButton btnMicMute;
    private ImageButton btnMicUnmute;
    private ImageButton btnSwitchCamera;

    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mUserList;

    private boolean isFullScreen;
    private int numOfUnreadPrivateMessages;

    private final Map<String, Long> mUserListToRemove;

    private List<ChannelUser> mMediaRequestList;

    private String mChannelTopic;
    private boolean mSubscribeReceived;
    private ResponseListener mResponseListener;

    @Override
    public boolean hasVideoTx() {
        // Reports false while no video fragment exists.
        return videoFragment != null && videoFragment.hasVideoTx();
    }

    @Override
    public void resumeVideoTx() {
        // Forwards to every non-null delegate. A null or empty delegate list makes this a no-op.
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

    @Override
    public void onChannelEventAlarmCreated() {
        try {
            // The channel owner is followed automatically only after the subscribe reply. This
            // happens only when channel notifications are off and the owner is not already
            // followed locally.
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
     * Returns true when both lists are null and false when exactly one is null. Otherwise the
     * lists must have the same size, and every entry of the first must have a same-nickname entry
     * in the second with equal media id and app-sharing id.
     */
    @Override
    public boolean compareMediaUsersListsAreEquals(List<ChannelUser> mMediaUserList,
                                                   List<ChannelUser> channelUsers) {
        boolean ret = true;

        if (null == mMediaUserList && channelUsers == null) {
            return true;
        }

        if (null == mMediaUserList && channelUsers != null || null != mMediaUserList && channelUsers == null) {
            return false;
        }

        // check of same size
        if (mMediaUserList.size() != channelUsers.size()) {
            return false;
        }

        // Entries are paired by nickname alone, so list order does not matter.
        for (ChannelUser cu : mMediaUserList) {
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

        return ret;
    }

    /**
     * Nicknames are compared ignoring case and the first hit wins. Returns null when nothing
     * matches, which the caller treats as the lists differing.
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
     * Builds a "don't show again" checkbox. Each toggle writes its state under the given key to
     * the "MyIPTVPrefsFile" preferences. apply() stores the value asynchronously.
     */
    private View getCheckBoxView(final String key) {
        final View checkBoxView = View.inflate(this, R.layout.dialog_checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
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
        // Converts dp to pixels. For example, at density 2.0, 24 dp becomes 48 px of side margin
        // and 6 dp becomes 12 px of top and bottom margin.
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
        // The negative bottom margin of the title pulls the text field 6 dp closer to its label.
        lpTitle.setMargins(dpAsPixels, (int) (16 * scale), dpAsPixels, (int) (scale * -6));
        TextView title = new TextView(this);
        title.setText(String.format("%s :", getString(R.string.message)));

        topicLayout.addView(title, lpTitle);
        topicLayout.addView(inputTopic, lp);

        TextView topicTextView = new TextView(this);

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
                                // Every error, whatever its cause, is reported as the admin-only
                                // message.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast is guarded because the activity may already be
                                        // gone when the reply arrives.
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
     * Both controls are hidden first, so exactly one ends up visible. Operators get the full
     * action menu and everyone else gets the single invite button.
     */
    private void showInviteButton() {
        // Closes the menu without animation so it is not left expanded when hidden.
        mBtnFloatActionMenu.close(false);
        btnInvitePeople.setVisibility(View.GONE);
        mBtnFloatActionMenu.setVisibility(View.GONE);
        if (mAppController.isIAmOperator()) {
            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else {
            btnInvitePeople.setVisibility(View.VISIBLE);
        }
    }

    private void updateOpUsers() {
        if (AppController.DEBUG) Log.d("MyVideoActivity", "updateOpUsers");
        // The op-only list is built only when the channel hides its full user list and this is not
        // a call. Otherwise the method leaves every list untouched.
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
                // Once one op user has unread private messages the flag stays set, so later users
                // cannot clear it.
                if (!updateUnreadBadge) {
                    updateUnreadBadge = user.hasUnreadPrivateMessage();
                }
                tmpUserList.add(user);
            }

            // Locks on the map itself while clearing it. Pending removals no longer apply because
            // the user list is rebuilt from scratch below.
            synchronized (mUserListToRemove) {
                mUserListToRemove.clear();
            }

            mUserList.clear();
            mUserList.addAll(tmpUserList);
            sortUserList();

            if (null != conferenceFragment) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }

            // A second user in the list means the call has been answered. On our own outgoing
            // call, the ringing view is dropped, rotation follows the sensor again and audio
            // output resumes.
            if (tmpUserList.size() > 1) {
                if (outgoingCallFragment != null && mAppController.isMyCall()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    outgoingCallFragment.closeOutgoingCallView();
                    // The fragment is removed only while it is attached and the activity is alive.
                    // Committing a transaction on a finishing activity is avoided this way.
                    if (outgoingCallFragment.isAdded() && !isFinishing()) {
                        getSupportFragmentManager().beginTransaction().remove(outgoingCallFragment)
                                .commit();
                    }
                    outgoingCallFragment = null;
                    mAppController.resumeAudioOutput(true, true);
                }
            }

            // The badge is reset only when no op user has unread private messages. Otherwise the
            // current count and badge are kept.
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
    public void showMediaIdOnConfernceList(boolean show) {
        if (conferenceFragment != null) {
            conferenceFragment.showMediaId(show);
        }
    }

    public void changeBitmap(final Uri imagesUri) {

    }

    /**
     * Delegates start their capture before the controller starts transmitting. The camera switch
     * becomes usable at the same time.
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

    private void initTx() {
        Log.d("CALLLOG", "initTx");
        mAppController.startTx();
        // The mic button and option switches are refreshed on the UI thread, whichever thread
        // called initTx.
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
     * The mic can be toggled only while transmitting. The button is refreshed in every case so it
     * reflects the controller's current mic state.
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
     * Exactly one of the mute and unmute buttons is visible at a time. The conference list is also
     * told about the change.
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

    private class MyIPTVPagerAdapter extends FragmentPagerAdapter {
        Context ctx;

        public MyIPTVPagerAdapter(Context ctx, FragmentManager fm) {
            super(fm);
            this.ctx = ctx;
        }

        /**
         * The count must match the cases in getItem. The default branch only yields an empty
         * fragment.
         */
        @Override
        public int getCount() {
            return 3;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the page exists yet. A new
         * instance is created on each such call.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = new ChannelChatFragment();
                    break;
                case 1:
                    f = new ChannelConferenceFragment();
                    break;
                case 2:
                    f = new ChannelOptionsFragment();
                    break;
                default:
                    f = new Fragment();
            }
            return f;
        }
    }

    private void requestPhoneStatePermission() {
        // Pops the top back-stack entry first, so an older overlay does not stay under the
        // permission screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        // commitAllowingStateLoss lets the screen be shown even after the activity state has been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment").commitAllowingStateLoss();
    }

    PermissionListener permissionPhoneStateListener;

    @Override
    public void onPhoneStatePermissionFragmentClose() {
        requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE);
    }
}
