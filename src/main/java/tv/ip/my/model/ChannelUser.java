package tv.ip.my.model;

/**
 * A user in the current channel: its media (stream id, app-sharing stream id, transmitting, voice)
 * and what the app knows of it (name, avatar, realtime-only user, private messages).
 */
public class ChannelUser {
    private final String nickname;
    private String name;
    private String avatarId;
    private int mediaId;
    private int appSharingId;
    private boolean txEnabled;
    private boolean mediaVoice;
    private boolean mediaVoiceRequest;
    private boolean irmUser;
    private boolean privateMessage;
    private boolean unreadPrivateMessage;

    public ChannelUser(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    /** The stream id of the user's shared app, 0 when it shares none. */
    public int getAppSharingId() {
        return appSharingId;
    }

    public void setAppSharingId(int appSharingId) {
        this.appSharingId = appSharingId;
    }

    public boolean isAppSharringEnabled() {
        return appSharingId > 0;
    }

    public boolean isTxEnabled() {
        return txEnabled;
    }

    public void setTxEnabled(boolean txEnabled) {
        this.txEnabled = txEnabled;
    }

    /** True for the user who has the voice (the one transmitting) in the channel. */
    public boolean isMediaVoice() {
        return mediaVoice;
    }

    public void setMediaVoice(boolean mediaVoice) {
        this.mediaVoice = mediaVoice;
    }

    /** True while the user asks for the voice. */
    public boolean isMediaVoiceRequest() {
        return mediaVoiceRequest;
    }

    public void setMediaVoiceRequest(boolean mediaVoiceRequest) {
        this.mediaVoiceRequest = mediaVoiceRequest;
    }

    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    public boolean hasPrivateMessage() {
        return privateMessage;
    }

    public void setHasPrivateMessage(boolean privateMessage) {
        this.privateMessage = privateMessage;
    }

    public boolean hasUnreadPrivateMessage() {
        return unreadPrivateMessage;
    }

    public void setHasUnreadPrivateMessage(boolean unreadPrivateMessage) {
        this.unreadPrivateMessage = unreadPrivateMessage;
    }
}
