/*
 * Shows the web page of an event the channel announces. newInstance stores the URL in the
 * arguments, and onCreateView loads it in a WebView with JavaScript enabled, under the channel
 * event page title.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.ip.my.R;

/**
 * The page of an event that the channel announces (CTCP "EVENT <url>"), over the channel screen.
 */
public class ChannelEventFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static ChannelEventFragment newInstance(String url) {
        ChannelEventFragment fragment = new ChannelEventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        // Kept in the arguments, so the URL is still there when the system recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_event, container, false);
        Panels.setup(this, view, R.string.channel_event_page_title);
        WebView webView = view.findViewById(R.id.event_web_view);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }
}
