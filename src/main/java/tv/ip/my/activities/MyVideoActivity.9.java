package tv.ip.my.activities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import java.text.DateFormat;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.Logger;

public class MyVideoActivity extends MyBaseActivity implements  SensorEventListener, IClsEvents,
                                                               CloudStreamController.ClsPlayerEvents,
                                                               VideoActivityInterface, QuizController.QuizListener,
                                                               PollController.PollListener,
                                                               PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private boolean notificationStarted;
    private SimpleDraweeView imgAvatarFullChat;
    private TextView txtSubtitleFullChat;
    private TextView txtUserName;
    private boolean isPrivate;
    private boolean mChannelAlreadySetup;
    private String mCurrentChannel;
    private boolean mTxEnabled;

    private void setupMyChannel( String channelType, final int currentDeviceAudioMode,
                                 final int currentDeviceRingtoneMode) {
        Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel()");
        // The flag is set only inside the my-channel-or-call branch, so for any other channel
        // everything in this block runs again on every call.
        if (!mChannelAlreadySetup) {
            if (mAppController.isMyChannelOrCall()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannelOrCall (1)");
                mAppController.setChannelVisibility(isPrivate);
                if (mChannelTopicToChange != null) {
                    mAppController.setChannelTopic(mChannelTopicToChange);
                }
                mAppController.sendPendingInvites();
                // The invite button is shown only for a call on tab index 1, owned by this user or
                // with operator rights, and not multicast.
                if (mAppController.isCall() && mTabsLayout.getSelectedTabPosition() == 1 && (mAppController.isMyCall() || mAppController.isIAmOperator()) && !mAppController.isMulticast()) {
                    showInviteButton();
                }
                if (outgoingCallFragment != null) {
                    outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.RINGING);
                }
                setupClsControls();
                mChannelAlreadySetup = true;
            }
            if (mAppController.isMyCall()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyCall (2)");
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, true);
            } else if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - isMyChannel || isIAmOperator (3)");
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);
                // Transmission starts here only for the user's own channel, and only when the
                // ringtone mode is 0 or mTxEnabled is set; operators just get the controls.
                if (mAppController.isMyChannel() && (currentDeviceRingtoneMode == 0 || mTxEnabled)) {
                    mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(), true, true);
                }
            } else {
                Logger.log("CALLBUG", "MyVideoActivity::setupMyChannel() - else (4)");
            }
            mAppController.requestMediaState();
            mAppController.setLastInviteClicked(null);
        }
        if (optionsFragment != null) {
            optionsFragment.updateSwitches();
        }
        mCurrentChannel = mAppController.getChannel();
        // Skipped once notificationStarted is set; this method does not set it.
        if (!notificationStarted) {
            showNotification();
        }
        try {
            // Like and follow views are shown for channels ending in the user channel suffix; they
            // are not hidden otherwise.
            if (mAppController.getChannel().endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                mLikeView.setVisibility(View.VISIBLE);
                mFollowView.setVisibility(View.VISIBLE);
            }
            String channel = mAppController.getChannel();
            if (channel.endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                // Strip the suffix to get the nick, e.g. with a suffix of "-u", "foo-u" becomes
                // "foo". Other channels keep their full name as the title.
                channel = channel.substring(0, channel.length() - mAppController.getAppSettings().getUserChannelSuffix().length());
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(channel)));
            } else {
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
            }
            txtUserName.setText(channel);
            txtSubtitleFullChat.setText(channel);
            Uri avatarUri;
            if (mAppController.isCall() && mAppController.isAudioOnly()) {
                avatarUri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big)
                                               .build().getSourceUri();
                changeBitmap(avatarUri);
            } else if (mAppController.isPersonal()) {
                String channelOwnerNick = mAppController.getChannelOwnerNick();
                // Without a known owner nick the previous avatar is left in place.
                if (channelOwnerNick != null) {
                    avatarUri = Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(channelOwnerNick));
                    changeBitmap(avatarUri);
                }
            } else {
                avatarUri = Uri.parse(AppController.getInstance().getAppSettings()
                                                   .getChannelAvatarThumbUri(mAppController.getChannel()));
                changeBitmap(avatarUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CloudStreamController mClsCtrl;
    private Playlist mPlaylist;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnClsRecord;
    private ImageButton btnClsPlaylist;
    protected long clsRecordTimerSeconds;
    protected Handler recordTimerHandler;
    private Runnable recordTimerRunnable;
    private boolean forceLocked;

    private void loadClsMediaPlaylist() {
        mClsCtrl.getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                mPlaylist = playlist;
                setupClsControls();
                // Passing true also clears a callback lock, so a freshly loaded playlist always
                // leaves the controls enabled.
                unlockClsControls(true);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
            }
        });
    }

    private void clsPlay() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPlay");
        // Buttons stay disabled until the request answers; both outcomes unlock, unless a callback
        // lock is held.
        lockClsControls();
        // A paused playback is resumed; any other state starts play through play(false, ...).
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            mClsCtrl.resume(new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void voidValue) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                         .show();
                    unlockClsControls();
                }
            });
        } else {
            mClsCtrl.play(false, new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void voidValue) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                         .show();
                    unlockClsControls();
                }
            });
        }
    }

    private void clsPause() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPause");
        lockClsControls();
        mClsCtrl.pause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }
    private void clsStop() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsStop");
        lockClsControls();
        mClsCtrl.stop(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }
    private void clsRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsRecord");

        lockClsControls();
        final CloudStreamController.ClsState lastState = mClsCtrl.getCurrentClsState();
        // The state is set to recording before the request so setupClsControls shows the recording
        // buttons; lastState is put back on error.
        mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
        mClsCtrl.recordStart(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                // Pending callbacks are removed first so the timer runnable is never queued twice,
                // then the count restarts at 0.
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                mClsCtrl.setCurrentClsState(lastState);
                unlockClsControls();
            }
        });
    }

    private void clsPauseRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsPauseRecord");
        lockClsControls();
        mClsCtrl.recordPause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                // Stops the duration count while the recording is paused.
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    private void clsResumeRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsResumeRecord");
        lockClsControls();
        mClsCtrl.recordResume(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void voidValue) {
                unlockClsControls();
                // clsRecordTimerSeconds is not reset here, so the duration goes on from where the
                // pause left it.
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    private void clsCancelRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
        lockClsControls();
        // true discards the recording, so no file info is written and the duration is just zeroed.
        mClsCtrl.recordStop(true, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    private void clsStopRecord() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG", "clsStopRecord");
        lockClsControls();
        mClsCtrl.recordStop(false, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {

                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                setRecordFileInfo(recordFileId);
                // Reset only after setRecordFileInfo, which reads clsRecordTimerSeconds as the
                // recording length; zeroing it first would report 0 seconds.
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                     .show();
                unlockClsControls();
            }
        });
    }

    private void setRecordFileInfo(final String fileId) {
        // The date uses the default locale's short form; the time follows the device's 12/24-hour
        // setting.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String timePattern = "hh:mm:ss a";
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            timePattern = "HH:mm:ss";
            // android.text.format.DateFormat before API 18 does not take 'H', so 'k' is used there
            // for the 24-hour hour.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                timePattern = "kk:mm:ss";
            }
        }
        // Tags look like "<short date> 14:05:09 <topic>"; a null mChannelTopic is written as
        // "null" by String.format.
        String tags = String.format("%s %s %s", dateFormat.format(System.currentTimeMillis()),
                                    android.text.format.DateFormat.format(timePattern, System.currentTimeMillis()),
                                    mChannelTopic);
        mClsCtrl.updateLibraryFile(
                fileId,
                tags,
                clsRecordTimerSeconds,
                new SimpleResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void voidValue) {
                        addRecordFileToPlaylist(fileId);
                    }

                    @Override
                    public void onError(CloudStreamError error) {
                        Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                             .show();
                        // No playlist prompt follows a failed update.
                        dismissDialogs();
                    }
                });
    }

    private void addRecordFileToPlaylist(final String fileId) {
        // Any open dialog is closed before mAlertDialog is replaced by the new one.
        dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this).setTitle("Gravação finalizada")
                                                    .setMessage("Deseja adicionar a gravação à sua playlist?")
                                                    .setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            mClsCtrl.addPlaylistFile(
                                                                    fileId,
                                                                    new SimpleResponseListener<ClsMedia>() {
                                                                        @Override
                                                                        public void onSuccess(ClsMedia media) {
                                                                            // Reloading the playlist refreshes and unlocks the
                                                                            // controls.
                                                                            loadClsMediaPlaylist();
                                                                        }

                                                                        @Override
                                                                        public void onError(CloudStreamError error) {
                                                                            Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT)
                                                                                 .show();
                                                                        }
                                                                    });
                                                        }
                                                    })
                                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .create();
        // A dialog cannot be shown on a finishing activity, so it is only shown while the activity
        // is not finishing.
        if (!isFinishing()) {
            mAlertDialog.show();
        }
    }

    @Override
    public void setupClsControls() {
        if (AppController.DEBUG) Log.d("CLOUDSTREAMLOG",
                                       "setupClsControls: cls state: " + mClsCtrl.getCurrentClsState());

        // Every control is hidden first, then the switch shows only those valid for the current
        // state; an unlisted state leaves just the playlist button visible.
        btnClsPlay.setVisibility(View.GONE);
        btnClsPause.setVisibility(View.GONE);
        btnClsStop.setVisibility(View.GONE);

        btnClsRecord.setVisibility(View.GONE);
        btnClsRecordPause.setVisibility(View.GONE);
        btnClsRecordStop.setVisibility(View.GONE);
        txtClsRecDuration.setVisibility(View.GONE);

        btnClsPlaylist.setVisibility(View.VISIBLE);
        switch (mClsCtrl.getCurrentClsState()) {
            case CLS_STATE_BOT_STOPPED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
                }
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsRecord.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
                }
                btnClsPause.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING_PAUSED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
                }
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
                }
                btnClsRecordPause.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING_PAUSED:
                if (AppController.DEBUG) {
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
                }
                btnClsRecord.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // A loaded but empty playlist hides Play; a null playlist leaves it as the state chose.
        if (mPlaylist != null && mPlaylist.getSize() == 0) {
            btnClsPlay.setVisibility(View.GONE);
        }

        // Recording needs a media voice user who is not a bot.
        if (!mAppController.hasMediaVoiceUser()) {
            btnClsRecord.setVisibility(View.GONE);
        } else {
            String botName = mAppController.getMediaVoiceUser()
                                            .getNickname();
            if (botName != null && mAppController.isBot(botName)) {
                btnClsRecord.setVisibility(View.GONE);
            }
        }

        // unlockClsControls() here still respects a callback lock.
        if (connectionLost) {
            lockClsControls();
        } else {
            unlockClsControls();
        }
        showNotification();
    }

    @Override
    public void lockClsControls() {
        lockClsControls(false);
    }

    /**
     * With byCallback true the lock becomes sticky until unlockClsControls(true). The playlist
     * button is not touched here, so it keeps whatever state it had.
     */
    public void lockClsControls(boolean byCallback) {
        if (AppController.DEBUG) Log.d("CLSLOG", "lockClsControls");
        if (byCallback) {
            forceLocked = true;
        }
        btnClsPlay.setEnabled(false);
        btnClsPause.setEnabled(false);
        btnClsStop.setEnabled(false);
        btnClsRecord.setEnabled(false);
        btnClsRecordPause.setEnabled(false);
        btnClsRecordStop.setEnabled(false);

        btnClsPlay.setAlpha(0.5f);
        btnClsPause.setAlpha(0.5f);
        btnClsStop.setAlpha(0.5f);
        btnClsRecord.setAlpha(0.5f);
        btnClsRecordPause.setAlpha(0.5f);
        btnClsRecordStop.setAlpha(0.5f);
    }
    @Override
    public void unlockClsControls() {
        unlockClsControls(false);
    }
    public void unlockClsControls(boolean byCallback) {
        if (AppController.DEBUG) Log.d("CLSLOG", "unlockClsControls");
        // A lock set by a callback (forceLocked) holds against ordinary unlocks from finished
        // requests; only unlockClsControls(true) lifts it.
        if (forceLocked && !byCallback) {
            return;
        }
        if (byCallback) {
            forceLocked = false;
        }
        btnClsPlay.setEnabled(true);
        btnClsPause.setEnabled(true);
        btnClsStop.setEnabled(true);
        btnClsRecord.setEnabled(true);
        btnClsRecordPause.setEnabled(true);
        btnClsRecordStop.setEnabled(true);
        btnClsPlaylist.setEnabled(true);

        btnClsPlay.setAlpha(1.0f);
        btnClsPause.setAlpha(1.0f);
        btnClsStop.setAlpha(1.0f);
        btnClsRecord.setAlpha(1.0f);
        btnClsRecordPause.setAlpha(1.0f);
        btnClsRecordStop.setAlpha(1.0f);
        btnClsPlaylist.setAlpha(1.0f);
    }

    private TabLayout mTabsLayout;
    private String mChannelTopic;
    private String mChannelTopicToChange;
    private ViewGroup clsControlsView;
    private ImageButton btnEditTopic;
    private View mLikeView;
    private View mFollowView;
    private TextView txtClsRecDuration;
    private ChannelOptionsInterface optionsFragment;
    private OutgoingCallFragment outgoingCallFragment;
    private boolean connectionLost;
}
