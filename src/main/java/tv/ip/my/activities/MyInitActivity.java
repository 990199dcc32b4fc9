/*
 * Startup dispatcher that sends the user to the main screen or to registration, or simply closes,
 * and then finishes in each case. A launcher MAIN intent that arrives while the app is already
 * running and this activity is not the task root just finishes, leaving the existing task in
 * front. Registered, active users get their credentials set and go to the main screen, unless a
 * non-guest has no user name yet; everyone else goes to registration. On Glass builds both targets
 * are looked up by class name.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;

public class MyInitActivity extends AppCompatActivity {
    private AppController mAppController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uri);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Log.d("INITLOG", "MyInitActivity: isTaskRoot: " + isTaskRoot());
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Log.d("INITLOG", "MyInitActivity: intentAction: " + intentAction);

        mAppController = AppController.getInstance();
        Log.d("INITLOG", "MyInitActivity: getCurrentState: " + mAppController.getCurrentState());
        if (!isTaskRoot() &&
                mAppController.getCurrentState() != AppController.AppState.UNKNOW &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
            Log.d("INITLOG", "MyInitActivity: finish");
            finish();

            return;
        }

        if (isRegistered()) {
            mAppController.setCredentials();

            if(!mAppController.isGuest()) {
                if(mAppController.getAppSettings().getUserInfo().getUserName() == null || mAppController.getAppSettings().getUserInfo().getUserName().isEmpty()) {
                    loadRegistrationActivity();
                    return;
                }
            }

            loadMainActivity();
        } else {
            loadRegistrationActivity();
        }
    }

    private boolean isRegistered() {
        return mAppController.getAppSettings().getUserInfo().isRegisteredAndActive();
    }

    /**
     * Returns SIP_CHANNEL only when SINGLE_AUTH_EXTRA is present, whatever that extra's value is.
     */
    private String getChannelIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("SINGLE_AUTH_EXTRA")) {
            return getIntent().getStringExtra("SIP_CHANNEL");
        }

        return null;
    }

    private void loadMainActivity() {
        SharedPreferences preferences = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        // close_app is a one-time flag. It is removed before finishing, so only this one start
        // skips the main screen.
        boolean closeApp = preferences.getBoolean("close_app", false);
        if (closeApp) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("close_app");
            editor.apply();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();

            return;
        }

        String autoConnectChannel = getChannelIntent();
        // The literal string "null", in any case, is treated the same as no channel.
        if (autoConnectChannel != null && !autoConnectChannel.equalsIgnoreCase("null")) {
            AppController.getInstance().setChannel(autoConnectChannel);
        }

        try {
            Intent intentNewActivity;
            if(AppSettings.IsGlass()) {
                intentNewActivity = new Intent(this, Class.forName("tv.ip.my.activities.GlassMainActivity"));
            } else {
                intentNewActivity = new Intent(this, MyMainActivity.class);
            }

            // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back on the
            // main screen does not return here.
            intentNewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intentNewActivity);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        finish();
    }

    private void loadRegistrationActivity() {
        try {
            Intent intent;
            if(AppSettings.IsGlass()) {
                intent = new Intent(this, Class.forName("tv.ip.my.activities.GlassRegistrationActivity"));
            } else {
                intent = new Intent(this, MyRegistrationActivity.class);
            }

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            // Registration opens the channel of SINGLE_AUTH_EXTRA/SIP_CHANNEL once the user is in.
            intent.putExtras(getIntent());
            this.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        finish();
    }
}
