/*
 * Builds the audio and video settings panel: two seek bars for microphone gain and output volume,
 * and a switch for the camera2 capture path. Each bar starts at the stored value. When the user
 * lets go of a bar, the new value is written to AppSettings and pushed to the engine's audio as
 * the progress divided by 50. The switch only stores the choice; nothing here reopens the camera.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

/**
 * Audio and video settings inside the channel: the microphone gain and the output volume (0 to
 * 100, 50 leaves the sound as it is), applied to the engine at once and kept in the settings, and
 * which camera API the next transmission uses.
 */
public class AVSettingsFragment extends Fragment {

    public static AVSettingsFragment newInstance() {
        return new AVSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_av_settings, container, false);
        Panels.setup(this, view, R.string.av_settings_title);
        final AppController appController = AppController.getInstance();
        final AppSettings settings = appController.getAppSettings();

        SeekBar micGain = view.findViewById(R.id.seek_mic_gain);
        // Starting from the stored value means a tap that does not move the bar rewrites the same
        // gain.
        micGain.setProgress(settings.getDefaultMicGain());
        micGain.setOnSeekBarChangeListener(new GainListener() {
            @Override
            void onGain(int gain) {
                settings.setDefaultMicGain(gain);
                // Progress is divided by 50, so 50 gives 1.0, 100 gives 2.0 and 25 gives 0.5. The
                // stored integer and the applied factor always describe the same level.
                appController.getEngine().getAudio().setMicGain(gain / 50.0);
            }
        });

        SeekBar outGain = view.findViewById(R.id.seek_out_gain);
        outGain.setProgress(settings.getDefaultOutGain());
        outGain.setOnSeekBarChangeListener(new GainListener() {
            @Override
            void onGain(int gain) {
                settings.setDefaultOutGain(gain);
                // Same mapping as the microphone, done in float: progress 75 gives a volume of
                // 1.5.
                appController.getEngine().getAudio().setVolume(gain / 50f);
            }
        });

        Switch camera2 = view.findViewById(R.id.switch_camera2);
        camera2.setChecked(settings.isCamera2Enabled());
        camera2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setCamera2Enabled(checked);
            }
        });
        return view;
    }

    /** Applies a gain when the user lets go of the bar. */
    private abstract static class GainListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Called once per drag with the final progress. onProgressChanged is empty, so
         * intermediate positions never reach the settings or the engine.
         */
        abstract void onGain(int gain);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onGain(seekBar.getProgress());
        }
    }
}
