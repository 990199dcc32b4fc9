package tv.ip.my.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;

/**
 * The calling screen over MyVideoActivity while the invited users have not answered: who is
 * called, the call's state and a hang-up button. The activity sets the state (RINGING once the
 * invites are out, BUSY when the callee rejects) and removes the fragment when someone answers.
 * A busy call hangs up by itself after the busy tone.
 */
public class OutgoingCallFragment extends MyBaseFragment {
    public enum StateCall { CALLING, RINGING, BUSY }

    private static final int BUSY_TONE_MS = 3000;

    private StateCall mState = StateCall.CALLING;
    private TextView txtState;
    private ToneGenerator mToneGenerator;
    private final Handler mHandler = new Handler();
    private final Runnable mHangUpRunnable = new Runnable() {
        @Override
        public void run() {
            hangUp();
        }
    };

    public static OutgoingCallFragment newInstance() {
        return new OutgoingCallFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outgoing_call, container, false);
        txtState = view.findViewById(R.id.txt_state);

        // More than one invited user shows the first one and how many others.
        String nick = mAppController.getFirstUserInvited();
        if (nick != null && !nick.isEmpty()) {
            MyUser user = MyDatabaseHelper.getInstance().getUser(nick);
            String name = (user != null && user.getName() != null && !user.getName().isEmpty()) ? user.getName() : nick;
            int others = mAppController.getTotalUserInvited() - 1;
            ((TextView) view.findViewById(R.id.txt_name)).setText(others > 0 ? name + " +" + others : name);
            ((SimpleDraweeView) view.findViewById(R.id.img_avatar))
                    .setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(nick)));
        }

        view.findViewById(R.id.btn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        changeState(mState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeOutgoingCallView();
    }

    public void changeState(StateCall state) {
        mState = state;
        if (txtState == null) {
            return;
        }
        switch (state) {
            case CALLING:
                txtState.setText(R.string.call_state_calling);
                break;
            case RINGING:
                txtState.setText(R.string.call_state_ringing);
                playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
                break;
            case BUSY:
                txtState.setText(R.string.call_state_busy);
                playTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS);
                mHandler.postDelayed(mHangUpRunnable, BUSY_TONE_MS);
                break;
        }
    }

    /**
     * The proximity sensor changed the audio route: the ringback goes on where it is heard now.
     */
    public void onSpeakerModeChange() {
        if (mState == StateCall.RINGING && mToneGenerator != null) {
            playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
        }
    }

    /**
     * Stops the tones and the pending hang-up; the activity removes the fragment itself.
     */
    public void closeOutgoingCallView() {
        mHandler.removeCallbacks(mHangUpRunnable);
        stopTone();
    }

    private void hangUp() {
        closeOutgoingCallView();
        if (getActivity() instanceof VideoActivityInterface) {
            mAppController.sendHangupMessageToTargets();
            ((VideoActivityInterface) getActivity()).closeActivity(true);
        }
    }

    private void playTone(int tone, int durationMs) {
        stopTone();
        if (getContext() == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int stream = (audioManager != null && audioManager.isSpeakerphoneOn()) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        try {
            mToneGenerator = new ToneGenerator(stream, ToneGenerator.MAX_VOLUME);
            mToneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            // No tone where the audio system refuses a generator; the state text still shows.
            e.printStackTrace();
            mToneGenerator = null;
        }
    }

    private void stopTone() {
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
}
