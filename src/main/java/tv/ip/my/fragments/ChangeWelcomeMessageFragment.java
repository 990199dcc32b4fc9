/*
 * Lets the channel owner edit the welcome message. When the view is created, it requests the
 * channel's basic profile and fills the input with the body's welcome_message. The save button
 * sends the trimmed text through setChannelSetup and closes the panel. The profile reply arrives
 * through a ResponseListener and is posted to the UI thread. The input field is shared by that
 * callback, the click handler and onDestroyView, which clears it so that a late reply finds no
 * view to write into.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.NotificationParams;

/**
 * The owner's welcome message of the channel, kept in the channel's profile.
 */
public class ChangeWelcomeMessageFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; the profile callback checks it for null
     * before writing.
     */
    private EditText input;

    public static ChangeWelcomeMessageFragment newInstance() {
        return new ChangeWelcomeMessageFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_welcome_message, container, false);
        Panels.setup(this, view, R.string.welcome_message_title);
        input = view.findViewById(R.id.welcome_message_input);
        final AppController appController = AppController.getInstance();

        appController.getMyServicesController().getChannelBasicProfile(appController.getChannel(), new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {
                // optString gives an empty string when the body has no welcome_message key; a
                // reply without a body object throws JSONException out of onSuccess instead.
                final String message = ((JSONObject) response).getJSONObject("body").optString("welcome_message");
                // The reply can arrive after the fragment has left its activity; getActivity() is
                // then null and the reply is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only an empty field is filled, so text the user typed before the
                            // reply arrived is not overwritten.
                            if (input != null && input.getText().length() == 0) {
                                input.setText(message);
                            }
                        }
                    });
                }
            }
        });

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The text is trimmed before sending, so input made only of spaces goes out as
                    // an empty string.
                    JSONObject setup = new JSONObject().put("welcome_message", input.getText().toString().trim());
                    appController.getMyServicesController().setChannelSetup(appController.getChannel(), setup,
                            ((VideoActivityInterface) getActivity()).getResponseListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The panel closes as soon as the request is issued, without waiting for its
                // reply, and also when building the JSON failed.
                Panels.close(ChangeWelcomeMessageFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        input = null;
        super.onDestroyView();
    }
}
