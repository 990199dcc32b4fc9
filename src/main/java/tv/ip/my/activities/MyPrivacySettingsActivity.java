/*
 * Keeps one switch in step with the stored sharing flag. onResume reads the flag, first forcing it
 * off when device location is disabled, and each change goes through setSharingLocation, which
 * resets the location time, saves the flag and sets the switch. Turning the switch on does not
 * share at once: it asks for the location permissions, and the listener turns sharing on when they
 * are granted and off when they are denied. After a grant with device location still off, a dialog
 * offers the system settings; cancelling turns sharing off again, while going to settings leaves
 * it on for onResume to check on return.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.controller.UserInfo;
import tv.ip.permission.PermissionListener;

/**
 * What the user shares with others: whether the user's location is shared, as on the profile
 * screen.
 */
public class MyPrivacySettingsActivity extends MyBaseActivity {
    private SwitchCompat btnLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);

        Toolbar appBar = findViewById(R.id.app_bar);
        appBar.setTitle(R.string.privacy);
        appBar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnLocation = findViewById(R.id.btn_switch_location);
        // A click listener rather than a checked-change listener, so the setChecked calls this
        // screen makes itself do not start a new request.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the click arrives, isChecked already holds the new state.
                if (btnLocation.isChecked()) {
                    requestPermission(mLocationPermissionListener, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    setSharingLocation(false);
                    // As on the profile screen, receivers of "SET_LOCATION" clear the location.
                    Intent intent = new Intent("SET_LOCATION");
                    intent.putExtra("EXTRA_LONGITUDE", 0.0);
                    intent.putExtra("EXTRA_LATITUDE", 0.0);
                    LocalBroadcastManager.getInstance(MyPrivacySettingsActivity.this).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
        // Location turned off on the device stops the sharing.
        if (!mAppController.hasSystemLocationEnabled()) {
            userInfo.setIsSharingLocation(false, true);
        }
        btnLocation.setChecked(userInfo.isSharingLocation());
    }

    private void setSharingLocation(boolean sharing) {
        mAppController.getAppSettings().resetLocationTime();
        mAppController.getAppSettings().getUserInfo().setIsSharingLocation(sharing, true);
        btnLocation.setChecked(sharing);
    }

    private PermissionListener mLocationPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Sharing is turned on before device location is checked; the dialog's cancel button
            // undoes it.
            setSharingLocation(true);
            if (!mAppController.hasSystemLocationEnabled()) {
                mAlertDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                        .setTitle(R.string.enable_location)
                        .setMessage(R.string.enable_location_message)
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No result is awaited; onResume checks device location again when
                                // the user returns and turns sharing off if it is still disabled.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSharingLocation(false);
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            setSharingLocation(false);
        }
    };
}
