package tv.ip.my.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.VideoFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;

public class MyVideoActivity extends MyBaseActivity
        implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface,
        QuizController.QuizListener, PollController.PollListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {
    private TabLayout mTabsLayout;
    private ViewGroup topView;
    private ViewGroup bottomView;
    private int numOfUnreadChat;
    private int numOfUnreadPrivateMessages;
    private int numOfNotVisualizedRequests;
    private View mFileTransferView;
    private TextView mFileTransferTxt;
    private TextView mFileTransferProgressTxt;
    private FileTransferController fileTransferController;

    private List<ChannelUser> mUserList;  // List of channel users
    private List<ChannelUser> mMediaUserList; // List of users playing media
    private List<ChannelUser> mMediaRequestList;    // List of users with media request
    private CloudStreamController mClsCtrl;

    private ImageButton btnToggleFullScreen;

    private ViewGroup overlay;
    private ViewGroup overlayFull;
    private ImageView imgChatBadge;
    private ImageView imgConferenceBadge;
    private TextView txtTribuneTimer;

    private boolean controllersIsVisible;
    private boolean controllersFullIsVisible;
    private boolean isFullScreen;

    private VideoFragment videoFragment;
    private ChannelChatInterface chatFragment;
    private ChannelConferenceInterface conferenceFragment;

    private int tribuneDuration;    // Tribune duration in seconds

    private Handler overlayHandler;
    private Handler overlayFullHandler;

    /*
     FTP Parameters
    */
    int mFtpMediaId;
    String mFtpChannel;
    String mFtpUsername;
    String mFtpHeader;
    boolean mFtpMcast;
    String mFtpMcastIp;
    int mFtpMcastPort;


    /**
     * Takes a duration in milliseconds and splits it into whole hours, minutes and seconds, e.g.
     * 3725000 ms gives d=3725, hour=1, min=2, sec=5.
     */
    private void updateTribuneTimerInfo(long duration) {
        long d = duration / 1000;
        long hour = d / 3600;
        long min = (d - (hour * 3600)) / 60;
        long sec = d - (hour * 3600) - (min * 60);

        String label;
        // The format follows the total tribune length in seconds, not the time passed in, so a
        // tribune of an hour or more keeps the hour field even when under an hour is left, e.g.
        // 125000 ms gives "0:02:05" instead of "2:05".
        if (tribuneDuration < 3600) {
            label = String.format(Locale.ENGLISH, "%d:%02d", min, sec);
        } else {
            label = String.format(Locale.ENGLISH, "%d:%02d:%02d", hour, min, sec);
        }
        txtTribuneTimer.setText(label);
    }

    private void addUser(ChannelUser user) {
        // Add the user only when it is not already in the list
        if (findUserByNick(user.getNickname(), mUserList) == null) {
            mUserList.add(user);
            sortUserList();

            // The conference view is refreshed only when a new user was actually added.
            if (conferenceFragment != null) {
                conferenceFragment.updateUserView(mMediaUserList, mMediaRequestList, mUserList);
            }
        }
    }

    /**
     * Reads the mFtp* fields, so they must be set before this is called; any running transfer is
     * finished and replaced.
     */
    private void startFtpSession() {
        if (fileTransferController != null) {
            fileTransferController.finish();
            fileTransferController = null;
        }

        fileTransferController = new FileTransferController(new FileTransferController.FileTransferListener() {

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
            public void onPacketRangeLost(int startPkt, int endPkt, int count) {
                // Forwards the lost range to the engine's communicator so those packets are
                // requested again.
                mAppController.getEngine().getComunicator().requestFileTransferPkts(startPkt, endPkt, count);
            }

            @Override
            public void onFinish(final boolean success, final File file) {
                // Cleared before the UI work so a later startFtpSession does not call finish on a
                // controller that has already ended.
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

                        // A failed show is caught so the CTCP reply below is still sent.
                        try {
                            if (!isFinishing()) {
                                mAlertDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (success) {
                            // Tells the sender the outcome with the media id after a \1 separator,
                            // the same way for success and failure.
                            mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPENDRCV\1%s", mFtpMediaId), mFtpUsername, false);
                        } else {
                            mAppController.sendCTCPMessage(String.format(Locale.ENGLISH, "FTPCANCELRCV\1%s", mFtpMediaId), mFtpUsername, false);
                        }
                    }
                });
            }
        });

        fileTransferController.start(mFtpMediaId, mFtpChannel, mFtpUsername, mFtpHeader, mFtpMcast, mFtpMcastIp, mFtpMcastPort);

        mFileTransferView.setVisibility(View.VISIBLE);
        mFileTransferTxt.setText("Iniciando recebimento de arquivo");
        mFileTransferProgressTxt.setText("0%");
    }

    private Runnable overlayRunnable;

    private Runnable overlayFullRunnable;

    public void hideTopView() {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.GONE);
    }

    public void showTopView() {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideTopView");

        topView.setVisibility(View.VISIBLE);
    }

    public void hideBottomView(boolean forceFullScreen) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "hideBottomView");
        float w = 0;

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
            // In portrait the bottom view collapses to zero height and the full overlay stays
            // shown with no auto-hide; in landscape it collapses to zero width and both overlays
            // hide after 1500 ms.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

                // Show overlay full without hiding it by default
                showOverlayFull(-1);

            } else {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, w));

                showOverlay(1500);
                showOverlayFull(1500);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        hideSystemUI();
    }

    public void showBottomView(boolean forceShow) {
        if (AppController.DEBUG) Log.d("RESIZELOG", "showBottomView");
        float w = 1;

        if (!isFullScreen) {
            return;
        }

        isFullScreen = false;
        btnToggleFullScreen.setImageResource(R.drawable.ic_fullscreen_white_18dp);
        // A delay of -1 keeps the full overlay visible with no timed hide.
        showOverlayFull(-1);

        try {
            // Layout weights used when the bottom view is shown: 4 in portrait, and in landscape
            // 2.2 on TV or 5 elsewhere.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
            } else {
                if (AppSettings.IsTv()) {
                    w = (float) 2.2;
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
            // The selected media value is cast to int to look up the media users for it.
            updateMediaUsersView((int) videoFragment.getSelectedMedia());
        }
        showSystemUI();
    }

    /**
     * v must be an ImageButton or the cast throws ClassCastException.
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
     * Matches nicknames without regard to case and removes only the first match; returning right
     * away avoids walking the list after its indexes shift.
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
     * A request is added once per case-insensitive nickname and takes the channel user's name only
     * when it is not empty.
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
            ChannelUser ucN = findUserByNick(nick, mUserList);
            if (ucN != null) {
                if (ucN.getName() != null) {
                    if (!ucN.getName().isEmpty()) {
                        u.setName(ucN.getName());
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
     * Names are filled in first so the name comparison below only meets a null name when the
     * nickname itself is null.
     */
    private void sortUserList() {
        fixNames();
        // Order is owners, then operators, then users with unread private messages, then users
        // with any private messages, then case-insensitive name.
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
     * Users with media voice come first, then those with transmit enabled, then case-insensitive
     * nickname.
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

    private void sortMediaRequestList() {
        Collections.sort(mMediaRequestList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                return lhs.getNickname().toLowerCase().compareTo(rhs.getNickname().toLowerCase());
            }
        });
    }


    /**
     * Matches either the media id or the app-sharing id and returns the first such user in list
     * order, or null.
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
     * Case-insensitive match returning the first hit or null; nickname must not be null.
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
     * Replaces the media user list with a copy of the given list and copies each user's non-empty
     * name from the channel user list.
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

            // Bot state is tracked only in the user's own channel or when the user is an operator;
            // everyone else only gets names copied.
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
     * Fades out over 500 ms and only then marks the controls hidden and sets the overlay GONE.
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
        // The pending auto-hide is removed right away, not at the end of the fade.
        overlayHandler.removeCallbacks(overlayRunnable);
    }

    private void showOverlay(final long delay_final) {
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
                        // The delay is not checked here as it is in showOverlayFull, so a delay of
                        // zero or less posts overlayRunnable at once.
                        overlayHandler.removeCallbacks(overlayRunnable);
                        overlayHandler.postDelayed(overlayRunnable, delay_final);
                    }
                });
    }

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
                        // On TV the full overlay is left VISIBLE at alpha 0 instead of GONE.
                        if (!mAppController.getAppSettings().isTv()) {
                            overlayFull.setVisibility(View.GONE);
                        }
                        controllersFullIsVisible = false;
                    }
                });
        overlayFullHandler.removeCallbacks(overlayFullRunnable);
    }

    private void showOverlayFull(final long delay_final) {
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
                        // A delay of zero or less leaves the full overlay up; removing the
                        // callback first keeps at most one timed hide pending.
                        if (delay_final > 0) {
                            overlayFullHandler.postDelayed(overlayFullRunnable, delay_final);
                        }
                    }
                });
    }

    /**
     * Tab 0 is chat and tab 1 is conference; a badge shows only while its tab is not selected.
     */
    private void refreshBadges() {
        if ((mTabsLayout.getSelectedTabPosition() != 0) && (numOfUnreadChat > 0)) {
            imgChatBadge.setVisibility(View.VISIBLE);
        } else {
            imgChatBadge.setVisibility(View.INVISIBLE);
            numOfUnreadChat = 0;
        }

        if ((mTabsLayout.getSelectedTabPosition() != 1) && ((numOfNotVisualizedRequests > 0) || (numOfUnreadPrivateMessages > 0))) {
            imgConferenceBadge.setVisibility(View.VISIBLE);
        } else {
            imgConferenceBadge.setVisibility(View.INVISIBLE);
            // Only the request count is reset; the unread private message count is kept and can
            // show the badge again.
            numOfNotVisualizedRequests = 0;
        }
    }


}
