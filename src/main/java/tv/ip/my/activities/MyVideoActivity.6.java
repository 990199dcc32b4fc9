package tv.ip.my.activities;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizBaseFragment;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.ChannelViewPager;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.Logger;

/**
 * Channel video screen that hosts the chat, conference and options tabs, the inline private
 * message pane and the quiz views, and reacts to the proximity sensor, player and quiz events.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    // Set when the camera was paused because something came near the proximity sensor
    private boolean mTurnOnCameraOnProximity;

    private ChannelViewPager mPager;
    private TabLayout mTabsLayout;
    private ChannelChatInterface chatFragment;
    private ImageView imgChatBadge;
    private int numOfUnreadChat;
    private ImageView imgConferenceBadge;
    private int numOfNotVisualizedRequests;
    private int numOfUnreadPrivateMessages;

    private ViewGroup overlay;
    private ChannelOptionsInterface optionsFragment;
    private ChannelConferenceInterface conferenceFragment;
    private int mCurrentMediaId;
    private ResponseListener mResponseListener;

    private LinearLayout rootView;
    private List<ChannelUser> mMediaUserList;
    private List<ChannelUser> mMediaRequestList;
    private List<ChannelUser> mUserList;

    private String mChannelTopic;

    private boolean actionBannerActive;
    private ImageButton btnExpandChat;
    private ImageButton btnRequestCollaboration;
    private View actionBannerView;

    private OutgoingCallFragment outgoingCallFragment;

    private View toolBarView;

    private boolean fullScreenChat;
    private boolean controllersIsVisible;
    private boolean isFullScreen;
    private PrivateMessageFragment privateMessageFragment;
    private ViewGroup privateMessageView;
    private View privateMessageToolbar;
    private TextView txtNamePrivateMessage;
    private SimpleDraweeView imgAvatarPrivateMessage;
    private boolean isSelectedMyCamPreview;
    private String lastUserWithPrivateMessage;
    // Set when the user asked to collaborate
    private boolean requestCollaborationClicked;
    private Handler removeSelfVoiceHandler;
    private Runnable removeSelfVoiceRunnable;
    private QuizController quizController;
    private boolean isDisplayingQuizView;

    private void setupTabs() {
        int[] tabIcons = {R.drawable.ic_chat_public_white_24px,
                R.drawable.ic_person_cam_white_24dp,
                R.drawable.ic_settings_white_24dp
        };
        hideInviteButton();
        // The resource holds a percentage, so 60 gives an alpha of 0.6f for the expand-chat button
        // on tabs other than chat.
        final float alpha = (float) getResources().getInteger(R.integer.tab_alpha) / 100f;
        for (int i = 0; i < tabIcons.length; i++) {
            final FrameLayout tabView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.video_tab_view, null);
            final ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tabIcon);
            tabIcon.setImageDrawable(ContextCompat.getDrawable(this, tabIcons[i]));
            tabIcon.setColorFilter(ContextCompat.getColor(this, R.color.tool_bar_button_color));
            // Only the chat and conference tabs carry badges. Tab 0 starts in the accent tint as
            // the initially selected tab.
            switch (i) {
                case 0:
                    imgChatBadge = (ImageView) tabView.findViewById(R.id.tabBadge);
                    tabIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
                    break;
                case 1:
                    imgConferenceBadge = (ImageView) tabView.findViewById(R.id.tabBadge);
                    break;

            }
            // When the layout has fewer tabs than icons, the extra inflated views are dropped.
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

                // The invite button and full expand-chat alpha are reset here and restored only by
                // the case for the newly selected tab.
                hideInviteButton();
                btnExpandChat.setAlpha(alpha);

                if (actionBannerActive && actionBannerView != null) {
                    actionBannerView.setVisibility(View.GONE);
                }

                switch (tab.getPosition()) {
                    case 0:
                        numOfUnreadChat = 0;
                        refreshBadges();
                        if (actionBannerActive && actionBannerView != null) {
                            actionBannerView.setVisibility(View.VISIBLE);
                        }
                        btnExpandChat.setAlpha(1f);
                        break;
                    case 1:
                        numOfNotVisualizedRequests = 0;
                        // Two separate conditions can show the invite button, one for calls and
                        // one for channels. Either is enough.
                        if (mAppController.isCall() && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()) {
                            showInviteButton();
                        }
                        refreshBadges();
                        // Cleared after the first badge refresh, so the second refresh picks up
                        // the cleared private-message count.
                        numOfUnreadPrivateMessages = 0;
                        if ((mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
                            showInviteButton();
                        }
                        refreshBadges();
                        break;
                }
                if (tab.getCustomView() != null) {
                    ImageView tabIcon = (ImageView) tab.getCustomView().findViewById(R.id.tabIcon);
                    tabIcon.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.accentColor));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected tabs return to the toolbar tint. The selected tab is tinted accent in
                // onTabSelected.
                if (tab.getCustomView() != null) {
                    getResources().getInteger(R.integer.tab_alpha);
                    ImageView tabIcon = (ImageView) tab.getCustomView().findViewById(R.id.tabIcon);
                    tabIcon.setColorFilter(ContextCompat.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void onShareClick() {
        AppController.getInstance().onShareClick(this, mChannelTopic);
    }

    @Override
    public void closeActivity(boolean mustPauseTransmission) {
        mAppController.setCurrentState(AppController.AppState.EXIT_TRANSMISSION);
        if (AppController.DEBUG) {
            Log.d("CHANNELBUGLOG", "MyVideoActivity: closeActivity -> finish");
        }
        finish();
    }

    private void requestMediaTx() {

        Logger.log("CALLBUG", "MyVideoActivity::requestMediaTx()");
        if (mAppController.getChannelData().isSelfVoiceEnabled()) {
            requestCollaborationClicked = true;
            mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, false);
            // Cancel any pending removal first so that repeated taps restart the countdown and
            // never leave two removals queued.
            removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
            int selfVoiceValue = mAppController.getChannelData().getSelfVoiceValue();

            // Only durations under one hour schedule an automatic removal of self voice. For
            // example, 90 posts the runnable 90000 ms later, while 3600 or more leaves the voice
            // in place with no timer.
            if (selfVoiceValue < 3600) {
                removeSelfVoiceHandler.postDelayed(removeSelfVoiceRunnable, TimeUnit.SECONDS.toMillis(selfVoiceValue));
            }

        } else {
            mAppController.toggleHand();
            // The hand state is read back after toggling so the flag and button match the
            // controller's result.
            requestCollaborationClicked = mAppController.getHand();
            setActiveButton(btnRequestCollaboration, mAppController.getHand());
        }


    }

    @Override
    public void showPrivateMessage(String nickname, boolean isGroup) {
        // Users present in the channel list get the inline pane. Anyone else opens the separate
        // private message activity.
        ChannelUser user = findUserByNick(nickname, mUserList);

        if (user != null) {
            privateMessageFragment = PrivateMessageFragment.newInstance(nickname.toLowerCase());
            String title;
            // Prefer the display name and fall back to the nickname when the name is null or
            // empty.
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

            // Clear the unread mark before sorting so the user's position reflects it.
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
            // Marks this user as the one being chatted with until closePrivateMessage resets it to
            // null.
            mAppController.setCurrentChattingUser(lastUserWithPrivateMessage);
            hideInviteButton();

        } else {
            Intent intentPvt = new Intent(this, MyPrivateMessageActivity.class);
            intentPvt.putExtra("EXTRA_TARGET_USER", nickname);
            intentPvt.putExtra("EXTRA_IS_GROUP", isGroup);
            startActivity(intentPvt);
        }
    }

    private void closePrivateMessage() {
        if (privateMessageFragment != null) {
            // Remove only if still attached. The keyboard is closed either way.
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
                // The private message marker is recomputed from the database rather than kept from
                // before opening.
                user.setHasPrivateMessage(MyDatabaseHelper.getInstance().isChattingUser(lastUserWithPrivateMessage));
                sortUserList();
                if (conferenceFragment != null) {
                    conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
                }
            }
        }

        lastUserWithPrivateMessage = null;
        mAppController.setCurrentChattingUser(null);
        // The invite button returns only on the conference tab, under the same channel conditions
        // used when that tab is selected.
        if (mTabsLayout.getSelectedTabPosition() == 1 && (mAppController.isMyChannelOrCall() || mAppController.isIAmOperator() || !mAppController.isChannelPrivate()) && !mAppController.isMulticast()) {
            showInviteButton();
        }
    }

    private void hideTabBar() {
        mTabsLayout.setVisibility(View.GONE);

    }

    private void showTabBar() {
        mTabsLayout.setVisibility(View.VISIBLE);
    }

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

    @Override
    public void showToolbar() {
        privateMessageToolbar.setVisibility(View.VISIBLE);
        toolBarView.setVisibility(View.VISIBLE);
        showTabBar();
        // In full-screen chat the action banner stays hidden and paging stays disabled even when
        // the toolbar returns.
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

    @Override
    public void toggleOverlay() {
        if (controllersIsVisible) {
            hideOverlay();
        } else {
            // The overlay hides after 3000 ms. The full overlay gets the same timeout only in
            // full-screen landscape and otherwise receives -1L.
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

    @Override
    public void onDlgInfoEventDismiss(DialogInfo info, boolean yes) {
        if (yes) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            getWindow().getAttributes();
            ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            View view = content.getChildAt(0);
            View rootView = view.getRootView();

            // The reading counts as far once it reaches half the sensor's maximum range. With a 5
            // cm maximum, 2.5 or more is far and anything below is near.
            if (event.values[0] >= event.sensor.getMaximumRange() / 2) {
                // Nothing is nearby
                if (optionsFragment != null) {
                    optionsFragment.onHeadsetPlugged(false);
                }

                // Below Lollipop the screen is blanked by hand: system UI hidden, background black
                // and content invisible. The far branch reverses all three.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    showSystemUI();
                    rootView.setBackgroundColor(AppController.getColor(this, R.color.white));
                    view.setVisibility(View.VISIBLE);
                }

                // Resume only what the near branch paused. Clearing the flag keeps repeated far
                // readings from restarting video each time.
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

                // Every near reading pauses video again and sets the flag, so the next far reading
                // always restores it.
                pauseVideoTx();
                mAppController.setVideoRx(false);
                mTurnOnCameraOnProximity = true;
            }

            if (outgoingCallFragment != null) {
                outgoingCallFragment.onSpeakerModeChange();
            }


        }
    }

    @Override
    public ResponseListener getResponseListener() {
        return mResponseListener;
    }

    @Override
    public void onPlayerStateChange(CloudStreamController.ClsState state) {
        setupClsControls();
    }

    @Override
    public void showQuizView(Fragment fragment, String tag, boolean slideAnimation) {
        // Remove any quiz fragment with the same tag first so two are never stacked. This also
        // resets orientation to SENSOR before the portrait lock further down.
        closeQuizView(tag);
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (slideAnimation) {
                transaction.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_bottom_out,
                        R.anim.slide_top_in, R.anim.slide_bottom_out);
            }

            transaction.add(R.id.root, fragment, tag);
            // commitAllowingStateLoss is used because the quiz may arrive after the state has been
            // saved, where a plain commit throws IllegalStateException.
            transaction.commitAllowingStateLoss();
            isDisplayingQuizView = true;
            quizController.setViewOpen(true);
            if (!mAppController.getAppSettings().isTv()) {
                // Quiz views are shown portrait-only except on TV. closeQuizView and the too-late
                // dialog's close button release the lock.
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

    @Override
    public void closeQuizView(String tag) {
        // With no fragment under this tag, close() throws on null and the catch leaves the flags
        // unchanged. The orientation reset below still runs.
        try {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            QuizBaseFragment quizBaseFragment = (QuizBaseFragment) f;
            quizBaseFragment.close();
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

    @Override
    public void finishQuiz() {
        if (quizController == null) {
            return;
        }

        // The controller is dropped after finishing, so later calls here return early.
        quizController.finish();
        quizController = null;
    }

    @Override
    public void showQuizTooLateDialog() {
        // Checked again inside the runnable because it may run after the activity has started
        // finishing.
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
                Button close = (Button) v.findViewById(R.id.btn_close);

                builder.setView(v);
                builder.setCancelable(false);

                try {
                    AlertDialog alertDialog = builder.show();
                    // Set only when the dialog actually showed, and cleared only by its close
                    // button because the dialog is not cancelable.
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

                // Portrait is locked even if showing the dialog failed. In that case nothing
                // releases it from here.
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
}
