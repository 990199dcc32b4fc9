/*
 * Declares every callback a screen must implement to follow AppController: connection and sign-in
 * state, channel entry, membership, moderation and lists, chat and private messages with their
 * delivery status, live audio and video data, file transfers and downloads, MAS requests, and
 * device and app state such as audio focus, headset, location and foreground. Several events come
 * as start and end pairs, so a handler that keeps state must treat both halves together.
 */
package tv.ip.my.controller;

import android.location.Location;

import java.util.List;

import tv.ip.my.model.Banner;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.Group;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.AudioBucket;
import tv.ip.myheart.VideoBucket;

/**
 * The events AppController delivers, on the main thread, to each handler added with
 * AppController.addDelegate (each screen's AppControllerEvents).
 */
public interface IAppControllerEvents {
    void onConnectionFailed();

    void onDisconnected();

    void onUserSignedIn(long deltaTime);

    void onJoinedGroup(String group);

    void onUserLeave(String fromUser, NotificationParams.ChannelLeftReason reason);

    void onChannelLeft(String channel);

    void onStartingEngine();

    void onStartingSignedIn();

    void onNotification(NotificationParams params);

    void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean flag);

    void onGetUserInfo();

    void onUserChangedProfile();

    /**
     * onSendMessageReceived and onSendMessageError both report a sent message's outcome by
     * messageId, so a handler holding pending messages can settle each one by that id on either
     * call; the error is a long code, not an exception.
     */
    void onSendMessageReceived(long messageId, long destinationUser);

    void onSendMessageError(long messageId, long error);

    void onDeprecatedAppVersionDetected();

    void onGroupLocked(String group);

    /**
     * onVideoData and onAudioData are the only events here whose payload types come from the
     * tv.ip.myheart package.
     */
    void onVideoData(VideoBucket bucket);

    void onAudioData(AudioBucket bucket);

    void onTxStateChange(boolean on, boolean voice);

    void onEnterChannel(String channel, int result, int created);

    void onUserJoin(String user);

    void onServerMessage(String fromUser, String text);

    /**
     * onAudioFocusGain and onAudioFocusLost carry no arguments, so a handler must keep its own
     * record of what it paused on loss in order to restore it on gain.
     */
    void onAudioFocusGain();

    void onAudioFocusLost();

    void onKick(String user, String reason);

    void onKicked(String channel, String operator);

    void onHeadsetPlugged(boolean plugged);

    void onMicMute(boolean muted);

    void onDelMessageReceived(List<Long> messageIds);

    void onStartChannelListLoad(boolean clear);

    void onMessageMediaIdRx(int mediaId);

    void onLoadGetMessages(int count);

    void onReceiveBanner(Banner banner);

    void onNeedClose();

    void onUserList(List<ChannelUser> list);

    void onChannelInfo(String channel, int followers, int users);

    void onNotifyOnlineUsers(List<String> users);

    void onMediaStateChange(List<ChannelUser> users);

    /**
     * onUserISON and onUserISOFF each carry a single nick; online state for many users at once
     * arrives through onNotifyOnlineUsers instead.
     */
    void onUserISON(String user);

    void onUserISOFF(String user);

    void onMediaRxStatus(String status);

    void onKillApp();

    void onAppInForeground();

    void onAppInBackground();

    void onFavoriteChannelList(boolean full);

    void onMASMissingAuthentication();

    void onChannelTopic(String topic);

    void onChannelMode(boolean changed, boolean settings, String mode, String arg);

    void onChannelList(boolean full);

    void onChannelBanList(List<ChannelUser> list);

    void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator);

    void needRestartSponsor();

    void onMessageTxStats(float rate);

    void onSMSCode(String code);

    void onServiceMessagesLoaded();

    void onUserVersion(String user, String version, String publishMode, String os);

    void onTxProfileChanged();

    void onRtpPortsMapped();

    void onLocationChanged(Location location);

    void onOpenGraphParsed(String url, String title, String description, String imageUrl);

    void onTribunePlay(int duration);

    void onMyHeartEngineNotifyRebuffer(int mediaId, int amount);

    void onCloudStreamUpload(ClsMedia media, int progress);

    /**
     * onFtpSessionStop gets only an int id, so a handler tracking sessions must keep what it needs
     * from this call, such as channel and nick.
     */
    void onFtpSessionStart(int mediaId, String channel, String nick, String fileInfo, boolean mcast, String address, int port);

    void onGroupInfo(Group group);

    void onConnectivityChange();

    void onMediaDownloadCompleted(ChatMessage message);

    void onMediaDownloadFailed(ChatMessage message);

    void onGroupMessageConfirm();

    void onFtpSessionStop(int id);

    void onGroupListUpdated();

    /**
     * onMASRequestStarted and onMASRequestCompleted take the same NotificationParams type, which
     * lets a handler pair each completed request with its start.
     */
    void onMASRequestStarted(NotificationParams params);

    void onMASRequestCompleted(NotificationParams params);

    void onOffline();
}
