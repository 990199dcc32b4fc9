/*
 * Builds the banner editor panel. It fetches the channel's basic profile and, if a banner is
 * stored, fills the fields on the UI thread. The radio group switches the target field's hint
 * between a link and a nickname, and shows the message field only for the message action. Saving
 * builds the banner JSON, or JSON null for empty text, and sends it with setChannelSetup through
 * the activity's listener. The panel then closes whether or not the JSON could be built.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.Banner;
import tv.ip.my.util.NotificationParams;

/**
 * The owner's banner of the channel, kept in the channel's profile: its text and what a tap on it
 * does, open a link or write to a user ({"body", "action": {"type": "link"|"message", "target",
 * "body"}}: a link is the action's body; a message goes to the target with the body as its text).
 * An empty text takes the banner away.
 */
public class ChangeBannerFragment extends Fragment {

    private EditText inputText, inputTarget, inputMessage;
    private RadioGroup actionType;

    public static ChangeBannerFragment newInstance() {
        return new ChangeBannerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_banner, container, false);
        Panels.setup(this, view, R.string.banner_title);
        inputText = view.findViewById(R.id.banner_text_input);
        inputTarget = view.findViewById(R.id.banner_target_input);
        inputMessage = view.findViewById(R.id.banner_message_input);
        actionType = view.findViewById(R.id.banner_action_type);
        actionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The listener is registered before the check() below, so the initial selection
                // already sets the visibility and hint.
                inputMessage.setVisibility(checkedId == R.id.banner_action_message ? View.VISIBLE : View.GONE);
                inputTarget.setHint(checkedId == R.id.banner_action_message ? R.string.banner_target_nick_hint : R.string.banner_target_link_hint);
            }
        });
        // Link is the default until the profile arrives; show() switches to message when the
        // stored banner says so.
        actionType.check(R.id.banner_action_link);
        final AppController appController = AppController.getInstance();

        appController.getMyServicesController().getChannelBasicProfile(appController.getChannel(), new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {
                // A missing "body" throws JSONException out of onSuccess. A missing banner just
                // leaves the fields empty.
                final JSONObject banner = ((JSONObject) response).getJSONObject("body").optJSONObject("banner");
                if (banner != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // inputText is cleared in onDestroyView. A response that arrives after
                            // the view is gone is therefore dropped rather than written into
                            // detached widgets.
                            if (inputText != null) {
                                show(banner);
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
                    String text = inputText.getText().toString().trim();
                    boolean message = actionType.getCheckedRadioButtonId() == R.id.banner_action_message;
                    // Text is trimmed first, so whitespace-only text also sends JSONObject.NULL.
                    Object banner = text.isEmpty() ? JSONObject.NULL : new JSONObject()
                            .put("body", text)
                            .put("action", new JSONObject()
                                    .put("type", (message ? Banner.ActionType.message : Banner.ActionType.link).name())
                                    .put("target", message ? inputTarget.getText().toString().trim() : "")
                                    .put("body", (message ? inputMessage : inputTarget).getText().toString().trim()));
                    // The result is handled by the hosting activity, which must implement
                    // VideoActivityInterface or the cast fails.
                    appController.getMyServicesController().setChannelSetup(appController.getChannel(), new JSONObject().put("banner", banner),
                            ((VideoActivityInterface) getActivity()).getResponseListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even after a JSONException, in which case the panel closes without
                // anything being sent.
                Panels.close(ChangeBannerFragment.this);
            }
        });
        return view;
    }

    private void show(JSONObject banner) {
        inputText.setText(banner.optString("body"));
        JSONObject action = banner.optJSONObject("action");
        if (action != null) {
            boolean message = Banner.ActionType.message.name().equals(action.optString("type"));
            actionType.check(message ? R.id.banner_action_message : R.id.banner_action_link);
            // Mirrors the save layout: the target field shows "target" for a message and "body"
            // for a link.
            inputTarget.setText(action.optString(message ? "target" : "body"));
            inputMessage.setText(message ? action.optString("body") : "");
        }
    }

    @Override
    public void onDestroyView() {
        inputText = null;
        // Only inputText is nulled. It is the field the pending profile callback checks to tell
        // whether the view still exists.
        super.onDestroyView();
    }
}
