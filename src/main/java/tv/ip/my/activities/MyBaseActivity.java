package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

/**
 * Base of the app's screens. It hands them the AppController, keeps the screen's event handler
 * (createAppEventsHandler) registered with it while the screen lives, holds the screen's alert
 * and progress dialogs, and offers the actions many screens share: asking for permissions,
 * entering a channel, the registration and unsupported-platform screens, the location, the
 * server switch and the sponsor notice.
 */
public class MyBaseActivity extends AppCompatActivity implements DialogInfo.DialogInfoListener {

    private static final int MAS_REQUEST_TIMEOUT_MS = 10000;

    protected AppController mAppController;
    protected AlertDialog mAlertDialog;
    protected DialogInfo mProgressDialog;
    /** True between onResume and onPause. */
    protected boolean isResumed = false;
    /** Keeps the event handler registered while the screen is in the background. */
    protected boolean mKeepAppEventsOnBackground = false;
    /** Reconnects the realtime engine whenever the screen comes to the foreground. */
    protected boolean mReconnectOnForeground = true;
    /** Sends the user to registration when this screen opens without a registered account. */
    protected boolean needRegisteredUser = true;
    /** Opens the people-around screen once the next location has been sent. */
    protected boolean mOpenLookAround = false;
    /** The fragments that follow the channel's media (VideoFragment adds itself). */
    protected List<MyVideoActivity.ChannelActivityInterface> delegateList = new ArrayList<>();

    private AppControllerEvents mAppEvents;
    private boolean mAppEventsRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppController = AppController.getInstance();
        mAppEvents = createAppEventsHandler();
        registerAppEvents();
    }

    /** The handler is back before AppController tells the app came to the foreground. */
    @Override
    protected void onStart() {
        registerAppEvents();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (needRegisteredUser && !mAppController.isRegistered()) {
            loadRegistrationActivity();
            finish();
            return;
        }
        // Starts the engine again when it is not running for the signed-in user.
        if (mReconnectOnForeground)
            mAppController.setCredentials();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    /** The handler leaves after AppController told the app went to the background. */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mKeepAppEventsOnBackground)
            unregisterAppEvents();
    }

    @Override
    protected void onDestroy() {
        unregisterAppEvents();
        dismissDialogs();
        super.onDestroy();
    }

    private void registerAppEvents() {
        if (mAppEvents != null && !mAppEventsRegistered) {
            mAppController.addDelegate(mAppEvents);
            mAppEventsRegistered = true;
        }
    }

    private void unregisterAppEvents() {
        if (mAppEventsRegistered) {
            mAppController.removeDelegate(mAppEvents);
            mAppEventsRegistered = false;
        }
    }

    /**
     * The screen's handler of the AppController events. This one shows the base reactions to the
     * connection and API request events; screens override it to handle more.
     */
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }

            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams params) {
                appControllerEventsOnMASRequestStarted(params);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams params) {
                appControllerEventsOnMASRequestCompleted(params);
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                showSponsorInfo(showNotification, isSponsored, operator, true);
            }
        };
    }

    //
    // Base reactions to the AppController events
    //

    /** No network: nothing the progress dialog waits for can arrive. */
    protected void appControllerEventsOnOffline() {
        dismissProgressDialog();
    }

    /** The realtime connection dropped: the progress dialog is closed. */
    protected void appControllerEventsOnDisconnected() {
        dismissProgressDialog();
    }

    /** An API request started: the wait dialog shows until it completes or times out. */
    protected void appControllerEventsOnMASRequestStarted(NotificationParams params) {
        if (isFinishing())
            return;
        dismissProgressDialog();
        mProgressDialog = DialogInfo.getDialog(this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_REQUEST_TIMEOUT_MS);
        DialogInfo.show(mProgressDialog, this);
    }

    protected void appControllerEventsOnMASRequestCompleted(NotificationParams params) {
        dismissProgressDialog();
    }

    /** The API server refused the account's credentials. */
    protected void appControllerEventsOnMASMissingAuthentication() {
        dismissDialogs();
        if (isFinishing())
            return;
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.authentication_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The server no longer accepts this version: offers the store page of the app. */
    protected void deprecatedAppVersionDetected() {
        dismissDialogs();
        if (isFinishing())
            return;
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.deprecated_app_version)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Tells the user whether the connection now runs on the operator's sponsored data; operator,
     * when known, is named.
     */
    protected void showSponsorInfo(boolean showNotification, boolean isSponsored, String operator, boolean longDuration) {
        if (!showNotification || isFinishing())
            return;
        String text;
        if (!isSponsored)
            text = getString(R.string.not_sponsored_connection);
        else if (operator != null && !operator.isEmpty())
            text = getString(R.string.sponsored_connection_by, operator);
        else
            text = getString(R.string.sponsored_connection);
        Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    //
    // Dialogs
    //

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dialogInfo, boolean withErrors) {
        if (withErrors)
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /** Closes the screen's alert and progress dialogs. */
    public void dismissDialogs() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        dismissProgressDialog();
    }

    //
    // Shared actions
    //

    /**
     * Tells the listener at once when the app holds every permission; otherwise asks the user
     * through PermissionActivity.
     */
    public void requestPermission(PermissionListener listener, String... permissions) {
        tv.ip.permission.PermissionActivity.request(this, PermissionActivity.class, listener, permissions);
    }

    /** Opens the channel screen on the channel; topic may be null. */
    public void requestEnterChannel(String channel, String topic) {
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        intent.putExtra("EXTRA_CHANNEL_TOPIC", topic);
        startActivity(intent);
    }

    /** Starts registration in a new task, so nothing of the current account stays behind. */
    public void loadRegistrationActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, AppSettings.IsGlass() ? "tv.ip.my.activities.GlassRegistrationActivity"
                : "tv.ip.my.activities.MyRegistrationActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Shows the screen that tells the CPU is not supported. */
    public void loadMissingPlatform() {
        startActivity(new Intent(this, MissingPlatform.class));
    }

    /**
     * Would hand the push service's token to the API server. This build has no push service (no
     * registry serves one) and AppController no member that sends a token, so there is nothing to
     * check.
     */
    public void checkPushToken() {
    }

    /**
     * Sends the device's last known location when the user shares it, then opens the people
     * around if mOpenLookAround asks for it.
     */
    public void updateLocation() {
        if (!mAppController.getAppSettings().getUserInfo().isSharingLocation())
            return;
        requestPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location location = null;
                try {
                    for (String provider : locationManager.getProviders(true)) {
                        Location last = locationManager.getLastKnownLocation(provider);
                        if (last != null && (location == null || last.getTime() > location.getTime()))
                            location = last;
                    }
                } catch (SecurityException e) {
                    return;
                }
                if (location == null)
                    return;
                mAppController.setLocation(location.getLatitude(), location.getLongitude());
                if (mOpenLookAround) {
                    mOpenLookAround = false;
                    startActivity(new Intent(MyBaseActivity.this, MyNearbyUserList.class));
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                mOpenLookAround = false;
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the user switch the realtime server. */
    public void changeServers() {
        mAppController.changeIrmServer(this);
    }

    /**
     * The layout's app_bar becomes the action bar, with the title and the Up arrow; returns it.
     */
    protected Toolbar setUpAppBar(CharSequence title) {
        Toolbar appBar = findViewById(R.id.app_bar);
        appBar.setTitle(title);
        setSupportActionBar(appBar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return appBar;
    }

    /** No screen names a parent: Up, when a screen shows it and leaves it unhandled, closes the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    public void showToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.show();
    }

    /** Full screen: status and navigation bars hidden until the user swipes them back. */
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    //
    // Hooks the screens' fragments call.
    //

    /** A profile shown over the screen was closed. */
    public void onProfileClose() {
    }

    public void onChannelFragmentAttach(MyMainActivity.MainFragmentsInterface channelFragment) {
    }

    public void addDelegate(MyVideoActivity.ChannelActivityInterface delegate) {
        if (!delegateList.contains(delegate))
            delegateList.add(delegate);
    }

    public void removeDelegate(MyVideoActivity.ChannelActivityInterface delegate) {
        delegateList.remove(delegate);
    }
}
