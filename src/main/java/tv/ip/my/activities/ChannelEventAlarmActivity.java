/*
 * Full-screen alarm for a channel event: it wakes the screen over the lock screen, shows the
 * title, description and optional channel banner passed in the intent, and loops an alarm tone
 * with vibration. The user either opens the channel (showEvent) or dismisses the alarm (close,
 * cancel or back, all routed to cancel), which stops the sound and relaunches the start activity.
 * The media player, vibrator and audio-focus listener are shared fields released in cancel or
 * onDestroy.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChannelDescription;

public class ChannelEventAlarmActivity extends MyBaseActivity
{
    private String channel;
    private long timestamp;
    private String title;
    private String description;

    private Button btnCancel;
    private ImageButton btnClose;
    private Button btnShowEvent;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtEventTime;
    private TextView txtEventTimer;
    private SimpleDraweeView banner;

    /**
     * Lets cancel run only once, though three different inputs can trigger it.
     */
    private boolean dismissed = false;

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so any read of them while the base class is created
        // already sees these values.
        mReconnectOnForeground = false;
        mKeepAppEventsOnBackground = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_event_alarm);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intentOrig = getIntent();
        channel = intentOrig.getStringExtra("channel");
        // A missing timestamp extra reads as 0.
        timestamp = intentOrig.getLongExtra("timestamp", 0);
        title = intentOrig.getStringExtra("title");
        description = intentOrig.getStringExtra("description");

        btnClose = findViewById(R.id.btn_close);
        btnShowEvent = findViewById(R.id.btn_show_event);
        btnCancel = findViewById(R.id.btn_cancel);
        txtTitle = findViewById(R.id.txt_title);
        txtDescription = findViewById(R.id.txt_description);
        txtEventTime = findViewById(R.id.txt_event_time);
        txtEventTimer = findViewById(R.id.txt_event_timer);
        banner = findViewById(R.id.banner);

        txtTitle.setText(title);
        txtDescription.setText(description);

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancel();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancel();
            }
        });

        btnShowEvent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showEvent();
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The listener does nothing, but the same instance has to be passed when focus is
        // abandoned, because it identifies the focus request.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {

            }
        };

        // This local shadows the field; this.channel is still the channel id string from the
        // intent.
        ChannelDescription channel = mAppController.getChannelListController().getChannelListModel().getChannel(this.channel);

        if (channel != null)
        {
            // The banner is made visible only when the image URL is set and not empty.
            if (channel.getFeaturedImageUrl() != null && !channel.getFeaturedImageUrl().isEmpty())
            {
                banner.setImageURI(channel.getFeaturedImageUrl());

                banner.setVisibility(View.VISIBLE);
            }
        }

        // Called with zero and two empty strings for this channel once the alarm screen is up.
        MyDatabaseHelper.getInstance().setChannelEventAlarm(this.channel, 0, "", "");

        startRinging();
    }

    @Override
    public void onBackPressed()
    {
        cancel();
    }

    /**
     * Also covers the showEvent path, which finishes the screen without stopping the tone or
     * vibration itself.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch (Exception e) {}
        }

        try
        {
            if (vibrator.hasVibrator())
                vibrator.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startRinging()
    {
        try
        {
            // Transient focus on the notification stream is requested before the tone starts and
            // abandoned in showEvent and cancel.
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ring(false);
    }

    private void startVibration()
    {
        if (vibrator.hasVibrator())
        {

            // Android reads the pattern as alternating off and on durations in ms: three 750 ms
            // pulses, separated by 1250 ms pauses, then a 4500 ms pause. The repeat index 0 loops
            // the whole 9250 ms cycle until cancel is called.
            long pattern[] = {0, 750, 1250, 750, 1250, 750, 4500};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void showEvent()
    {
        try
        {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        requestEnterChannel(channel, channel);

        finish();
    }

    /**
     * The window flags are cleared here so that the screen can turn off and lock again normally
     * while the start activity comes up.
     */
    private void cancel()
    {
        if (dismissed)
            return;

        dismissed = true;

        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch (Exception e) {}
        }

        try
        {
            if (vibrator.hasVibrator())
                vibrator.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This is stored before the start activity is relaunched below, and only when the app was
        // started for the alarm (state UNKNOW): with the app running the start activity finishes
        // at once, and a flag left behind would close the app on its next start.
        SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
        if (mAppController.getCurrentState() == AppController.AppState.UNKNOW)
        {
            editor.putBoolean("close_app", true);
        }
        editor.apply();

        finish();

        // Launcher category, MAIN action and CLEAR_TOP bring the app back as if it had been opened
        // from its launcher icon.
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private void ring(boolean vibration)
    {
        // If create returns null, setLooping throws into the catch below, so neither sound nor
        // vibration starts, and the release calls are skipped.
        mediaPlayer = MediaPlayer.create(this, R.raw.alarm_tone);

        try
        {
            // With looping on, the tone plays until the player is released.
            mediaPlayer.setLooping(true);

            mediaPlayer.start();

            startVibration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
