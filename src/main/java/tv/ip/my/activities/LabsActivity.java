/*
 * Builds a settings screen of experimental media and device options. It probes which hardware
 * video decoders and encoders the device offers, hides controls for codecs that are absent, and
 * wires each switch, spinner and seek bar to write straight into the AppSettings held by
 * mAppController. onCreate sets visibility, initial selections and listeners. onResume then
 * reloads the switch states from the config database, and because the listeners are already
 * attached, any setChecked that changes a switch also runs its listener and writes the value back.
 * TV-only options appear only when the settings report a TV, and setVolumeColor tints the gain
 * slider thumbs by level.
 */
package tv.ip.my.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

public class LabsActivity extends MyBaseActivity {

    private Toolbar mAppBar;
    private SwitchCompat btnHwDecoderH264;
    private SwitchCompat btnHwDecoderH265;
    private SwitchCompat btnHwEncoder;
    private SwitchCompat btnCamera2;
    private SwitchCompat btnDebug;
    private AppCompatSpinner spinnerAudioInput;
    private AppCompatSpinner spinnerVideoencoder;
    private SeekBar micGain;
    private SeekBar outGain;
    private TextView txtMicGain;
    private TextView txtOutGain;

    /**
     * Codec availability flags, filled once in onCreate and read later by the listeners, which
     * refuse to store a setting for a codec that was not found.
     */
    private boolean hasDecH264 = false;
    private boolean hasDecH265 = false;
    private boolean hasDecVP9 = false;
    private boolean hasEncH264 = false;
    private boolean hasEncH265 = false;
    private View viewEncoderType;

    private SwitchCompat btnOptimizeForSat;
    private SwitchCompat btnBoxEchoFix;
    private SwitchCompat btnStartOnBoot;

    /**
     * Thumb tints for the gain sliders. They are built in onCreate before the first setVolumeColor
     * call, which needs both to be non-null.
     */
    private ColorStateList tintAccent;
    private ColorStateList tintRed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_labs);
        mAppBar = findViewById(R.id.app_bar);
        if (mAppBar != null) {
            mAppBar.setTitle(getString(R.string.btn_labs));
            setSupportActionBar(mAppBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        btnHwDecoderH264 = findViewById(R.id.switch_hw_decoder_avc);
        btnHwDecoderH265 = findViewById(R.id.switch_hw_decoder_hevc);
        btnHwEncoder = findViewById(R.id.switch_hw_encoder);
        btnCamera2 = findViewById(R.id.switch_camera2);
        btnDebug = findViewById(R.id.switch_debug);
        spinnerAudioInput = findViewById(R.id.spinner_audio_input);
        spinnerVideoencoder = findViewById(R.id.spinner_encoder_type);
        viewEncoderType = findViewById(R.id.view_encoder_type);

        // The boolean argument separates the two probes: false fills the decoder flags and true
        // fills the encoder flags, each for one MediaFormat MIME type.
        hasDecH264 = mAppController.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_AVC, false);
        hasDecH265 = mAppController.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC, false);
        hasDecVP9 = mAppController.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_VP9, false);

        hasEncH264 = mAppController.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_AVC, true);
        hasEncH265 = mAppController.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC, true);

        // Spinner rows are these labels, with H264 always first when present. The selection loop
        // and the spinner listener find codecs by substring ("h264" or "h265") in the labels, so a
        // new label must keep that text. With neither encoder, the list stays empty, the spinner
        // gets no adapter and the whole encoder row is hidden.
        List<String> encoderTypes = new ArrayList<>();
        if (hasEncH264 || hasEncH265) {
            if (hasEncH264) {
                encoderTypes.add("h264 (padrão)");
            }
            if (hasEncH265) {
                encoderTypes.add("h265");
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,
                    encoderTypes);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerVideoencoder.setAdapter(dataAdapter);
            viewEncoderType.setVisibility(View.VISIBLE);
        } else {
            viewEncoderType.setVisibility(View.GONE);
        }
        // The spinner is enabled only while the stored hardware-encoder setting is on. The encoder
        // switch listener keeps it in step afterwards.
        spinnerVideoencoder.setEnabled(mAppController.getAppSettings().isHwEncoderEnabled());

        if (hasDecH264) {
            btnHwDecoderH264.setVisibility(View.VISIBLE);
        } else {
            btnHwDecoderH264.setVisibility(View.GONE);
        }

        if (hasDecH265) {
            btnHwDecoderH265.setVisibility(View.VISIBLE);
        } else {
            btnHwDecoderH265.setVisibility(View.GONE);
        }

        // Appends a codec suffix to the text the layout gave each switch. This runs only in
        // onCreate, and a recreated activity inflates fresh text, so the suffix is not doubled.
        btnHwDecoderH264.setText(btnHwDecoderH264.getText()+" h264 (avc)");
        btnHwDecoderH265.setText(btnHwDecoderH265.getText()+" h265 (hevc)");

        // When the codec exists, stores the choice and updates the controller flag, which is true
        // only if the codec is present and the switch is on. The toast branch can still run for a
        // hidden switch, for example when onResume checks it from a stored true value.
        btnHwDecoderH264.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasDecH264) {
                    mAppController.getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H264, isChecked);
                    mAppController.setHasDecoderH264(hasDecH264 && isChecked);
                } else {
                    Toast.makeText(LabsActivity.this, "Decodificação em h264 por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnHwDecoderH265.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasDecH265) {
                    mAppController.getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H265, isChecked);
                    mAppController.setHasDecoderH265(hasDecH265 && isChecked);
                } else {
                    Toast.makeText(LabsActivity.this, "Decodificação em h265 por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Stores the encoder choice only if at least one hardware encoder exists, then re-syncs
        // the spinner's enabled state from settings. On a TV, camera2 is usable only while the
        // encoder is on, so its switch is enabled to match and its checked state is refreshed from
        // settings.
        btnHwEncoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasEncH264 || hasEncH265) {
                    mAppController.getAppSettings().setHwEncoderEnabled(isChecked);
                    spinnerVideoencoder.setEnabled(mAppController.getAppSettings().isHwEncoderEnabled());
                    if (mAppController.getAppSettings().isTv()) {
                        btnCamera2.setEnabled(isChecked);
                        btnCamera2.setChecked(mAppController.getAppSettings().isCamera2Enabled());
                    }
                } else {
                    Toast.makeText(LabsActivity.this, "Codificação por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (mAppController.getAppSettings().isTv()) {
            btnCamera2.setVisibility(View.VISIBLE);
            // Persists camera2 only while the hardware encoder is enabled in settings. Otherwise
            // it shows a toast and stores nothing; the switch itself is not reset here.
            btnCamera2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mAppController.getAppSettings().isHwEncoderEnabled()) {
                        mAppController.getAppSettings().setCamera2Enabled(isChecked);
                    } else {
                        Toast.makeText(LabsActivity.this, "Nova API de Camera não disponível", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            btnCamera2.setVisibility(View.GONE);
        }

        // Spinner position equals the AudioInputType ordinal, so the layout's entries must stay in
        // enum order. Position 0 is OPENSL and position 1 is JAVA_AUDIO_INPUT, as the switch below
        // maps them.
        spinnerAudioInput.setSelection(mAppController.getAppSettings().getAudioInputType().ordinal());
        spinnerAudioInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 and 1 fall through and leave the stored type unchanged.
                switch (position) {
                    case 0:
                        mAppController.getAppSettings().setAudioInputType(AppSettings.AudioInputType.OPENSL);
                        break;
                    case 1:
                        mAppController.getAppSettings().setAudioInputType(AppSettings.AudioInputType.JAVA_AUDIO_INPUT);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Preselects the row whose label contains the stored codec's enum name in lower case. For
        // example, a stored H265 matches "h265" at index 1 when both encoders exist, or at index 0
        // when only H265 exists. With no match, such as an empty list, the spinner keeps its
        // default row.
        AppSettings.VideoCodec hwEncoderType = mAppController.getAppSettings().getHwEncoderType();
        for (int i = 0; i < encoderTypes.size(); i++) {
            if (encoderTypes.get(i).toLowerCase().contains(hwEncoderType.name().toLowerCase())) {
                spinnerVideoencoder.setSelection(i);
                break;
            }
        }
        spinnerVideoencoder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the selected label rather than the position, because which rows exist
                // varies by device. A label containing neither codec name leaves the stored type
                // unchanged.
                String item = (String) spinnerVideoencoder.getSelectedItem();
                if (item.toLowerCase().contains("h264")) {
                    mAppController.getAppSettings().setHwEncoderType(AppSettings.VideoCodec.H264);
                } else if (item.toLowerCase().contains("h265")) {
                    mAppController.getAppSettings().setHwEncoderType(AppSettings.VideoCodec.H265);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The debug switch is shown only to a services admin. It uses a click listener instead of
        // a checked-change listener, so the programmatic setChecked in onResume does not call
        // enableDebug; only a user tap does.
        if (mAppController.isServicesAdmin()) {
            btnDebug.setVisibility(View.VISIBLE);
            btnDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = btnDebug.isChecked();
                    mAppController.enableDebug(isChecked);
                }
            });
        } else {
            btnDebug.setVisibility(View.GONE);
        }

        // The accent colour is read through AppController.getColor, and red is used for high gain
        // in setVolumeColor.
        tintAccent = ColorStateList.valueOf(AppController.getColor(this, R.color.accentColor));
        tintRed = ColorStateList.valueOf(Color.RED);
        txtMicGain = findViewById(R.id.txt_mic_gain);
        micGain = findViewById(R.id.seekbar_mic_gain);
        // Shows the stored gain as a percentage, for example 75 becomes "75%". The seek bar
        // progress is set before its listener is attached, so the color has to be applied
        // explicitly on the next line.
        txtMicGain.setText(String.valueOf(mAppController.getAppSettings().getDefaultMicGain()).concat("%"));
        micGain.setProgress(mAppController.getAppSettings().getDefaultMicGain());
        setVolumeColor(micGain, micGain.getProgress());
        // Only user drags store the gain and refresh the label. The label text is read back from
        // settings after the store, so it shows what settings kept. The thumb color updates for
        // every progress change, including programmatic ones.
        micGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    mAppController.getAppSettings().setDefaultMicGain(progress);
                    txtMicGain.setText(String.valueOf(mAppController.getAppSettings().getDefaultMicGain()).concat("%"));
                }
                setVolumeColor(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        txtOutGain = findViewById(R.id.txt_out_gain);
        outGain = findViewById(R.id.seekbar_out_gain);
        txtOutGain.setText(String.valueOf(mAppController.getAppSettings().getDefaultOutGain()).concat("%"));
        // Same pattern as the mic gain: the value is loaded before the listener exists, so the
        // initial load writes nothing back and the color is set by hand.
        outGain.setProgress(mAppController.getAppSettings().getDefaultOutGain());
        setVolumeColor(outGain, outGain.getProgress());
        outGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    mAppController.getAppSettings().setDefaultOutGain(progress);
                    txtOutGain.setText(String.valueOf(mAppController.getAppSettings().getDefaultOutGain()).concat("%"));
                }
                setVolumeColor(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // TV-only switches are looked up only on a TV and null-checked, so the layout may leave
        // them out. On other devices these fields stay null. Each switch is checked from settings
        // before its listener is attached, so loading does not write back.
        if(mAppController.getAppSettings().isTv()) {
            btnOptimizeForSat = findViewById(R.id.btn_switch_optimize_for_satellite);
            btnBoxEchoFix = findViewById(R.id.btn_switch_box_echo_fix);
            btnStartOnBoot = findViewById(R.id.btn_switch_start_on_boot);

            if(btnOptimizeForSat != null) {
                btnOptimizeForSat.setVisibility(View.VISIBLE);
                btnOptimizeForSat.setChecked(mAppController.getAppSettings().optimizedForSatelliteNetwork());
                btnOptimizeForSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mAppController.getAppSettings().optimizeForSatelliteNetwork(isChecked);
                    }
                });
            }
            if(btnBoxEchoFix != null) {
                btnBoxEchoFix.setVisibility(View.VISIBLE);
                btnBoxEchoFix.setChecked(mAppController.getAppSettings().isBoxEchoFixEnabled());
                btnBoxEchoFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mAppController.getAppSettings().enableBoxEchoFix(isChecked);
                    }
                });
            }
            if(btnStartOnBoot != null) {
                btnStartOnBoot.setVisibility(View.VISIBLE);
                btnStartOnBoot.setChecked(mAppController.getAppSettings().needStartOnBoot());
                btnStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mAppController.getAppSettings().setStartOnBoot(isChecked);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keys are read directly from the config database rather than through AppSettings. A
        // null result means no stored value and is treated as off.
        Boolean hwDecH264 = MyDatabaseHelper.getInstance().getConfigBooleanValue("hw_decoder_avc_v3_key");
        Boolean hwDecH265 = MyDatabaseHelper.getInstance().getConfigBooleanValue("hw_decoder_hevc_v3_key");
        Boolean hwEnc = MyDatabaseHelper.getInstance().getConfigBooleanValue("hw_encoder_v4_key");

        // These setChecked calls run the checked-change listeners from onCreate whenever the value
        // differs. That writes the value back through AppSettings and, for the encoder, re-syncs
        // the spinner and camera2.
        if (hwDecH264 != null) {
            btnHwDecoderH264.setChecked(hwDecH264);
        } else {
            btnHwDecoderH264.setChecked(false);
        }
        if (hwDecH265 != null) {
            btnHwDecoderH265.setChecked(hwDecH265);
        } else {
            btnHwDecoderH265.setChecked(false);
        }
        if (hwEnc != null) {
            btnHwEncoder.setChecked(hwEnc);
        } else {
            btnHwEncoder.setChecked(false);
        }

        if(mAppController.getAppSettings().isTv()) {
            // Runs after the encoder switch is restored. Its listener may already have checked
            // camera2 from settings, and the stored database value here then takes precedence.
            Boolean camera2 = MyDatabaseHelper.getInstance().getConfigBooleanValue("camera_2_key");
            if (camera2 != null) {
                btnCamera2.setChecked(camera2);
            } else {
                btnCamera2.setChecked(false);
            }
            // Camera2 stays usable only while the encoder switch is on, matching the rule its
            // listener enforces.
            btnCamera2.setEnabled(btnHwEncoder.isChecked());
        }

        spinnerAudioInput.setSelection(mAppController.getAppSettings().getAudioInputType().ordinal());

        // Reflects the static AppController.DEBUG flag. The click listener is not triggered by
        // this call.
        btnDebug.setChecked(AppController.DEBUG);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled on the toolbar closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses a threshold of 80: a progress of 81 or more turns the thumb red, and 80 or less uses
     * the accent color. API 21 and later tint the thumb directly. API 16 to 20 wrap the thumb with
     * DrawableCompat, tint the wrapper and set it back as the thumb. Older devices get no tint.
     */
    private void setVolumeColor(SeekBar seekBar, int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (progress > 80) {
                seekBar.setThumbTintList(tintRed);
            } else {
                seekBar.setThumbTintList(tintAccent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable thumb = seekBar.getThumb();
            Drawable dw = DrawableCompat.wrap(thumb);
            if (progress > 80) {
                DrawableCompat.setTintList(dw, tintRed);
            } else {
                DrawableCompat.setTintList(dw, tintAccent);
            }
            seekBar.setThumb(dw);
        }
    }
}
