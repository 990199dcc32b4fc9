package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.ip.my.R;

/**
 * Base of the in-app browsers: a toolbar, a WebView with JavaScript and a loading bar. The page to
 * open comes in the "href" extra (mainUrl); the subclass decides how to load it, and hears of
 * finished pages, links and errors through the onMy* hooks.
 */
public class MyBaseWebViewActivity extends MyBaseActivity {

    protected WebView webView;
    protected String mainUrl;
    protected Toolbar appBar;
    protected ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        appBar = setUpAppBar("");

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                appBar.setTitle(view.getTitle());
                onMyPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onMyShouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onMyReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        mainUrl = getIntent().getStringExtra("href");
    }

    protected void onMyPageFinished(WebView view, String url) {
    }

    /** True when the subclass has handled the link; false lets the WebView load it. */
    protected boolean onMyShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    protected void onMyReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /** Back walks the page history before it leaves the screen. */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /**
     * The object a page reaches as window.myiptvAppInterface.
     */
    public abstract static class AbstractWebAppInterface {

        public AbstractWebAppInterface(Context context) {
        }

        @JavascriptInterface
        public abstract void close();

        @JavascriptInterface
        public abstract String getNick();

        @JavascriptInterface
        public abstract String getObject(String type);

        @JavascriptInterface
        public abstract void sendObject(String type, String json);
    }
}
