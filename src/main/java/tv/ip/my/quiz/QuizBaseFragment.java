/*
 * Shows one quiz question and a countdown to a deadline measured on the
 * SystemClock.elapsedRealtime clock. Both values arrive in the fragment's arguments. Each answer
 * button passes its index to the QuizController of the host activity, which must implement
 * QuizController.QuizListener. mTick redraws the seconds left and re-posts itself on mHandler
 * until the deadline. close() stops the ticks and blocks taps, and onDestroyView calls it.
 */
package tv.ip.my.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.util.Logger;

/**
 * A quiz question over the channel screen: its text, the seconds left and one button per answer,
 * which goes to the screen's QuizController.
 */
public class QuizBaseFragment extends Fragment {
    private static final String ARG_QUESTION = "question";
    private static final String ARG_DEADLINE = "deadline";

    /**
     * Bound to the looper of the thread that creates the fragment; mTick runs there.
     */
    private final Handler mHandler = new Handler();
    private TextView mTimer;
    /**
     * Set by close() and never reset, so taps stay ignored afterwards.
     */
    private boolean mClosed;

    public static QuizBaseFragment newInstance(JSONObject question, long deadline) {
        Bundle args = new Bundle();
        args.putString(ARG_QUESTION, question.toString());
        // Must be an elapsedRealtime value, because mTick subtracts that clock from it.
        args.putLong(ARG_DEADLINE, deadline);
        QuizBaseFragment fragment = new QuizBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        mTimer = view.findViewById(R.id.quiz_timer);
        ViewGroup answers = view.findViewById(R.id.quiz_answers);
        try {
            JSONObject question = new JSONObject(getArguments().getString(ARG_QUESTION));
            ((TextView) view.findViewById(R.id.quiz_question)).setText(question.getString("text"));
            JSONArray texts = question.getJSONArray("answers");
            for (int i = 0; i < texts.length(); i++) {
                Button button = new Button(getContext());
                button.setText(texts.getString(i));
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuizController controller = ((QuizController.QuizListener) getActivity()).getQuizController();
                        if (!mClosed && controller != null)
                            controller.answer(index);
                    }
                });
                answers.addView(button);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        // The first run draws the starting value at once and schedules the later ticks.
        mTick.run();
        return view;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Clamped at 0, so a deadline already past shows 0 and schedules nothing more.
            long left = Math.max(0, getArguments().getLong(ARG_DEADLINE) - SystemClock.elapsedRealtime());
            // Rounds up to whole seconds. With 2500 ms left it shows 3 and ticks again after 500
            // ms. With 2000 left it shows 2 and waits a full 1000, since 2000 % 1000 is 0.
            mTimer.setText(String.valueOf((left + 999) / 1000));
            // The next tick is when the shown second changes.
            if (left > 0)
                mHandler.postDelayed(this, left % 1000 == 0 ? 1000 : left % 1000);
        }
    };

    /**
     * The view is on its way out: the countdown stops and taps are ignored.
     */
    public void close() {
        mClosed = true;
        // Removes a tick already posted; otherwise it would keep updating mTimer.
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so that no pending tick touches the discarded view. Calling close()
        // again after the controller has called it is harmless.
        close();
        super.onDestroyView();
    }
}
