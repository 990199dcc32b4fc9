/*
 * Lets the user enter an inviter code to gain an extra life and submits it to the user-details
 * service. While the user types, a one-second debounce on a Handler delays a server check of the
 * code, and the result appears as a colored hint under the field. Sending, by the IME send action
 * or the button, posts the trimmed code, shows a blocking progress dialog with a 10-second timeout
 * and closes the activity on success. Network callbacks may arrive off the main thread, so every
 * view update is posted through runOnUiThread.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.NotificationParams;

public class GetExtraLifeActivity extends MyBaseActivity {
    private View mInvitationCodeView;
    private EditText mInvitationCodeInput;

    private TextView mErrorInvitationCode;
    private ProgressBar mProgressVerifyInvitationCode;

    // invitation code timer
    private Handler invitationCodeTypingTimerHandler = new Handler();
    /**
     * Posted with a delay on each keystroke and removed before each repost, so only the last pause
     * of one second in typing reaches the server.
     */
    private Runnable invitationCodeStopTypingRunnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_invitation_code_screen);

        TextView msgLabel = findViewById(R.id.invitation_code_message);
        String styledMessage = getString(R.string.registration_extra_life_html_msg);
        // The color int is ARGB, so "%x" gives eight hex digits and substring(2) drops the alpha
        // byte; for example 0xFF2196F3 formats as "ff2196f3", becoming "#2196f3" in the HTML.
        styledMessage = styledMessage.replaceAll("#COLOR#", "#" + (String.format("%x", AppController.getColor(this, R.color.mainColor)).substring(2)));
        Log.d("REGISTRATIONLOG",styledMessage);
        msgLabel.setText(Html.fromHtml(styledMessage));

        mInvitationCodeInput = findViewById(R.id.txt_invitation_code);
        mInvitationCodeView = findViewById(R.id.invitation_code_view);

        mErrorInvitationCode = findViewById(R.id.error_profile_invitation);
        mProgressVerifyInvitationCode = findViewById(R.id.progress_profile_invitation);


        invitationCodeStopTypingRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, not when it was posted, so the check
                // always uses the latest text.
                mAppController.getMyServicesController().verifyNick(mInvitationCodeInput.getText().toString() ,new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInvitationCodeHint(R.color.nick_hint_success, R.string.invitation_hint_available);
                                mProgressVerifyInvitationCode.setVisibility(View.GONE);
                            }
                        });


                    }

                    @Override
                    public void onError(@Nullable final ResponseError error, @Nullable Object tag, NotificationParams.NotificationType notificationType) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a 404 shows the unavailable hint; any other error just
                                // hides the spinner and leaves no hint.
                                if (error != null && error.getCode() == 404) {
                                    showInvitationCodeHint(R.color.nick_hint_error, R.string.invitation_hint_unavailable);
                                }
                                mProgressVerifyInvitationCode.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };


        mInvitationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text hides the old hint, shows the spinner and restarts the
                // one-second timer.
                if (s.length() >= 1) {
                    mErrorInvitationCode.setVisibility(View.GONE);
                    mProgressVerifyInvitationCode.setVisibility(View.VISIBLE);
                    invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
                    invitationCodeTypingTimerHandler.postDelayed(invitationCodeStopTypingRunnable, 1000);
                    mErrorInvitationCode.setVisibility(View.GONE);
                } else {
                    // Clearing the field cancels a pending check so no hint shows for empty input.
                    invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
                    mErrorInvitationCode.setVisibility(View.GONE);
                    mProgressVerifyInvitationCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInvitationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action submits; returning true consumes it so the keyboard does
                // not handle it again.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    registerInvitation();
                    return true;
                }
                return false;
            }
        });

        Button btn = findViewById(R.id.registerFinish);
        btn.setText(R.string.send);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerInvitation();
            }
        });
    }

    /**
     * The same TextView serves as success or error hint; only its text and color change.
     */
    private void showInvitationCodeHint(int resColor, int resText) {

        mErrorInvitationCode.setText(getString(resText));
        mErrorInvitationCode.setTextColor(AppController.getColor(GetExtraLifeActivity.this, resColor));

        mErrorInvitationCode.setVisibility(View.VISIBLE);
    }


    /**
     * Sends the code as JSON of the form {"inviter": "<code>"} together with the device id and
     * password from the stored user info.
     */
    public void registerInvitation() {
        // Trimmed here but not in the typing check, so surrounding spaces count during the check
        // and not at submit.
        String inviter = mInvitationCodeInput.getText().toString().trim();
        JSONObject postData;
        try {
            postData = new JSONObject();
            postData.put("inviter", inviter);
            // Shown before the request so the user cannot resubmit while it is pending; 10000 is
            // the timeout passed to DialogInfo.
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
            UserInfo user = mAppController.getAppSettings().getUserInfo();

            mAppController.getMyServicesController().setUserDetails(postData.toString(),user.getDeviceId(),user.getDevicePassword(), new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                    // On success the pending profile-completion flag is removed and inviting for a
                    // life is turned off before the screen closes, so neither prompt returns.
                    MyDatabaseHelper.getInstance().removeConfigValue("need_complete_profile_key");
                    mAppController.getAppSettings().setCanInviteForLife(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialogs();
                            GetExtraLifeActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onError(@Nullable final ResponseError error, @Nullable Object tag, NotificationParams.NotificationType notificationType) {
                    try {
                        if (error != null && error.getResponse() != null){
                            new JSONArray((String)error.getResponse());
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialogs();
                        }
                    });

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any current dialog first so mProgressDialog never drops a dialog that is still on
     * screen.
     */
    private void showDialog(DialogInfo.DialogType type, int timeout) {
        dismissProgressDialogs();
        mProgressDialog = DialogInfo.getDialog(this, type, timeout);
        DialogInfo.show(mProgressDialog, this);
    }

    /**
     * Nulls the field after dismissing so a second call does nothing.
     */
    private void dismissProgressDialogs() {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }
}
