/*
 * Shows one tutorial page by inflating whatever layout id newInstance put in the fragment's
 * arguments.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tutorial: it shows the layout it was made with.
 */
public class TutorialFragment extends Fragment {

    private static final String ARG_LAYOUT = "layout";

    public static TutorialFragment newInstance(int layoutResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        // The id goes in the arguments rather than a field because the system recreates fragments
        // through the no-argument constructor and gives them back their saved arguments.
        args.putInt(ARG_LAYOUT, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
