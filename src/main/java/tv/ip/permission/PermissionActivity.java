package tv.ip.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A screen without a face that asks the system for runtime permissions and tells the listener of
 * the request the outcome. Start it with request().
 */
public class PermissionActivity extends AppCompatActivity {

    public static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_PERMISSIONS = 1;

    /** The listener of the request in progress (a listener cannot travel in an Intent). */
    private static PermissionListener sListener;

    /**
     * Tells the listener at once when every permission is held; otherwise starts activityClass
     * (this class or a subclass declared in the manifest) to ask for the missing ones.
     */
    public static void request(Context context, Class<? extends PermissionActivity> activityClass,
                               PermissionListener listener, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!Permission.hasPermission(context, permission))
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        sListener = listener;
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the system request is already on screen.
        if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        // An interrupted request comes back empty: nothing was granted.
        if (permissions.length == 0)
            denied.addAll(Arrays.asList(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)));
        PermissionListener listener = sListener;
        sListener = null;
        finish();
        if (listener != null) {
            if (denied.isEmpty())
                listener.onPermissionGranted();
            else
                listener.onPermissionDenied(denied);
        }
    }
}
