/*
 * Loads the address from the "url" extra into a WebView and shows a progress bar until the page
 * finishes loading. The agree button returns RESULT_OK, while the close button finishes with no
 * result set, which Android reports to the caller as RESULT_CANCELED.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.ip.my.R;
import tv.ip.my.util.Logger;

public class MyViewTerms extends MyBaseActivity {
	
    private ProgressBar progress;
    private WebView webView;
    private WebSettings webSettings;
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the base class sees it while it runs;
		// mReconnectOnForeground is assigned only after that call.
		needRegisteredUser = false;
		super.onCreate(savedInstanceState);
		mReconnectOnForeground = false;
		setContentView(R.layout.activity_view_terms);

        progress = findViewById(R.id.loadingInfo);
        
        //get webview 
        webView = findViewById(R.id.web_view);

        //Zoom function
        webSettings = webView.getSettings();
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // wide viewport is require for get zoom out function
        webSettings.setUseWideViewPort(true); 
        // JavaScript, file access, DOM storage and database storage are all turned on for whatever
        // page the url extra names.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Initial scale 100 means 100 percent.
        webView.setInitialScale(100);
        
		//hide progress bar when the page finishes loading
		webView.setWebViewClient(new WebViewClient(){
            // May fire on every finished load; the bar is hidden on the first and never shown
            // again.
            @Override
            public void onPageFinished(WebView view, String url) {
                //hide progress
                progress.setVisibility(View.GONE);
            }
        });
		
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
            	Logger.log("WEBVIEWLOG", cm.message() + " -- From line "
            	                     + cm.lineNumber() + " of "
            	                     + cm.sourceId());
                return super.onConsoleMessage(cm);
             }
        });

		String url = getIntent().getStringExtra("url");
		
        //load url
        webView.loadUrl(url);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });

        findViewById(R.id.btn_terms_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The result intent carries no data; callers only get the result code.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
        });
        
	}
}
