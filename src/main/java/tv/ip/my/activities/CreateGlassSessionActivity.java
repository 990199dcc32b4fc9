package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.TextView;

import tv.ip.my.R;

/**
 * For accounts with glass privileges (the drawer opens it): tells what to enter on the glasses to
 * sign in with this account, its nick and the realtime server.
 */
public class CreateGlassSessionActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_glass_session);

        setUpAppBar(getString(R.string.create_glass_session));

        ((TextView) findViewById(R.id.txt_message)).setText(getString(R.string.glass_session_message,
                mAppController.getAppSettings().getUserInfo().getNick(),
                mAppController.getAppSettings().getIrmServer(),
                mAppController.getAppSettings().getIrmServerPort()));
    }
}
