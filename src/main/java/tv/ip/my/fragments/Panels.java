package tv.ip.my.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tv.ip.my.R;

/**
 * The title bar of the panels the channel screen opens over itself (layout panel_title): its
 * title, and the close button that takes the panel off the back stack.
 */
final class Panels {

    private Panels() {
    }

    static void setup(final Fragment panel, View view, int title) {
        ((TextView) view.findViewById(R.id.panel_title)).setText(title);
        view.findViewById(R.id.btn_close_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(panel);
            }
        });
    }

    static void close(Fragment panel) {
        if (panel.getActivity() == null) {
            return;
        }
        View focus = panel.getActivity().getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) panel.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        panel.getActivity().getSupportFragmentManager().popBackStack();
    }
}
