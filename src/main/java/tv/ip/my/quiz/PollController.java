package tv.ip.my.quiz;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;

/**
 * A poll run in the channel. Its master sends CTCP "POLL START <skey>" and "POLL END <skey>" to
 * the channel; the poll itself (questions, the profile fields it requires) comes from the API
 * server. A user whose profile lacks a required field is told which; the others get the poll's
 * view. The answers go to the API server and the answered poll is kept for the channel, so its
 * matches can be opened later. At the end the screen looks for the user's matches.
 */
public class PollController {
    private static final String TAG = "POLLLOG";
    static final String POLL_VIEW = "poll_fragment";

    public enum PollRequirements {
        GENDER,
        AGE,
        LOCATION
    }

    public interface PollListener {
        void finishPoll(String skey);

        PollController getPollController();

        void showPollView(Fragment fragment, String tag, boolean isPollView);

        void closePollView(String tag);

        boolean isPollActivityInForeground();

        void showPollMissingRequirementsDialog(Set<PollRequirements> pollRequirements, Set<PollRequirements> missingParams);

        /** The user's age in years, 0 when unknown. */
        int getAge();

        /** "m", "f", "o", or "" when unknown. */
        String getGender();

        /** "lat,lon", or "" when unknown. */
        String getLocation();

        void createMatchMessage(String skey, long ts, boolean hasMatches);

        void showExpiredMatch();
    }

    private final PollListener mListener;
    private final String mChannel;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mViewOpen;
    private String mSkey;
    /** The poll offered to the user, until answered or turned down. */
    private JSONObject mPoll;

    public PollController(PollListener listener, String channel) {
        mListener = listener;
        mChannel = channel;
    }

    /**
     * A CTCP text starting with "POLL"; handled on the main thread.
     */
    public void onReceiveCommand(final String command) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] words = command.trim().split("\\s+");
                if (words.length < 3)
                    return;
                switch (words[1].toUpperCase(Locale.ENGLISH)) {
                    case "START":
                        start(words[2]);
                        break;
                    case "END":
                        if (mViewOpen)
                            mListener.closePollView(POLL_VIEW);
                        mPoll = null;
                        mListener.finishPoll(words[2]);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void start(final String skey) {
        if (mViewOpen)
            mListener.closePollView(POLL_VIEW);
        mSkey = skey;
        mPoll = null;
        AppController.getInstance().getPollServicesController().getPoll(skey, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                final JSONObject poll = ((JSONObject) response).getJSONObject("body").getJSONObject("data");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (skey.equals(mSkey)) {
                            mPoll = poll;
                            offer();
                        }
                    }
                });
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType notificationType) {
                Logger.log(TAG, "getPoll " + skey + ": " + response);
            }
        });
    }

    /**
     * Shows the poll, or the profile fields it needs and the user lacks.
     */
    private void offer() {
        if (mPoll == null || mViewOpen)
            return;
        Set<PollRequirements> requirements = EnumSet.noneOf(PollRequirements.class);
        JSONArray names = mPoll.optJSONArray("requirements");
        for (int i = 0; names != null && i < names.length(); i++) {
            try {
                requirements.add(PollRequirements.valueOf(names.getString(i).toUpperCase(Locale.ENGLISH)));
            } catch (JSONException | IllegalArgumentException e) {
                Logger.log(TAG, "unknown requirement in " + mSkey + ": " + names.opt(i));
            }
        }
        Set<PollRequirements> missing = EnumSet.noneOf(PollRequirements.class);
        if (requirements.contains(PollRequirements.GENDER) && mListener.getGender().isEmpty())
            missing.add(PollRequirements.GENDER);
        if (requirements.contains(PollRequirements.AGE) && mListener.getAge() <= 0)
            missing.add(PollRequirements.AGE);
        if (requirements.contains(PollRequirements.LOCATION) && mListener.getLocation().isEmpty())
            missing.add(PollRequirements.LOCATION);
        if (!missing.isEmpty())
            mListener.showPollMissingRequirementsDialog(requirements, missing);
        else if (mListener.isPollActivityInForeground())
            mListener.showPollView(PollBaseFragment.newInstance(mPoll), POLL_VIEW, true);
    }

    /**
     * A location arrived: a poll that waited for it is offered again.
     */
    public void onReceiveLocation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                offer();
            }
        });
    }

    /**
     * The user's answers (an answer index per question). The answered poll is kept for the
     * channel, with the time until which its matches can be seen.
     */
    public void answer(JSONArray answers) {
        mPoll = null;
        mListener.closePollView(POLL_VIEW);
        JSONObject answer = new JSONObject();
        try {
            answer.put("answers", answers).put("age", mListener.getAge()).put("gender", mListener.getGender())
                    .put("location", mListener.getLocation());
        } catch (JSONException e) {
            Logger.logException(e);
            return;
        }
        final String skey = mSkey;
        AppController.getInstance().getPollServicesController().answerPoll(skey, answer, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                MyDatabaseHelper.getInstance().setChannelPoll(mChannel, body.getJSONObject("data").optLong("ts"), body.toString());
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType notificationType) {
                Logger.log(TAG, "answerPoll " + skey + ": " + response);
            }
        });
    }

    /**
     * The user turned the poll down.
     */
    public void decline() {
        mPoll = null;
        mListener.closePollView(POLL_VIEW);
    }

    public boolean isViewOpen() {
        return mViewOpen;
    }

    public void setViewOpen(boolean viewOpen) {
        mViewOpen = viewOpen;
    }

    public void finish() {
        mHandler.removeCallbacksAndMessages(null);
        mPoll = null;
        mSkey = null;
    }
}
