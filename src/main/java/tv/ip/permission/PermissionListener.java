package tv.ip.permission;

import java.util.ArrayList;

/**
 * The answer to a request for runtime permissions.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
