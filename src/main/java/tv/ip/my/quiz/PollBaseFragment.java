/*
 * Shows one poll, passed in as a JSON string in the fragment's arguments. onCreateView parses the
 * poll and shows question 0. Each answer button appends its index to mAnswers, then either shows
 * the next question or hands all the answers to the controller. The controller is looked up on
 * every tap from the host activity, which must implement PollController.PollListener. After
 * close() the close and answer buttons do nothing.
 */
package tv.ip.my.quiz;

import android.os.Bundle;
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
 * A poll over the channel screen: its questions one at a time, one button per answer. The last
 * answer hands them all to the screen's PollController; the close button turns the poll down.
 */
public class PollBaseFragment extends Fragment {
    /**
     * The Bundle key under which the poll is kept as a JSON string, since a Bundle cannot hold a
     * JSONObject.
     */
    private static final String ARG_POLL = "poll";

    /**
     * One answer index per question, in order; for example, answers 2 then 0 give [2,0]. It is
     * never cleared.
     */
    private final JSONArray mAnswers = new JSONArray();
    private JSONArray mQuestions;
    private TextView mQuestionView;
    private ViewGroup mAnswersView;
    /**
     * Set only by close(); both kinds of button check it before acting.
     */
    private boolean mClosed;

    public static PollBaseFragment newInstance(JSONObject poll) {
        Bundle args = new Bundle();
        args.putString(ARG_POLL, poll.toString());
        PollBaseFragment fragment = new PollBaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll, container, false);
        mQuestionView = view.findViewById(R.id.poll_question);
        mAnswersView = view.findViewById(R.id.poll_answers);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollController controller = getController();
                if (!mClosed && controller != null)
                    controller.decline();
            }
        });
        try {
            // The poll is rebuilt from the arguments each time the view is created.
            JSONObject poll = new JSONObject(getArguments().getString(ARG_POLL));
            ((TextView) view.findViewById(R.id.poll_title)).setText(poll.optString("title"));
            // If "questions" is missing, or it is an empty array and showQuestion(0) then fails,
            // the exception is logged and the view is returned without a question.
            mQuestions = poll.getJSONArray("questions");
            showQuestion(0);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return view;
    }

    /**
     * Throws JSONException when number is past the end or when the question lacks "text" or
     * "answers".
     */
    private void showQuestion(final int number) throws JSONException {
        JSONObject question = mQuestions.getJSONObject(number);
        mQuestionView.setText(question.getString("text"));
        // Drops the previous question's buttons before the new ones are added.
        mAnswersView.removeAllViews();
        JSONArray texts = question.getJSONArray("answers");
        for (int i = 0; i < texts.length(); i++) {
            Button button = new Button(getContext());
            button.setText(texts.getString(i));
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PollController controller = getController();
                    if (mClosed || controller == null)
                        return;
                    // The index is recorded before the check below, so the last answer is included
                    // in what goes to the controller.
                    mAnswers.put(index);
                    try {
                        // With 3 questions, an answer to question 0 shows question 1 and an answer
                        // to question 1 shows question 2. After question 2, 2+1 is not less than
                        // 3, so the answers go to the controller.
                        if (number + 1 < mQuestions.length())
                            showQuestion(number + 1);
                        else
                            controller.answer(mAnswers);
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            });
            mAnswersView.addView(button);
        }
    }

    /**
     * May return null; both callers check for that.
     */
    private PollController getController() {
        return ((PollController.PollListener) getActivity()).getPollController();
    }

    /**
     * The view is on its way out: taps are ignored.
     */
    public void close() {
        mClosed = true;
    }
}
