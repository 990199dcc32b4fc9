/*
 * Hosts a marketplace page in the base web view activity with the toolbar hidden. An optional
 * bearer token from the launching intent is sent as an Authorization header. Links to the
 * marketplace admin host are reloaded here with that header, and back history is cleared after
 * certain order cart and done pages finish loading. A JavaScript bridge lets the page close the
 * screen or return a result string to the caller.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tv.ip.my.util.Logger;

public class MarketplaceWebViewActivity extends MyBaseWebViewActivity {

    private static final String TAG = "MarketplaceWebViewActivity";

    private Map<String, String> extraHeaders = new HashMap<>();
    private List<String> urlsToClearHistory = new ArrayList<>();

    @Override
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "token" extra the header map stays empty, so pages load with no Authorization
        // header.
        String token = getIntent().getStringExtra("token");
        if (token != null) {
            extraHeaders.put("Authorization", "Bearer " + token);
        }

        appBar.setVisibility(View.GONE);

        // These regexes cover order pages whose id and query use only the listed characters. Each
        // pattern must match the entire finished URL.
        urlsToClearHistory.add("https://admin.marketplace.example/webview/order/[-a-zA-Z0-9]*/cart[-a-zA-Z0-9?=&]*");
        urlsToClearHistory.add("https://admin.marketplace.example/webview/order/[-a-zA-Z0-9]*/done[-a-zA-Z0-9?=&]*");


        webView.addJavascriptInterface(new MarketplaceWebViewActivity.WebAppInterface(this), "myiptvAppInterface");
        webView.loadUrl(mainUrl, extraHeaders);

        // Moves the progress bar down by 24 dp converted to pixels. At a density of 2.0 that is 48
        // px.
        int pxDiff = 24;
        float density = getResources().getDisplayMetrics().density;
        float offset = pxDiff * density;

        progressBar.setY(offset);
    }

    @Override
    protected void onMyPageFinished(WebView view, String url) {
        super.onMyPageFinished(view, url);
        for (String pattern : urlsToClearHistory) {
            // Escapes slashes and dots before matching, so the host's dots match only a literal
            // dot. Matcher.quoteReplacement keeps the backslash from being read as a replacement
            // escape. Because String.matches needs the whole URL to match, a query containing
            // characters outside the class, such as '%', does not clear history.
            String urlPattern = pattern.replaceAll("/", Matcher.quoteReplacement("\\/"));
            urlPattern = urlPattern.replaceAll("\\.", Matcher.quoteReplacement("\\."));
            if (url.matches(urlPattern)) {
                webView.clearHistory();
            }
        }
    }

    @Override
    protected boolean onMyShouldOverrideUrlLoading(WebView view, String url) {
        super.onMyShouldOverrideUrlLoading(view, url);
        // Compares hosts without regard to case. A URL with no host yields null and returns false,
        // as does any other host.
        String host = Uri.parse(url).getHost();
        if (host != null && host.equalsIgnoreCase("admin.marketplace.example")) {
            view.loadUrl(url, extraHeaders);
            return true;
        }
        return false;
    }

    public class WebAppInterface extends AbstractWebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            super(c);
            mContext = c;
        }

        @Override
        @JavascriptInterface
        public String getNick() {
            return null;
        }

        @Override
        @JavascriptInterface
        public void close() {
            finish();
        }

        @Override
        @JavascriptInterface
        public String getObject(String type) {
            return "{}";
        }

        @Override
        @JavascriptInterface
        public void sendObject(String type, String message) {
            Logger.log("MyApplication", "sendObject: " + message);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("data", message);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
