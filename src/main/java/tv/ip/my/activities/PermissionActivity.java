/*
 * Extends the permission screen so the shared AppController is flagged as requesting a permission
 * from creation until destruction, and registers an empty AppControllerEvents delegate with it
 * while the activity lives.
 */
package tv.ip.my.activities;

import android.os.Bundle;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;

public class PermissionActivity extends tv.ip.permission.PermissionActivity {

    protected AppController mAppController;
    protected AppControllerEvents mAppEvents;
    private boolean mAppEventsAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Get AppController Instance */
        mAppController = AppController.getInstance();

        mAppEvents = new AppControllerEvents() {};

        mAppController.setRequestingPermission(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag keeps repeated onResume calls from adding the delegate more than once;
        // onDestroy removes it.
        if (!mAppEventsAdded) {
            mAppController.addDelegate(mAppEvents);
            mAppEventsAdded = true;
        }
    }

    @Override
    protected void onDestroy() {
        mAppController.removeDelegate(mAppEvents);
        mAppController.setRequestingPermission(false);
        super.onDestroy();
    }

}
