/*
 * Shows the web chat settings screen, where a switch turns web chat on or off and a logout button
 * ends the current web chat session. The switch writes the setting and tells AppController to
 * enable or disable web chat. The logout button is visible only while a valid session exists; this
 * is checked once in onCreate and then every two seconds by a handler loop that onDestroy stops.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import tv.ip.my.R;

public class WebChatSettingsActivity extends MyBaseActivity {
    private Toolbar mAppBar;
    private SwitchCompat btnEnableWebchat;
    private Button btnLogout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.activity_webchat_settings);

        mAppBar = findViewById(R.id.app_bar);
        if (mAppBar != null) {
            mAppBar.setTitle(getString(R.string.web_chat));

            setSupportActionBar(mAppBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        btnEnableWebchat = findViewById(R.id.switch_webchat_enabled);
        btnLogout = findViewById(R.id.btn_logout);

        // The switch starts from the stored setting. By the time the click handler runs, the
        // switch has already toggled, so isChecked gives the new value.
        btnEnableWebchat.setChecked(mAppController.getAppSettings().isWebchatEnabled());
        btnEnableWebchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = btnEnableWebchat.isChecked();
                mAppController.getAppSettings().setWebchatEnabled(isChecked);
                mAppController.enableWebChat(isChecked);
            }
        });

        if (mAppController.hasValidWebChatSession()) {
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            btnLogout.setVisibility(View.GONE);
        }

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAppController.logoutWebChat();
            }
        });

        // Starts the polling loop two seconds after creation; onDestroy removes the runnable.
        verifyLoginHandler.postDelayed(verifyLoginRunnable, 2000);
    }

    /**
     * Created during construction on the main thread, so the runnable runs on the UI thread and
     * may touch views.
     */
    private Handler verifyLoginHandler = new Handler();
    private Runnable verifyLoginRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WEBCHATLOG", "verifyLoginRunnable");
            if (mAppController.hasValidWebChatSession()) {
                btnLogout.setVisibility(View.VISIBLE);
            } else {
                btnLogout.setVisibility(View.GONE);
            }

            // Removing pending copies before reposting keeps exactly one check queued, each two
            // seconds after the previous one.
            verifyLoginHandler.removeCallbacks(verifyLoginRunnable);
            verifyLoginHandler.postDelayed(verifyLoginRunnable, 2000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the loop so the runnable no longer updates the button after the activity is
        // destroyed.
        verifyLoginHandler.removeCallbacks(verifyLoginRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this screen, returning to whatever opened it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
