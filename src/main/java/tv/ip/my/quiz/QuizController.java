package tv.ip.my.quiz;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import tv.ip.my.controller.AppController;
import tv.ip.my.util.Logger;

/**
 * A quiz run in the channel. Its master sends the questions as CTCP to the channel:
 * "QUIZ QUESTION {"quiz":id,"number":n,"text","answers":[text],"time":seconds,"ts":ms sent}" and
 * "QUIZ END <id>". Only who has been there since question 1 plays; the others are told they came
 * too late. A question that reaches the user after its time is over means a slow connection,
 * which ends the quiz for the user. Each answer goes as CTCP "QUIZ ANSWER <id> <number> <index>"
 * to the channel's owner; an answer after the time is over is refused with a notice.
 */
public class QuizController {
    private static final String TAG = "QUIZLOG";
    static final String QUESTION_VIEW = "quiz_question_fragment";

    public interface QuizListener {
        void showQuizView(Fragment fragment, String tag, boolean slideAnimation);

        void closeQuizView(String tag);

        boolean isQuizActivityInForeground();

        void finishQuiz();

        void showQuizTooLateDialog();

        void showQuizQuestionTooLateDialog();

        void showQuizNetworkFail();

        QuizController getQuizController();
    }

    private final QuizListener mListener;
    private final String mChannel;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mViewOpen;
    private String mQuizId;
    /** Whether the user takes part in the current quiz. */
    private boolean mPlaying;
    private int mQuestion;
    /** When (SystemClock.elapsedRealtime) the current question's time is over. */
    private long mDeadline;

    public QuizController(QuizListener listener, String channel) {
        mListener = listener;
        mChannel = channel;
    }

    /**
     * A CTCP text starting with "QUIZ"; handled on the main thread.
     */
    public void onReceiveCommand(final String command) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] words = command.trim().split("\\s+", 3);
                if (words.length < 2)
                    return;
                try {
                    switch (words[1].toUpperCase(Locale.ENGLISH)) {
                        case "QUESTION":
                            onQuestion(new JSONObject(words[2]));
                            break;
                        case "END":
                            if (mViewOpen)
                                mListener.closeQuizView(QUESTION_VIEW);
                            mListener.finishQuiz();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                    Logger.log(TAG, "bad command in " + mChannel + ": " + command);
                }
            }
        });
    }

    private void onQuestion(JSONObject question) throws JSONException {
        int number = question.getInt("number");
        if (!question.getString("quiz").equals(mQuizId)) {
            mQuizId = question.getString("quiz");
            mPlaying = number == 1;
            if (!mPlaying)
                mListener.showQuizTooLateDialog();
        }
        if (!mPlaying || !mListener.isQuizActivityInForeground())
            return;
        long left = question.getLong("ts") + question.getInt("time") * 1000L - AppController.getInstance().getCurrentTimeMillis();
        if (mViewOpen)
            mListener.closeQuizView(QUESTION_VIEW);
        if (left <= 0) {
            mPlaying = false;
            mListener.showQuizNetworkFail();
            return;
        }
        mQuestion = number;
        mDeadline = SystemClock.elapsedRealtime() + left;
        mListener.showQuizView(QuizBaseFragment.newInstance(question, mDeadline), QUESTION_VIEW, true);
    }

    /**
     * The user's answer (its index) to the question on screen.
     */
    public void answer(int index) {
        mListener.closeQuizView(QUESTION_VIEW);
        if (SystemClock.elapsedRealtime() > mDeadline) {
            mListener.showQuizQuestionTooLateDialog();
            return;
        }
        AppController appController = AppController.getInstance();
        appController.sendCTCPMessage(String.format(Locale.ENGLISH, "QUIZ ANSWER %s %d %d", mQuizId, mQuestion, index),
                appController.getChannelOwnerNick(), false);
    }

    public boolean isViewOpen() {
        return mViewOpen;
    }

    public void setViewOpen(boolean viewOpen) {
        mViewOpen = viewOpen;
    }

    public void finish() {
        mHandler.removeCallbacksAndMessages(null);
        mQuizId = null;
        mPlaying = false;
    }
}
