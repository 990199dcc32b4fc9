/*
 * Gives a ready implementation of IAppControllerEvents in which nearly every callback is empty, so
 * a subclass overrides only the events it handles. Only four callbacks have bodies: connection
 * failure and sign-in, which log; joining a group, which shows a dialog or opens a private-message
 * screen; and the kill request, which finishes the activity. Each of those four starts by
 * returning when context is null. With the no-argument constructor, the object therefore ignores
 * every event.
 */
package tv.ip.my.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.Group;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.AudioBucket;
import tv.ip.myheart.VideoBucket;

public class AppControllerEvents implements IAppControllerEvents {
    /**
     * Serves as the log tag source, the owner of dialogs and started activities, and in onKillApp
     * the activity to finish.
     */
    private Context context;

    /**
     * Leaves context null, which turns the four callbacks with bodies into no-ops.
     */
    public AppControllerEvents() {
        context = null;
    }

    public AppControllerEvents(Context context) {
        this.context = context;
    }

    /**
     * The log tag is the context's class name. Any exception thrown by Logger is swallowed so a
     * logging failure cannot escape the callback.
     */
    public void onConnectionFailed() {
        if (context == null) return;

        try {
            Logger.log(context.getClass().getName(), "onConnectionFailed");
        } catch (Exception ex) {
        }
    }

    /**
     * This and the other empty bodies below ignore the event; a subclass must override one to
     * react to it.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * deltaTime is only written into the log line here, as deltaTs.
     */
    public void onUserSignedIn(long deltaTime) {
        if (context == null) return;

        try {
            Logger.log(context.getClass().getName(), "onUserSignedIn: deltaTs=" + deltaTime);
        } catch (Exception ex) {
        }
    }

    /**
     * A null group means the token was rejected: a dialog with a close button is shown on context,
     * so context must be able to show windows, as an activity can. A non-null group opens the
     * private-message screen for that group.
     */
    public void onJoinedGroup(String group) {
        if (context == null) return;

        if (group == null) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.invalid_group_token)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();

        } else {
            Log.d("JOINGROUPLOG", "onJoinedGroup: open group");
            Intent intent = new Intent(context, MyPrivateMessageActivity.class);
            // NEW_TASK is needed because context may not be an activity, and starting an activity
            // from a non-activity context requires this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The group is passed as the target user under this extra key, so the name must match
            // what MyPrivateMessageActivity reads.
            intent.putExtra("EXTRA_TARGET_USER", group);
            context.startActivity(intent);
        }
    }

    public void onUserLeave(String fromUser, NotificationParams.ChannelLeftReason reason) {
    }

    public void onChannelLeft(String channel) {
    }

    @Override
    public void onStartingEngine() {

    }

    @Override
    public void onStartingSignedIn() {

    }

    @Override
    public void onNotification(NotificationParams params) {

    }

    @Override
    public void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean flag) {

    }

    @Override
    public void onGetUserInfo() {

    }

    @Override
    public void onUserChangedProfile() {

    }

    @Override
    public void onSendMessageReceived(long messageId, long destinationUser) {

    }

    @Override
    public void onSendMessageError(long messageId, long error) {

    }

    @Override
    public void onDeprecatedAppVersionDetected() {

    }

    @Override
    public void onGroupLocked(String group) {

    }

    /**
     * Video and audio buckets are dropped here; media processing happens only in a subclass that
     * overrides these two.
     */
    @Override
    public void onVideoData(VideoBucket bucket) {

    }

    @Override
    public void onAudioData(AudioBucket bucket) {

    }

    @Override
    public void onTxStateChange(boolean on, boolean voice) {

    }

    @Override
    public void onEnterChannel(String channel, int result, int created) {

    }

    @Override
    public void onUserJoin(String user) {

    }

    @Override
    public void onServerMessage(String fromUser, String text) {

    }

    @Override
    public void onAudioFocusGain() {

    }

    @Override
    public void onAudioFocusLost() {

    }

    @Override
    public void onKick(String user, String reason) {

    }

    @Override
    public void onKicked(String channel, String operator) {

    }

    @Override
    public void onHeadsetPlugged(boolean plugged) {

    }

    @Override
    public void onMicMute(boolean muted) {

    }

    @Override
    public void onDelMessageReceived(List<Long> messageIds) {

    }

    @Override
    public void onStartChannelListLoad(boolean clear) {

    }

    @Override
    public void onMessageMediaIdRx(int mediaId) {

    }

    @Override
    public void onLoadGetMessages(int count) {

    }

    @Override
    public void onReceiveBanner(Banner banner) {

    }

    @Override
    public void onNeedClose() {

    }

    @Override
    public void onUserList(List<ChannelUser> list) {

    }

    @Override
    public void onChannelInfo(String channel, int followers, int users) {

    }

    @Override
    public void onNotifyOnlineUsers(List<String> users) {

    }

    @Override
    public void onMediaStateChange(List<ChannelUser> users) {

    }

    @Override
    public void onUserISON(String user) {

    }

    @Override
    public void onUserISOFF(String user) {

    }

    @Override
    public void onMediaRxStatus(String status) {

    }

    /**
     * The cast assumes context is a MyBaseActivity. Any other context throws ClassCastException,
     * which is caught and logged, so nothing is finished.
     */
    @Override
    public void onKillApp() {
        if (context == null) return;

        try {
            ((MyBaseActivity) context).finish();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onAppInForeground() {

    }

    @Override
    public void onAppInBackground() {

    }

    @Override
    public void onFavoriteChannelList(boolean full) {

    }

    @Override
    public void onMASMissingAuthentication() {

    }

    @Override
    public void onChannelTopic(String topic) {

    }

    @Override
    public void onChannelMode(boolean changed, boolean settings, String mode, String arg) {

    }

    @Override
    public void onChannelList(boolean full) {

    }

    @Override
    public void onChannelBanList(List<ChannelUser> list) {

    }

    @Override
    public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {

    }

    @Override
    public void needRestartSponsor() {

    }

    @Override
    public void onMessageTxStats(float rate) {

    }

    @Override
    public void onSMSCode(String code) {

    }

    @Override
    public void onServiceMessagesLoaded() {

    }

    @Override
    public void onUserVersion(String user, String version, String publishMode, String os) {

    }

    @Override
    public void onTxProfileChanged() {

    }

    @Override
    public void onRtpPortsMapped() {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onOpenGraphParsed(String url, String title, String description, String imageUrl) {

    }

    @Override
    public void onTribunePlay(int duration) {

    }

    @Override
    public void onMyHeartEngineNotifyRebuffer(int mediaId, int amount) {

    }

    @Override
    public void onCloudStreamUpload(ClsMedia media, int progress) {

    }

    @Override
    public void onFtpSessionStart(int mediaId, String channel, String nick, String fileInfo, boolean mcast, String address, int port) {

    }

    @Override
    public void onGroupInfo(Group group) {

    }

    @Override
    public void onConnectivityChange() {

    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage message) {

    }

    @Override
    public void onMediaDownloadFailed(ChatMessage message) {

    }

    @Override
    public void onGroupMessageConfirm() {

    }

    @Override
    public void onFtpSessionStop(int id) {

    }

    @Override
    public void onGroupListUpdated() {

    }

    @Override
    public void onMASRequestStarted(NotificationParams params) {

    }

    @Override
    public void onMASRequestCompleted(NotificationParams params) {

    }

    @Override
    public void onOffline() {

    }
}
