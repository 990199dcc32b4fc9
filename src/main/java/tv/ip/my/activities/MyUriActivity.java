/*
 * Acts as a pass-through entry point that turns an incoming intent into app state and then hands
 * off to MyInitActivity. Share intents are copied into cache files, and their paths, MIME type and
 * text are recorded under keys in the "MyIPTVPrefsFile" preferences. Deep-link URIs are dispatched
 * by host prefix, or else by substrings of the whole URI. They set the channel, friend, call mode
 * or open-screen flags through the AppController singleton and the same preferences. The share
 * block and the URI block both run for the same intent. Unless the invite-cancel extra is set,
 * MyInitActivity is started, and in every case this activity finishes at the end of onCreate.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;
import tv.ip.my.util.FileUtils;
import tv.ip.permission.Permission;

public class MyUriActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("INITLOG", "MyUriActivity");
        Log.d("CALLLOG", "MyUriActivity: onCreate");

        setContentView(R.layout.activity_uri);

        /* exibe sobre a tela de bloqueio e liga a tela */
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        String action = appLinkIntent.getAction();
        String type = appLinkIntent.getType();

        // Both share branches need a non-null type; text must equal "text/plain" exactly while
        // other kinds match by prefix, so "image/png" goes to handleSendImage and any unmatched
        // type only shows the invalid-file toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(appLinkIntent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(appLinkIntent); // Handle single image being sent
            } else if (type.startsWith("video/")) {
                handleSendVideo(appLinkIntent); // Handle single video being sent
            } else if (type.startsWith("audio/")) {
                handleSendAudio(appLinkIntent); // Handle single audio being sent
            } else if (type.startsWith("application/pdf")) {
                handleSendDocument(appLinkIntent); // Handle single document being sent
            } else {
                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(appLinkIntent); // Handle multiple images being sent
            } else {
                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        }

        // Read here because both the transmission branch and the final launch decision depend on
        // it.
        boolean cancelInvite = appLinkIntent.getBooleanExtra("EXTRA_INVITE_CANCEL", false);

        if (appLinkData != null) {
            String host = appLinkData.getHost();

            // A null host becomes empty so the startsWith checks cannot throw; an empty host
            // matches no prefix and falls through to the substring checks.
            if(host == null)
                host = "";

            // pega os parâmetros cujo app link autoverificado deve receber
            List<String> params = appLinkData.getPathSegments();

            // The host prefix picks the action and the first path segment carries the id; a host
            // starting with "chat." and path "/abc" joins group "abc", while an empty path does
            // nothing.
            if(host.startsWith("chat.") || host.startsWith("groups.")){
                if(params.size() > 0) {
                    String groupId = params.get(0);
                    AppController.getInstance().joinGroupByLink(groupId);
                }
            }else if(host.startsWith("get.") || host.startsWith("baixe.")){
                if(params.size() > 0) {
                    String friendId = params.get(0);
                    AppController.getInstance().setFriend(friendId);
                }
            }else if(host.startsWith("watch.") || host.startsWith("assista.")){
                // The second segment is an optional password; it defaults to empty, which
                // enterChannel does not store.
                if(params.size() > 0) {
                    String channel = params.get(0);
                    String password = params.size() > 1 ? params.get(1) : "";
                    enterChannel(channel, password, false);
                }
            }else if(host.startsWith("call.") || host.startsWith("videocall.")){

                // enterChannel is told this is a call, so the channel name gets a "-c" suffix;
                // "videocall." turns the camera on and audio-only off, "call." does the reverse.
                if(params.size() > 0) {
                    String channel = params.get(0);
                    boolean isVideo = host.startsWith("videocall.");
                    String password = params.size() > 1 ? params.get(1) : "";
                    enterChannel(channel, password, true);

                    if (isVideo) {
                        AppController.getInstance().setCameraEnabled(true);
                        AppController.getInstance().setAudioOnly(false);
                    }else{
                        AppController.getInstance().setCameraEnabled(false);
                        AppController.getInstance().setAudioOnly(true);
                    }
                }

            }else if(appLinkData.toString().contains("share/channel")
                    || appLinkData.toString().contains("share/call")
                    || appLinkData.toString().contains("share/videocall")){

                // With three segments, segment 1 is used as the channel and segment 2 is stored as
                // last_password; with two, only segment 1 is used; any other count leaves the
                // channel unchanged. Unlike enterChannel, no "#" or suffix handling is applied.
                if(params.size() == 3){
                    // Moving to a different channel (compared ignoring case) closes the video
                    // screen and resets the app state to MAIN before the new channel is set; the
                    // same channel keeps both.
                    if(AppController.getInstance().getChannel() != null &&
                            !AppController.getInstance().getChannel().equalsIgnoreCase(params.get(1))) {
                        AppController.getInstance().closeVideoActivity();
                        AppController.getInstance().setCurrentState(AppController.AppState.MAIN);
                    }
                    AppController.getInstance().setChannel(params.get(1));
                    SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                    appPrefsEditor.putString("last_password", params.get(2));
                    appPrefsEditor.apply();
                }else if(params.size() == 2){
                    if(AppController.getInstance().getChannel() != null &&
                            !AppController.getInstance().getChannel().equalsIgnoreCase(params.get(1))) {
                        AppController.getInstance().closeVideoActivity();
                        AppController.getInstance().setCurrentState(AppController.AppState.MAIN);
                    }
                    AppController.getInstance().setChannel(params.get(1));
                }

                // The call mode is set regardless of segment count; a plain "share/channel" link
                // leaves the camera and audio-only settings as they were.
                if(appLinkData.toString().contains("share/call")){

                    AppController.getInstance().setCameraEnabled(false);
                    AppController.getInstance().setAudioOnly(true);
                }else if(appLinkData.toString().contains("share/videocall")){

                    AppController.getInstance().setCameraEnabled(true);
                    AppController.getInstance().setAudioOnly(false);
                }

            }else if(appLinkData.toString().contains("share/invite")){

                // The last path segment is taken as the friend id; it is null when the path has no
                // segments.
                String friendId = appLinkData.getLastPathSegment();

                AppController.getInstance().setFriend(friendId);

            }else if(appLinkData.toString().contains("friend")){

                // Reached only when no earlier branch matched; each test is a substring of the
                // whole URI, so the first match wins, and a URI containing both "share/invite" and
                // "friend" is handled as an invite.
                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("open_friends_notificationss", true);
                appPrefsEditor.apply();

                Log.d("INITLOG", "MyUriActivity open_notifications (friend)");

            } else if(appLinkData.toString().contains("transmission")){

                // The invite id comes from an extra, while channel and pwd come from query
                // parameters; any of them may be null.
                String id  = getIntent().getStringExtra("EXTRA_INVITE_ID");
                String channel = appLinkData.getQueryParameter("channel");

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                String callPwd = appLinkData.getQueryParameter("pwd");

                // A cancelled invite changes neither channel nor call mode, but the notification
                // cleanup below still runs.
                if(!cancelInvite) {

                    AppController.getInstance().setChannel(channel);

                    // The password is stored only when present and not the literal text "null" in
                    // any case.
                    if (callPwd != null && !callPwd.equalsIgnoreCase("null"))
                        appPrefsEditor.putString("last_password", callPwd);


                    Invite invite = MyDatabaseHelper.getInstance().getInvite(id);

                    if (invite != null) {

                        // Invite type 2 selects audio-only and type 3 turns the camera on; other
                        // types, or an invite missing from the database, leave call settings
                        // unchanged.
                        if (invite.getType() == 2) {

                            AppController.getInstance().setCameraEnabled(false);
                            AppController.getInstance().setAudioOnly(true);

                        } else if (invite.getType() == 3) {

                            AppController.getInstance().setCameraEnabled(true);
                            AppController.getInstance().setAudioOnly(false);
                        }
                    }
                }

                // The notification is cancelled by id.hashCode(), so it matches only one posted
                // under that same hash; the invite is then marked opened and its id staged under
                // "notification_id".
                if(id != null) {
                    /* cancela notificação do evento */
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(id.hashCode());
                    MyDatabaseHelper.getInstance().setInviteStatus(id, Invite.STATUS_OPENED);
                    appPrefsEditor.putString("notification_id", id);
                    Log.d("INVITELOG", "MyUriActivity: notification_id: " + id);

                    // If no invite is found, getType throws and the empty catch skips
                    // closeCallNotification; it is called only for types 2 and 3, passing whether
                    // the invite was cancelled.
                    Invite invite = MyDatabaseHelper.getInstance().getInvite(id);

                    try {
                        if (invite.getType() == 2
                                || invite.getType() == 3)

                            AppController.getInstance().closeCallNotification(cancelInvite);
                    } catch (Exception ex) {
                    }
                }

                // One apply commits the staged password and notification id together; the edits
                // above take no effect until here.
                appPrefsEditor.apply();

            } else if(appLinkData.toString().contains("privmsg")){

                // The target query parameter is stored as is, so a link without it stores null
                // under "open_privmsg".
                String target = appLinkData.getQueryParameter("target");

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putString("open_privmsg", target);
                appPrefsEditor.apply();

                Log.d("INITLOG", "MyUriActivity open_privmsg");

            } else if(appLinkData.toString().contains("conversations")){

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("open_conversations", true);
                appPrefsEditor.apply();

                Log.d("INITLOG", "MyUriActivity open_conversations");

            }
        }

        // A cancelled invite skips the launch; otherwise MyInitActivity starts with MAIN/LAUNCHER,
        // the same action and category as a home-screen start.
        if(!cancelInvite) {
            /**
             * Inicia MyInitActivity
             */
            Intent it = new Intent(MyUriActivity.this, MyInitActivity.class);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setAction(Intent.ACTION_MAIN);
            startActivity(it);
        }

        /** encerra a activity invisível */
        finish();

    }

    /**
     * Only logs, so an intent delivered to an existing instance is not dispatched like the one
     * handled in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("CALLLOG", "MyUriActivity: onNewIntent");
    }

    /**
     * Text shares need a registered user and copy no file; only action_send, mime and shared_text
     * are stored, and a missing text extra stores nothing.
     */
    void handleSendText(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {

            SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
            appPrefsEditor.putBoolean("action_send", true);
            appPrefsEditor.putString("mime", intent.getType());
            appPrefsEditor.putString("shared_text", sharedText);
            appPrefsEditor.apply();
        }
    }

    /**
     * After the registration and storage checks, the shared image is copied to a temp cache file
     * and passed to saveResizedImage with 1280 by 1280 and the user's nick; the temp copy is
     * deleted and the returned path is stored as shared_uri.
     */
    void handleSendImage(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        if(!hasPermissions())
            return;

        showStartShareMessage();

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {

            File tempFile = FileUtils.createTempFileFromUri(this, imageUri, "cacheFile.tmp");

            if(tempFile != null) {

                String path = FileUtils.saveResizedImage(this, tempFile.getPath(), 1280, 1280,
                        AppController.getInstance().getAppSettings().getUserInfo().getNick());

                tempFile.delete();

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("action_send", true);
                appPrefsEditor.putString("mime", intent.getType());
                appPrefsEditor.putString("shared_uri", path);
                appPrefsEditor.apply();
            }
        }
    }

    /**
     * Rejects a MIME type with no known extension, after the start toast was already shown; the
     * extension is used only for this check and the file keeps its temp name.
     */
    void handleSendDocument(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        if(!hasPermissions())
            return;

        showStartShareMessage();

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = mime.getExtensionFromMimeType(intent.getType());

        if (ext == null) {
            Toast.makeText(this,"Arquivo inválido", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri docUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (docUri != null) {

            // Documents are kept as copied: the temp file's own path is stored, unlike images,
            // whose temp copy is deleted after resizing.
            File tempFile = FileUtils.createTempFileFromUri(this, docUri, "cacheFile.tmp");

            if (tempFile != null) {

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("action_send", true);
                appPrefsEditor.putString("mime", intent.getType());
                appPrefsEditor.putString("shared_uri", tempFile.getPath());
                appPrefsEditor.apply();
            }
        }
    }

    /**
     * Same checks and flow as documents: the extension lookup, then a temp copy whose path becomes
     * shared_uri.
     */
    void handleSendAudio(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        if(!hasPermissions())
            return;

        showStartShareMessage();

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = mime.getExtensionFromMimeType(intent.getType());

        if (ext == null) {
            Toast.makeText(this,"Arquivo inválido", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri audioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (audioUri != null) {

            File tempFile = FileUtils.createTempFileFromUri(this, audioUri, "cacheFile.tmp");

            if (tempFile != null) {

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("action_send", true);
                appPrefsEditor.putString("mime", intent.getType());
                appPrefsEditor.putString("shared_uri", tempFile.getPath());
                appPrefsEditor.apply();
            }
        }
    }

    /**
     * Videos skip the extension check and are copied under a ".mp4" cache name, whose path is
     * stored as shared_uri.
     */
    void handleSendVideo(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        if(!hasPermissions())
            return;

        showStartShareMessage();

        Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (videoUri != null) {

            File tempFile = FileUtils.createTempFileFromUri(this, videoUri, "cacheFile.mp4");

            if(tempFile != null) {

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("action_send", true);
                appPrefsEditor.putString("mime", intent.getType());
                appPrefsEditor.putString("shared_uri", tempFile.getPath());
                appPrefsEditor.apply();
            }
        }
    }

    /**
     * Each URI is copied and resized like a single image, and ones that fail to copy are skipped;
     * paths are collected in a set, so duplicates collapse.
     */
    void handleSendMultipleImages(Intent intent) {

        if (!AppController.getInstance().isRegistered())
            return;

        if(!hasPermissions())
            return;

        showStartShareMessage();

        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (imageUris != null) {

            Set<String> paths = new HashSet<>();

            for (Uri imageUri : imageUris) {

                File tempFile = FileUtils.createTempFileFromUri(this, imageUri, "cacheFile.tmp");

                if(tempFile != null) {

                    String path = FileUtils.saveResizedImage(this, tempFile.getPath(), 1280, 1280,
                            AppController.getInstance().getAppSettings().getUserInfo().getNick());

                    paths.add(path);

                    tempFile.delete();
                }
            }

            // Nothing is stored unless at least one image succeeded; mime holds the intent's
            // overall type, not a per-file type.
            if(!paths.isEmpty()) {

                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putBoolean("action_send", true);
                appPrefsEditor.putString("mime", intent.getType());
                appPrefsEditor.putStringSet("shared_uris", paths);
                appPrefsEditor.apply();
            }
        }
    }

    /**
     * Uses the controller's context rather than this activity, which finishes right after
     * onCreate.
     */
    private void showStartShareMessage(){
        Toast.makeText(AppController.getInstance().getContext(),
                "Compartilhando com " + getString(R.string.app_name) + ". Aguarde!",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Both read and write storage permissions are required; otherwise a toast is shown and false
     * makes the caller return before any file is copied.
     */
    private boolean hasPermissions(){
        if(Permission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && Permission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;

        Toast.makeText(AppController.getInstance().getContext(),
                "O compartilhamento falhou! Permissão de acesso ao armazenamento não concedida.",
                Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * Normalizes a link's channel name. A leading "#" is removed. A trailing "-" is dropped and no
     * suffix is added; otherwise calls get "-c" and other links "-p", unless already present. Thus
     * "#news" becomes "news-p" and "room" as a call becomes "room-c". Any exception is ignored,
     * keeping the state reached so far.
     */
    private void enterChannel(String channel,  String pwd, boolean isAudioOrVideoCall){

        Log.d("CHANNELLINKLOG", "before: " + channel);

        if (channel == null || channel.isEmpty())
            return;

        try {
            if (channel.startsWith("#"))
                channel = channel.substring(1, channel.length());
            if (channel.endsWith("-")) {
                channel = channel.substring(0, channel.length() - 1);
            } else if (isAudioOrVideoCall) {
                if (!channel.endsWith("-c"))
                    channel = channel.concat("-c");
            } else if (!channel.endsWith("-p")) {
                channel = channel.concat("-p");
            }

            Log.d("CHANNELLINKLOG", "after: " + channel);

            if (AppController.getInstance().getChannel() != null &&
                    !AppController.getInstance().getChannel().equalsIgnoreCase(channel)) {
                AppController.getInstance().closeVideoActivity();
                AppController.getInstance().setCurrentState(AppController.AppState.MAIN);
            }
            AppController.getInstance().setChannel(channel);

            // An empty or null password is never stored, so a previous last_password stays in
            // place.
            if (pwd != null && !pwd.isEmpty()) {
                SharedPreferences.Editor appPrefsEditor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
                appPrefsEditor.putString("last_password", pwd);
                appPrefsEditor.apply();
            }

        }catch (Exception ignore){}
    }

}
