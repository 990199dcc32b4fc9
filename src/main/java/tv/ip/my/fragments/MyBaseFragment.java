package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.ip.my.controller.AppController;

/**
 * Base of the app's fragments: gives them the AppController.
 */
public class MyBaseFragment extends Fragment {

    protected AppController mAppController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppController = AppController.getInstance();
    }
}
