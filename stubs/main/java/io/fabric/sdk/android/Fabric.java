// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: only the members
// the app calls. Nothing starts it here, so it never reports being initialized.
package io.fabric.sdk.android;

public class Fabric {
    public static boolean isInitialized() {
        return false;
    }
}
