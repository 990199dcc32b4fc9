/*
 * Plays one chat message's voice clip through a MediaPlayer and keeps a row's seek bar, play/pause
 * button and time label in step with it. The constructor greys out the button and checks that the
 * clip exists. Remote clips are checked by opening a connection on a background thread and local
 * ones by a file check. Only then does createPlayer prepare the clip, seek to the saved percent
 * and start it. A runnable posted on a Handler polls every 100 ms and writes the progress percent
 * to the bar, the label and the message. Playback state lives on the ChatMessage: createPlayer and
 * resume set it to 1, pause sets 2, clear sets 0. onScroll detaches or reattaches the views as
 * list rows are recycled, so the clip keeps playing while its row is off screen.
 */
package tv.ip.my.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;

public class AudioPlayer {
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * player; the poller and its view updates run there.
     */
    private Handler playerHandler = new Handler();
    /**
     * Progress poller. It reschedules itself only while the player is playing and the message
     * state is 1. Otherwise it stops, and unless the state is 2 (paused) it rewinds the row and
     * asks the interface to stop. Any exception, for example from a released player, ends the loop
     * silently.
     */
    private Runnable playerRunnable =  new Runnable()
    {
        public void run()
        {
            try
            {
                Log.d ("LOGAUDIOPLAYER", "playerRunnable: run");
                int nPos, nDuration;
                nPos = mediaPlayer.getCurrentPosition();
                nDuration = mediaPlayer.getDuration();
                // Percent played, e.g. 15000 ms of a 60000 ms clip gives 25. The max with 1 keeps
                // a zero or negative duration from dividing by zero.
                position = nPos*100 / Math.max (nDuration, 1);

                if (mediaPlayer.isPlaying() && chatMessage.getMediaPlayerState() == 1) {
                    playerHandler.postDelayed (playerRunnable, 100);

                    if (seekBar != null)
                        seekBar.setProgress (position);
                    if (txtDuration != null) {
                        // Elapsed milliseconds as mm:ss, e.g. 75000 ms is 1 minute and 75 - 60 =
                        // 15 seconds, shown as "01:15".
                        txtDuration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(nPos), TimeUnit.MILLISECONDS.toSeconds(nPos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(nPos))));
                    }
                    if (chatMessage != null)
                        chatMessage.setProgress (position);
                } else {
                    // State 2 is set by pause(), which keeps the bar where it is; in any other
                    // state, such as playback reaching the end, the row is rewound to 0.
                    if (chatMessage.getMediaPlayerState() != 2) {
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        if (chatMessage != null)
                            chatMessage.setProgress(0);
                        audioPlayerInterface.stopMediaPlayer();
                    }
                }
            } catch(Exception ignore) {
            }
        }
    };
    /**
     * Built in createPlayer; stop() releases it but keeps the reference, so later calls on it go
     * through the try blocks that wrap them.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last progress computed by the poller or setCurrentPositionMs, as a percent of the duration.
     */
    private int position = 0;
    /**
     * Applied with setAudioStreamType before the data source is set.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private ImageButton btnPlay;
    private Context context;
    private TextView txtDuration;
    /**
     * Progress values written to this bar are percents; the field is null while the player's row
     * is scrolled away or after clear().
     */
    private AppCompatSeekBar seekBar;
    public ChatMessage chatMessage;
    private AudioPlayerInterface audioPlayerInterface;
    /**
     * Set only when a drag starts during playback, so releasing the bar resumes; a drag on a
     * paused clip leaves it paused.
     */
    private boolean resumeAfterSeek = false;
    /**
     * Kept so onScroll can put the same listener back on a bar after the player was detached from
     * it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    private void createPlayer() {
        // The views are null when onScroll dropped them while the remote check ran.
        if (btnPlay != null) {
            btnPlay.setEnabled(true);
            btnPlay.setAlpha(1.0f);
        }
        Uri myUri = (chatMessage.isMyMessage() || chatMessage.wasDownloaded()) ? Uri.parse("file://" + chatMessage.getMediaUri()) : Uri.parse (chatMessage.getMediaUri());
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType (streamType);
            mediaPlayer.setDataSource (context, myUri);
            mediaPlayer.prepare();
            // Resume point in percent, taken from the bar if one is attached, else from the
            // message; e.g. 40 on a 50000 ms clip seeks to 20000 ms.
            int nPos = seekBar != null ? seekBar.getProgress() : chatMessage.getProgress();
            int nDuration = mediaPlayer.getDuration();
            mediaPlayer.seekTo(nPos * nDuration / 100);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            clear();
            return;
        }
        // The runnable is queued here rather than run inline; it keeps rescheduling only while the
        // state is 1, which is set on the next line.
        playerHandler.post(playerRunnable);
        chatMessage.setMediaPlayerState (1);
        if (btnPlay != null) {
            btnPlay.setEnabled(true);
            btnPlay.setAlpha(1.0f);
            btnPlay.setImageDrawable (ContextCompat.getDrawable (context, R.drawable.ic_pause_36dp));
        }
    }

    /**
     * seekBar and btnPlay are used without null checks here, so both must be given. For remote
     * clips the player is built later in onPostExecute, so isPlaying() stays false until then.
     */
    public AudioPlayer(Context context, AudioPlayerInterface audioPlayerInterface, int streamType, ChatMessage chatMessage, final AppCompatSeekBar seekBar, ImageButton btnPlay, TextView txtDuration) {
        Log.d ("LOGAUDIOPLAYER2", "AudioPlayer");
        this.chatMessage = chatMessage;
        this.seekBar = seekBar;
        this.btnPlay = btnPlay;
        this.txtDuration = txtDuration;
        this.context = context;
        this.audioPlayerInterface = audioPlayerInterface;
        this.streamType = streamType;
        seekBar.setOnSeekBarChangeListener (seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d ("SEEKBARLOG", "onStartTrackingTouch");
                // After onScroll detaches a bar, the listener stays set on it, so this comparison
                // ignores drags on a bar that now shows another message.
                if (seekBar == AudioPlayer.this.seekBar && isPlaying()) {
                    resumeAfterSeek = true;
                    pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d ("SEEKBARLOG", "onStopTrackingTouch");
                if (seekBar == AudioPlayer.this.seekBar && resumeAfterSeek) {
                    resumeAfterSeek = false;
                    resume();
                }
            }

            @Override
            public void onProgressChanged (SeekBar seekBar, int nPos, boolean fromUser) {
                // Only user drags seek. The runnable's own setProgress calls arrive with fromUser false.
                // The percent maps to ms, e.g. 30 of 60000 gives 18000.
                if (fromUser && seekBar == AudioPlayer.this.seekBar && mediaPlayer != null) {
                    try {
                        int nDuration = mediaPlayer.getDuration();
                        mediaPlayer.seekTo(nDuration * nPos / 100);
                        // The percent is also saved on the message so it survives the row being
                        // recycled.
                        if (AudioPlayer.this.chatMessage != null)
                            AudioPlayer.this.chatMessage.setProgress(nPos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignore) {}
            mediaPlayer = null;
        }

        // The button stays greyed, showing pause, until createPlayer enables it or the
        // missing-clip path re-enables it.
        btnPlay.setEnabled(false);
        btnPlay.setAlpha(0.5f);
        btnPlay.setImageDrawable (ContextCompat.getDrawable (context, R.drawable.ic_pause_36dp));
        // Own and downloaded messages hold local paths; all others are remote and are checked off
        // the main thread.
        if (!chatMessage.isMyMessage() && !chatMessage.wasDownloaded()) {
            new AsyncTask<String, String, String> () {
                @Override
                protected String doInBackground(String... f_url) {
                    // Make sure the remote audio exists before streaming it
                    URLConnection urlConnection = null;
                    try {
                        // The check goes to the URL returned by replaceStorageServerUrl, while
                        // createPlayer passes getMediaUri unchanged to the player.
                        URL uri = new URL(AppController.getInstance().replaceStorageServerUrl (AudioPlayer.this.chatMessage.getMediaUri()));
                        urlConnection = uri.openConnection();
                        urlConnection.connect();
                        // A zero or unknown (-1) content length counts as missing, the same as a
                        // connection error.
                        if (urlConnection.getContentLength() > 0)
                            return AudioPlayer.this.chatMessage.getMediaUri();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Only the headers are read, so the connection is closed here.
                        if (urlConnection instanceof HttpURLConnection)
                            ((HttpURLConnection) urlConnection).disconnect();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String uri) {
                    // A non-null result means the content length check passed; this callback runs
                    // on the main thread, where the player and dialog are built.
                    if (uri != null)
                        createPlayer();
                    else {
                        if (AudioPlayer.this.btnPlay != null) {
                            AudioPlayer.this.btnPlay.setEnabled(true);
                            AudioPlayer.this.btnPlay.setAlpha(1.0f);
                        }
                        AlertDialog alertDialog = new AlertDialog.Builder(AudioPlayer.this.context)
                                .setTitle(R.string.audio_missing_dialog_title)
                                .setMessage(R.string.audio_missing_dialog_text)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        // However the dialog closes, by the button or otherwise, dismissal calls
                        // stopMediaPlayer.
                        alertDialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AudioPlayer.this.audioPlayerInterface.stopMediaPlayer();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }.execute();
        } else {
            if (new File(chatMessage.getMediaUri()).exists())
                createPlayer();
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(AudioPlayer.this.context)
                        .setTitle(R.string.audio_missing_dialog_title)
                        .setMessage(R.string.audio_missing_dialog_text)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.setOnDismissListener (new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AudioPlayer.this.audioPlayerInterface.stopMediaPlayer();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Callbacks are removed before the release, so no later tick reads a released player. Views
     * are not reset here; clear() does that.
     */
    public void stop() {
        Log.d ("LOGAUDIOPLAYER2", "stop");
        playerHandler.removeCallbacks (playerRunnable);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignore) {
            }
        }
        audioPlayerInterface.onStopMediaPlayer();
    }

    /**
     * State 1 is set before start so that the poller, posted 100 ms later, keeps rescheduling. The
     * post happens even if the try block fails.
     */
    public void resume() {
        Log.d ("LOGAUDIOPLAYER2", "resume");
        try {
            btnPlay.setImageDrawable (ContextCompat.getDrawable (context, R.drawable.ic_pause_36dp));
            chatMessage.setMediaPlayerState (1);
            mediaPlayer.start();
        } catch (Exception ignore) {}
        playerHandler.postDelayed(playerRunnable, 100);
    }

    /**
     * State 2 tells the poller not to rewind. The callbacks are removed before pausing, so no tick
     * runs in between.
     */
    public void pause() {
        Log.d ("LOGAUDIOPLAYER2", "pause");
        try {
            btnPlay.setImageDrawable (ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
            chatMessage.setMediaPlayerState (2);
            playerHandler.removeCallbacks(playerRunnable);
            mediaPlayer.pause();
        } catch (Exception ignore) {}
    }

    /**
     * Full reset of the views and state. Nulling seekBar means a later onScroll with this message
     * takes the reattach branch.
     */
    public void clear() {
        Log.d ("LOGAUDIOPLAYER2", "clear");
        stop();
        if (txtDuration != null) {
            int nDuration = chatMessage.getMediaDuration();
            // The stored media duration is in seconds, e.g. 125 gives 2 minutes and 125 - 120 = 5
            // seconds, shown as "02:05".
            txtDuration.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(nDuration), TimeUnit.SECONDS.toSeconds(nDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(nDuration))));
        }
        if (seekBar != null) {
            seekBar.setProgress (chatMessage.getProgress());
            seekBar.setOnSeekBarChangeListener(null);
            seekBar = null;
        }
        if (btnPlay != null)
            btnPlay.setImageDrawable (ContextCompat.getDrawable (context, R.drawable.ic_play_36dp));
        if (chatMessage != null)
            chatMessage.setMediaPlayerState (0);
    }

    /**
     * Called as rows are recycled. Case one: the held bar now shows another message, so the views
     * are released and drawn idle for that message. Case two: the player's own message is shown
     * again while detached, so the views and the seek listener are reattached and the icon is
     * restored from the state.
     * Case three: an unrelated row is drawn idle.
     */
    public void onScroll (ChatMessage chatMessage, AppCompatSeekBar seekBar, ImageButton btnPlay, TextView txtDuration) {
        // Rows are matched to the player's message by getSeq, not by object identity.
        if (this.seekBar == seekBar && this.chatMessage.getSeq() != chatMessage.getSeq()) {
            Log.d ("LOGAUDIOPLAYER2", "onScroll 1");
            int nDuration;
            // With these nulled, the still-running poller and the seek callbacks stop writing this
            // clip's progress onto a row that now shows another message.
            this.seekBar = null;
            this.btnPlay = null;
            this.txtDuration = null;
            seekBar.setProgress (chatMessage.getProgress());
            // The button may still be greyed out by a remote check that this player no longer
            // shows on it.
            btnPlay.setEnabled(true);
            btnPlay.setAlpha(1.0f);
            btnPlay.setImageDrawable(ContextCompat.getDrawable (context, R.drawable.ic_play_36dp));
            nDuration = chatMessage.getMediaDuration();
            txtDuration.setText (String.format ("%02d:%02d", TimeUnit.SECONDS.toMinutes (nDuration), TimeUnit.SECONDS.toSeconds (nDuration) - TimeUnit.MINUTES.toSeconds (TimeUnit.SECONDS.toMinutes (nDuration))));
        } else if (this.seekBar == null && this.chatMessage.getSeq() == chatMessage.getSeq()) {
            Log.d ("LOGAUDIOPLAYER2", "onScroll 2");
            this.seekBar = seekBar;
            this.btnPlay = btnPlay;
            this.txtDuration = txtDuration;
            // The listener was left on the old bar or removed by clear(), so it is set again on
            // the bar now showing this clip.
            this.seekBar.setOnSeekBarChangeListener (seekBarListener);
            this.seekBar.setProgress (this.chatMessage.getProgress());
            if (this.chatMessage.getMediaPlayerState() == 1)
                this.btnPlay.setImageDrawable (ContextCompat.getDrawable(context, R.drawable.ic_pause_36dp));
            else
                this.btnPlay.setImageDrawable (ContextCompat.getDrawable(context, R.drawable.ic_play_36dp));
        } else if (this.seekBar != seekBar) {
            Log.d ("LOGAUDIOPLAYER2", "onScroll 3");
            int nDuration;
            seekBar.setProgress (chatMessage.getProgress());
            btnPlay.setImageDrawable(ContextCompat.getDrawable (context, R.drawable.ic_play_36dp));
            nDuration = chatMessage.getMediaDuration();
            txtDuration.setText (String.format ("%02d:%02d", TimeUnit.SECONDS.toMinutes (nDuration), TimeUnit.SECONDS.toSeconds (nDuration) - TimeUnit.MINUTES.toSeconds (TimeUnit.SECONDS.toMinutes (nDuration))));
        }
    }

    public ImageButton getBtnPlay() {
        return btnPlay;
    }

    public void setBtnPlay(ImageButton btnPlay) {
        this.btnPlay = btnPlay;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public TextView getTxtDuration() {
        return txtDuration;
    }

    public void setTxtDuration(TextView txtDuration) {
        this.txtDuration = txtDuration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public AppCompatSeekBar getSeekBar() {
        return seekBar;
    }

    public void setSeekBar(AppCompatSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Returns false when there is no player or the call throws, as it can after release.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null)
            return false;
        else {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception ignore) {}
        }
        return false;
    }

    public int getCurrentPositionMs() {
        if (mediaPlayer == null)
            return 0;
        else {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The percent comes from the position read back after the seek, e.g. 30000 of 120000 ms gives
     * 25. The bar and label are updated, but the message's stored progress is not.
     */
    public void setCurrentPositionMs(int nPos) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(nPos);
                nPos = mediaPlayer.getCurrentPosition();
                position = nPos * 100 / Math.max (mediaPlayer.getDuration(), 1);
                if (AudioPlayer.this.seekBar != null)
                    AudioPlayer.this.seekBar.setProgress (position);
                if (txtDuration != null) {
                    txtDuration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(nPos), TimeUnit.MILLISECONDS.toSeconds(nPos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(nPos))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Host callbacks. Within this class only stopMediaPlayer, from the poller and the missing-clip
     * dialogs, and onStopMediaPlayer, from stop(), are called.
     */
    public interface AudioPlayerInterface {
        void pauseMediaPlayer (ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void resumeMediaPlayer (ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void stopMediaPlayer();
        void startMediaPlayer (ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder);
        void onStopMediaPlayer();

        AudioPlayer getAudioPlayer();
    }
}
