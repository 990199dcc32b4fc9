package tv.ip.my.activities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * Channel video screen with chat, collaboration, follow, share and cloud-stream record and
 * playback controls.
 */
public class MyVideoActivity extends MyBaseActivity
        implements    SensorEventListener,
        IClsEvents,
        CloudStreamController.ClsPlayerEvents,
        VideoActivityInterface,
        QuizController.QuizListener,
        PollController.PollListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener
{
    private ImageButton btnMicUnmute;
    private ImageButton btnMicMute;
    private ImageButton btnSwitchCamera;

    // Overlay full screen
    private ViewGroup overlayFull;

    private Runnable recordRunnable;
    protected Handler recordHandler;
    protected long clsCounterTime;

    private boolean mTxEnabled;

    private boolean requestCollaborationClicked;

    private boolean fullScreenChat;
    private ViewGroup bottomView;

    private boolean isFullScreen;

    private ViewGroup topView;

    private ResponseListener mResponseListener;

    private ImageButton actionBannerCloseBtn;
    private View actionBannerView;
    private boolean actionBannerActive;
    private ImageButton btnClsCounterCancel;
    private ImageButton btnClsPause;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPlaylist;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsStop;
    private ImageButton btnConversation;
    private ImageButton btnConversationFullChat;
    private ImageButton btnEditTopic;
    private ImageButton btnExpandChat;
    private ImageButton btnFollow;
    private ImageButton btnRetractChat;
    private ImageButton btnShare;
    private ImageButton btnShareFullChat;
    private ImageButton btnToggleFullScreen;
    private ImageButton btnToggleMic;
    private ChannelChatInterface chatFragment;
    private ViewGroup clsCounterView;
    private CloudStreamController mClsCtrl;
    private TabLayout mTabsLayout;
    private LinearLayout rootView;
    private View toolbarChatFull;
    private TextView txtClsCounterTitle;

    //Collaboration page
    private ImageButton btnRequestCollaboration;
    private boolean controllersFullIsVisible;
    //*************SetUpButtons*******************
    private void setupButtons() {
        btnEditTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTopic();
            }
        });

        btnExpandChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change to chat tab to make it visible when it's collapsed
                if(mTabsLayout.getSelectedTabPosition() != 0) {
                    TabLayout.Tab tab = mTabsLayout.getTabAt(0);
                    if(tab != null)
                        tab.select();
                }

                // Video receive is turned off for as long as the chat is expanded. The retract
                // handler turns it back on, so the two handlers must stay paired.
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
        btnRetractChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video receive is restored here, paired with the expand handler turning it off.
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

                // Retracting rebuilds the split for the current orientation. In landscape, top
                // weight 4 and bottom weight 5 give the video 4/9, about 44% of the width. On TV
                // the bottom weight is 2.2, giving the video 4/6.2, about 65%.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rootView.setOrientation(LinearLayout.HORIZONTAL);

                    topView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, 4));

                    float layoutWeight = AppSettings.IsTv() ? 2.2f : 5;
                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight));

                    // Fix the cls counter view positioning on landscape orientation

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();

                    // This converts 24 dp to pixels. At density 2.0 the top margin is 48 px, and
                    // the int cast truncates any fraction.
                    int marginTop = (int)(24 * getResources().getDisplayMetrics().density);
                    params.setMargins(0, marginTop, 0, 0);
                    txtClsCounterTitle.setLayoutParams(params);
                }
                else {
                    rootView.setOrientation(LinearLayout.VERTICAL);

                    // In portrait, weights of 2.2 over 4 give the video 2.2/6.2, about 35% of the
                    // height.
                    topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 2.2f));

                    bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            0, 4));

                    // Fix the cls counter view positioning on portrait orientation

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();

                    int marginTop = (int)(48 * getResources().getDisplayMetrics().density);
                    params.setMargins(0, marginTop, 0, 0);
                    txtClsCounterTitle.setLayoutParams(params);

                    // Only the portrait branch forces the bottom view back on.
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
                // This relies on isFullScreen reflecting the current state. This handler does not
                // change the flag itself.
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

                // Both conversation handlers leave the two buttons with the same tints, whichever
                // one was tapped.
                btnConversationFullChat.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.tool_bar_button_color));
                btnConversation.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.white));
            }
        });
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

        // The collaboration button starts hidden even though its hand state is set above.
        btnRequestCollaboration.setVisibility(View.GONE);
        btnRequestCollaboration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while transmitting always stops transmission, whatever the user's role.
                // The third argument keeps the user's current voice status, so stopping does not
                // change it. The clicked flag is cleared here and is set only on the paths that
                // enable transmission.
                if(mTxEnabled) {
                    requestCollaborationClicked = false;
                    mAppController.setMediaTx(
                            mAppController.getAppSettings().getUserInfo().getNick(),
                            false /*txEnabled*/,
                            mAppController.isMediaVoiceUser(
                                    mAppController.getAppSettings().getUserInfo().getNick()));
                }
                else {
                    // There are three paths. A viewer who is neither owner nor operator and has
                    // self voice gets the start dialog. A viewer without self voice gets the
                    // hand-up request. The owner or an operator enables transmission directly.
                    if(!mAppController.isMyChannelOrCall() && !mAppController.isIAmOperator()) {
                        // Ask for an operator's permission
                        if(mAppController.getChannelData().isSelfVoiceEnabled()) {
                            // This preference key must match the one given to getCheckBoxView
                            // below. Otherwise ticking the box has no effect. The file name must
                            // also match the one used by the other dialog checks.
                            boolean dontShowStartMediaTxDialogAgain = getSharedPreferences("MyIPTVPrefsFile", 0)
                                    .getBoolean("hide_start_mediatx_dialog", false);

                            if(dontShowStartMediaTxDialogAgain)
                                requestMediaTx();
                            else {
                                // Any open dialog is dismissed before mAlertDialog is reassigned.
                                // This way only one dialog is tracked and the previous one is not
                                // left orphaned on screen.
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

                                // Showing a dialog on a finishing activity can throw a
                                // BadTokenException, so the show is skipped once finish has begun.
                                if(!isFinishing()) {
                                    mAlertDialog.show();
                                }
                            }
                        }
                        else {
                            // Send hand up, check if the user chose not to see the hand up question again
                            boolean dontShowCollaborationDialogAgain = getSharedPreferences("MyIPTVPrefsFile", 0)
                                    .getBoolean("hide_request_mediatx_dialog", false);

                            // If the hand is already up, the request goes out again without
                            // asking. This keeps a second tap from showing the dialog again.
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
                        boolean dontShowStartMediaTxDialogAgain = getSharedPreferences("MyIPTVPrefsFile", 0)
                                .getBoolean("hide_start_mediatx_dialog", false);

                        // The channel owner or caller never sees the start dialog. An operator
                        // sees it unless they ticked "don't show again". The third argument is
                        // true only when no one in the channel has voice yet.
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
                // Every non-null delegate must implement ChannelActivityInterface. Any other type
                // throws a ClassCastException here.
                if(delegateList != null && !delegateList.isEmpty())
                    for(Object obj : delegateList) {
                        if(obj !=  null)
                            ((ChannelActivityInterface)obj).flipCamera();
                    }
            }
        });

        // Mute
        btnMicMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mute and unmute share one handler. Which state results depends on
                // onButtonMuteClicked, not on which button was tapped.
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

        btnClsRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            // If clicked Start, show counter box until it clicks Cancel
            public void onClick(View view) {

                // The record button also serves as resume when the bot recording is paused.
                // Otherwise it opens the 3-step countdown before recording starts.
                if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {

                    clsResumeRecord();
                }

                else {

                    clsCounterView.setVisibility(View.VISIBLE);
                    // The countdown is reset to 3 before posting, so each start begins from the
                    // top.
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

        btnClsCounterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clsCounterView.setVisibility(View.GONE);
                // Removing the pending callbacks stops the countdown. The reset to 3 readies it
                // for the next start.
                recordHandler.removeCallbacks(recordRunnable);
                clsCounterTime = 3;
            }
        });

        // Hide these buttons if there is no video tx going on
        if(!mAppController.isTxRunning() || !hasVideoTx())
            btnSwitchCamera.setVisibility(View.GONE);

        // Hide these buttons if there is no MediaTx active
        if(!mAppController.isTxRunning()) {
            // Mute controls only make sense while a transmission is running.
            btnMicMute.setVisibility(View.GONE);
            btnMicUnmute.setVisibility(View.GONE);
        }

        // The follow button gets a listener only on someone else's channel with a known owner.
        // Otherwise tapping it does nothing.
        if(!mAppController.isMyChannelOrCall() &&
                mAppController.getChannelOwnerNick() != null) {
            MyUser user = MyDatabaseHelper.getInstance().getUser(mAppController.getChannelOwnerNick());
            // The accent tint is applied only when already following. The default tint is left as
            // is otherwise.
            if(user != null && user.isFollowing())
                btnFollow.setColorFilter(AppController.getColor(MyVideoActivity.this, R.color.accentColor));

            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user is re-read from the database on each tap, so the choice follows the
                    // latest stored follow state rather than the state at setup. A missing user
                    // counts as not following.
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

        // The action banner always starts hidden and inactive, whatever its layout state.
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

        if(mAppController.getAppSettings().isTv()) {
            overlayFull.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent motionEvent) {
                    // On TV, only hover-move events reveal the overlay, and only when it is not
                    // already visible. This avoids restarting it on every move.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                        if (!controllersFullIsVisible) {
                            showOverlayFull(3000);

                        }
                    }

                    // Returning false leaves the hover event unconsumed, so other handlers still
                    // receive it.
                    return false;
                }
            });
        }
    }



    /**
     * Contract for the objects in delegateList. The switch-camera handler casts each non-null
     * entry to this type.
     */
    public interface ChannelActivityInterface {
        void onTextureViewTouch(Long id, MotionEvent event);

        void onVideoData(VideoBucket videoBucket);

        void flipCamera();
        boolean changeFlashState(boolean flashState);
        void changeCameraProfile(MyHeartTransmissor.Profile profile);

        void hideChannelAvatar();
        void showChannelAvatar();

        void hideRemoteView();
        void showRemoteView();

        void pauseVideoTx();
        void resumeVideoTx();

        void onTxStateChange(boolean ready, boolean cameraVideoAsked);

        void onMediaStateChange(List<ChannelUser> channelUserList);

        void stopTx();
        void startTx();

        void setDelegate(VideoFragment.MediaViewInterface o, Long id);

        void removeDelegate(Long id);

        void recreateView(Long id, String render);

    }



}
