/*
 * Shows the page at mainUrl in a WebView and chooses how to open it by matching the URL against
 * three fixed host lists. A white-listed page loads through a gateway URL with a Basic
 * Authorization header and keeps the JavaScript bridge. A black-listed page goes to an external
 * app chooser, an app host goes to MyUriActivity, and any other page loads directly with the
 * bridge removed. The bridge's sendObject stores an invite link and opens a user picker, and
 * onActivityResult then sends that link as a chat message to each chosen user.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.util.NotificationParams;

public class MyWebViewActivity extends MyBaseWebViewActivity {

    private static final String TAG = "MyWebViewActivity";

    /* Back up of Menu */
    private Menu mMenu = null;
    /**
     * Request code that ties the user picker started by sendObject to its result in
     * onActivityResult.
     */
    private final int ACTION_CHOSE_MEMBERS = 100;

    /**
     * Starts from the intent extra and is forced on for white-listed pages; onCreateOptionsMenu
     * reads it to show or hide the chat item.
     */
    private boolean enableChat = false;
    private boolean enableInvite = false;
    private boolean isWhiteList = false;
    /**
     * Holds the last error code passed to onMyReceivedError.
     */
    private int error = 0;

    /**
     * Set by the bridge's sendObject to "link=" plus the page's JSON, then parsed into one
     * ChatMessage per chosen user; it stays empty until sendObject runs.
     */
    private String baseInviteUrl = "";
    /**
     * Entries are host or host-and-path prefixes with no trailing slash; matching appends the "/"
     * so "arcade.example" does not also match "arcade.examplex".
     */
    private Set<String> whiteListHosts = new HashSet<String>();
    private Set<String> blackListHosts = new HashSet<String>();
    private Set<String> appHosts = new HashSet<String>();

    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a URL there is nothing to load, so the activity closes before the WebView is
        // touched.
        if (mainUrl == null) {
            finish();
            return;
        }

        whiteListHosts.add("gamesportal.example/games");
        whiteListHosts.add("arcade.example");

        blackListHosts.add("quizzes.example");

        appHosts.add("download.appsite.example");
        appHosts.add("install.appsite.example");
        appHosts.add("stream.appsite.example");
        appHosts.add("live.appsite.example");
        appHosts.add("messages.appsite.example");
        appHosts.add("voice.appsite.example");
        appHosts.add("video.appsite.example");

        Intent intent = getIntent();
        enableChat = intent.getBooleanExtra("enableChat", false);

        this.webView.clearCache(false);

        /* Expose JS Interface */
        try {
            // The bridge is added before the lists are checked, and the branch for unlisted pages
            // removes it again.
            webView.addJavascriptInterface(new WebAppInterface(this), "myiptvAppInterface");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri mainUri = Uri.parse(mainUrl);
        String scheme = mainUri.getScheme();
        if (scheme == null) {
            scheme = "http";
        }
        scheme=scheme+"://";

        // Strip the scheme, query and fragment so the host lists can be matched by prefix, up to a "/"
        String host = mainUrl.replace(scheme, "").toLowerCase().replaceFirst("[?#].*", "") + "/";

        for (String white : whiteListHosts) {
            if (host.startsWith(white + "/")) {
                isWhiteList=true;
                break;
            }
        }

        boolean isBlackList = false;
        boolean myApp = false;
        // The lists are tried in the order white, black, app, so a URL matching more than one
        // takes the first; a black-listed URL is never tested against the app list.
        if (!isWhiteList) {
            for (String black : blackListHosts) {
                if (host.startsWith(black + "/")) {
                    isBlackList=true;
                    break;
                }
            }

            if (!isBlackList) {
                for (String app : appHosts) {
                    if (host.startsWith(app + "/")) {
                        myApp=true;
                        break;
                    }
                }
            }
        }

        if (isWhiteList) {
            // The page URL, the current channel and the user nick become query parameters that the
            // Builder encodes.
            Uri base = new Uri.Builder().scheme("https").encodedAuthority("gateway.example/webapp")
                    .appendQueryParameter("url", mainUrl)
                    .appendQueryParameter("channel", mAppController.getChannel())
                    .appendQueryParameter("user", mAppController.getAppSettings().getUserInfo().getNick())
                    .build();

            Map<String, String> headers = new HashMap<String, String>();
            // The credential is the device id and the SHA-1 hex of the device password joined by a
            // colon, Base64-encoded without line breaks as HTTP Basic authentication expects.
            String digest = String.format(Locale.ENGLISH, "%s:%s",
                                            mAppController.getAppSettings().getUserInfo().getDeviceId(),
                                            getDevicePassword());
            String auth = "Basic " + Base64.encodeToString(digest.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);

            String url = base.toString();

            Log.d("MyApplication", "onCreate: " + url);

            webView.loadUrl(url, headers);

            // White-listed pages always get the chat menu item, whatever the intent extra said.
            enableChat = true;

        } else if (isBlackList) {
            // finish runs only if startActivity succeeds; if it throws, the activity stays open
            // with nothing loaded.
            try {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, mainUri);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent1, "Abrir com ..."));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (myApp) {
            try {
                // Hands the unchanged URI to MyUriActivity, and this activity closes only if that
                // start succeeds.
                Intent intent1 = new Intent(this, MyUriActivity.class);
                intent1.setData(mainUri);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("MyApplication", "onCreate: " + mainUrl);
            // A page off the lists gets no bridge to the app
            webView.removeJavascriptInterface("myiptvAppInterface");
            webView.loadUrl(mainUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_webview, menu);

        try {
            MenuItem item_chat = menu.findItem(R.id.action_chat);
            MenuItem item_chrome = menu.findItem(R.id.open_in_chrome);
            MenuItem item_share = menu.findItem(R.id.share);

            if (enableChat) {
                item_chat.setVisible(true);
            } else {
                item_chat.setVisible(false);
            }

            // A listed page, matched in onCreate, is not offered outside the app
            if (isWhiteList) {
                item_chrome.setVisible(false);
                item_share.setVisible(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_chat) {
            Intent intent = new Intent(this, MyConversationListActivity.class);
            startActivity(intent);
        } else if (id == R.id.reload) {
            webView.reload();
        } else if (id == R.id.open_in_chrome) {
            try {
                // Opens the URL currently shown, which can differ from mainUrl after navigation,
                // in an outside app through a chooser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.share) {
            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            // Shares mainUrl, the URL the activity was opened with, not the page currently shown.
            intentShare.putExtra(Intent.EXTRA_TEXT, mainUrl);
            Intent shareIntent = Intent.createChooser(intentShare, getString(R.string.share_title));
            try {
                startActivity(shareIntent);
            } catch (Exception ignore) {
            }
        }

        // Every branch still falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the app bar and the system bars; any other orientation hides both so the
        // page fills the screen.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            appBar.setVisibility(View.VISIBLE);
            showSystemUI();
        } else {
            appBar.setVisibility(View.GONE);
            hideSystemUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's result is handled here; other request codes go to the superclass.
        if(requestCode==ACTION_CHOSE_MEMBERS){
            if(resultCode==RESULT_OK){
                // The picker returns the chosen users as a JSON array string, and each entry
                // becomes its own message.
                String jusuario = data.getStringExtra("users");
                if(jusuario != null){
                    // A JSONException ends the loop at the failing entry; messages already sent
                    // for earlier entries stay sent.
                    try {
                        JSONArray ausuario = new JSONArray(jusuario);
                        for (int ind = 0; ind < ausuario.length(); ind++) {
                            // Each message is parsed afresh from baseInviteUrl, so sendObject must
                            // have set it before the picker returned.
                            ChatMessage message = ChatMessage.parse(baseInviteUrl);
                            message.setTargetUser(ausuario.getString(ind));
                            message.setSender(mAppController.getAppSettings().getUserInfo().getNick());
                            message.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
                            message.setTimestamp(AppController.getInstance().getCurrentTimeMillis());
                            message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
                            // The message is stored first so that the sequence number returned by
                            // the database is set on it before it is sent, and the target user is
                            // marked as chatting.
                            message.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(message));
                            MyDatabaseHelper.getInstance().setChatting(message.getTargetUser(), true);
                            mAppController.sendChatMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Detaches the bridge before the superclass tears down; a failure here is only logged.
            webView.removeJavascriptInterface("myiptvAppInterface");
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onMyReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        error = errorCode;

        view.stopLoading();

        if (errorCode == -10) { // Unsupported scheme
            // A blank page replaces whatever was partly shown before the URL is handed to an
            // outside app.
            view.loadData("<html><head><title></title></head><body><h1></h1><p></p><p></p></body></html>", "text/html", "utf-8");

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
                // Returning here skips the error page; if the chooser cannot be started, the error
                // page below is shown instead.
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The page shows the error title twice, then a fixed message, then the description the
        // WebView reported.
        String error = String.format("<html><head><title>%s</title></head><body>" +
                                "<h1>%s</h1>" +
                                "<p>%s</p>" +
                                "<p>%s</p>" +
                            "</body></html>",
                getString(R.string.webview_error_title),
                getString(R.string.webview_error_title),
                getString(R.string.webview_error_message),
                description);

        view.loadData(error, "text/html", "utf-8");
    }

    /**
     * Returns the uppercase hex SHA-1 of the stored device password, two digits per byte, so 20
     * bytes give 40 characters and a byte 0x0a gives "0A"; if SHA-1 is unavailable, the raw
     * password is returned instead.
     */
    private String getDevicePassword() {
        String password = mAppController.getAppSettings().getUserInfo().getDevicePassword();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = md.digest(password.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return String.format("%s", sb.toString().toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Missing SHA-1 algorithm");
        }

        return password;
    }

    /** JavaScript bridge exposed to the loaded page */
    public class WebAppInterface extends AbstractWebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            super(c);
            mContext = c;
        }

        /** Implement custom functions defined in webviewclient side (js) */
        @Override
        @JavascriptInterface
        public void close() {
            // Lets the page close the activity.
            finish();
        }

        /** Implement custom functions defined in webviewclient side (js) */
        @Override
        @JavascriptInterface
        public String getNick() {
            // Gives the page the current user's nick from the app settings.
            return mAppController.getAppSettings().getUserInfo().getNick();
        }

        /** Implement custom functions defined in webviewclient side (js) */
        @Override
        @JavascriptInterface
        public void sendObject(String type, String json) {
            Log.d("MyApplication", "type: " + type + " - sendObject: " + json);

            // Only the type "sendLinkToUsers" (in any letter case), with a JSON object that has an
            // "href" key, opens the picker; other types and bad JSON do nothing beyond logging.
            if (type.equalsIgnoreCase("sendLinkToUsers")) {
                try {
                    JSONObject obj = new JSONObject(json);
                    if (obj.has("href")) {
                        // The whole JSON is stored, not just the href, behind "link=" for
                        // onActivityResult to parse into messages.
                        baseInviteUrl = "link=" + json;
                        Intent i = new Intent(MyWebViewActivity.this, MyUserListActivity.class);
                        i.putExtra("EXTRA_TYPE", 1);
                        i.putExtra("ACTION_CHOSE_MULTIPLE", true);
                        startActivityForResult(i, ACTION_CHOSE_MEMBERS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Implement custom functions defined in webviewclient side (js) */
        @Override
        @JavascriptInterface
        public String getObject(String type) {
            Log.d("MyApplication", "getObject: " + type);
            // Returns an empty JSON object for every type.
            return "{}";
        }
    }

}
