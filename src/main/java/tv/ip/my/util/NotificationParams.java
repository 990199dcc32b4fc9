package tv.ip.my.util;

/**
 * What reaches the screens about one message, request or notice: its type, who it comes from and
 * goes to, its text and sequence, and for REST replies the reply's data.
 */
public class NotificationParams {

    /**
     * The kind of a notification; also the tag of each REST request.
     */
    public enum NotificationType {
        NOTIFICATION_CHAT,
        NOTIFICATION_CTCP,
        N0TIFICATION_INVITE,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_GET_USER_RELATIONS_FROM,
        NOTIFICATION_SET_FOLLOW,
        NOTIFICATION_SET_UNFOLLOW,
        NOTIFICATION_GET_CHANNEL_PROFILE,
        NOTIFICATION_CHANNEL_SETUP,
        NOTIFICATION_REG_DESKTOP,
        NOTIFICATION_PLAYLIST_COMMAND,
        NOTIFICATION_REGISTER_PHONE,
        NOTIFICATION_CONFIRM_REGISTER,
        NOTIFICATION_ACTIVATE_USER,
        NOTIFICATION_SET_USER_DETAILS,
        NOTIFICATION_VERIFY_NICK,
        NOTIFICATION_GET_USER_BASIC_PROFILE,
        NOTIFICATION_GET_GROUP_PROFILE,
        NOTIFICATION_SET_CHANNEL_ACTIVITY,
        NOTIFICATION_NOTIFY_CHANNEL_FOLLOWERS,
        NOTIFICATION_INVITE_USERS,
        NOTIFICATION_GET_SPONSOR_SETTINGS,
        NOTIFICATION_GET_TERMS,
        NOTIFICATION_GET_LIVES,
        NOTIFICATION_UPLOAD_FILE,
        NOTIFICATION_DOWNLOAD_FILE,
        NOTIFICATION_GET_CHANNEL_CATEGORIES,
        NOTIFICATION_GET_CHANNEL_LIST,
        NOTIFICATION_GET_POLL,
        NOTIFICATION_ANSWER_POLL,
        NOTIFICATION_GET_MATCHES,
        NOTIFICATION_ACCEPT_MATCH,
        NOTIFICATION_DISCARD_MATCH,
        NOTIFICATION_CREATE_GROUP,
        NOTIFICATION_SEARCH_USERS,
        NOTIFICATION_GET_NEARBY_USERS
    }

    /**
     * A private message's state, stored and compared by ordinal.
     */
    public enum NotificationStatus {
        NOTIFICATION_STATUS_SENDING,
        NOTIFICATION_STATUS_SENT,
        NOTIFICATION_STATUS_RECEIVED,
        NOTIFICATION_STATUS_READ,
        NOTIFICATION_STATUS_SNDERROR
    }

    public enum NotificationDirection {
        NOTIFICATION_DIRECTION_RECEIVED,
        NOTIFICATION_DIRECTION_SENT
    }

    /**
     * The media of a chat message, compared by ordinal with ChatMessage.getType.
     */
    public enum NotificationMediaType {
        NOTIFICATION_MEDIA_TYPE_TEXT,
        NOTIFICATION_MEDIA_TYPE_IMAGE,
        NOTIFICATION_MEDIA_TYPE_AUDIO,
        NOTIFICATION_MEDIA_TYPE_VIDEO,
        NOTIFICATION_MEDIA_TYPE_FILE,
        NOTIFICATION_MEDIA_TYPE_LOCATION
    }

    public enum ChannelLeftReason {
        CHANNEL_LEFT_REASON_LEAVE,
        CHANNEL_LEFT_REASON_KICK,
        CHANNEL_LEFT_REASON_KILL
    }

    private NotificationType type;
    private String from;
    private String target;
    private String text;
    private long seq;
    private String conferenceId;
    private boolean groupMessage;
    private boolean fromWebChat;
    private boolean notice;
    private String nick;
    private String password;
    private String userName;
    private Object data;

    public NotificationParams(NotificationType type) {
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public boolean isGroupMessage() {
        return groupMessage;
    }

    public void setGroupMessage(boolean groupMessage) {
        this.groupMessage = groupMessage;
    }

    public boolean isFromWebChat() {
        return fromWebChat;
    }

    public void setFromWebChat(boolean fromWebChat) {
        this.fromWebChat = fromWebChat;
    }

    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
