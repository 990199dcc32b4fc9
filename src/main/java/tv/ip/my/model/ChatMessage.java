package tv.ip.my.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.NotificationParams;

/**
 * A chat message, private or in a channel. Its text is what travels: plain text, or
 * "kind={json}" for a media message (kind image, audio, video, file or location, with "url" and,
 * for audio and video, "duration" in seconds) or a link ("link={"href": ...}").
 * The target user is the conversation: the peer's nick or the group's id.
 */
public class ChatMessage {

    /** A chat row; the chat adapters hold their views in subclasses of it. */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public ChatViewHolder(View itemView) {
            super(itemView);
        }
    }

    private long seq;
    private String text;
    private int type = NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal();
    private String mediaUri;
    private int mediaDuration;
    private String sender;
    private String targetUser;
    private int status;
    private int direction;
    private long timestamp;
    private boolean downloaded;
    private boolean failedDownload;
    private boolean channelMessage;
    private boolean notice;
    private int progress;
    private int mediaPlayerState;

    /**
     * Reads a message's text: its media type, and the media's URL (a link's href) and duration.
     * Text that is not "kind={json}" of a known kind is a text message.
     */
    public static ChatMessage parse(String text) {
        ChatMessage message = new ChatMessage();
        message.text = text;
        int separator = text.indexOf('=');
        if (separator < 0)
            return message;
        String kind = text.substring(0, separator);
        try {
            JSONObject data = new JSONObject(text.substring(separator + 1));
            if (kind.equals("link")) {
                message.mediaUri = data.getString("href");
                return message;
            }
            for (NotificationParams.NotificationMediaType mediaType : NotificationParams.NotificationMediaType.values()) {
                if (mediaType.name().equalsIgnoreCase("NOTIFICATION_MEDIA_TYPE_" + kind)) {
                    message.type = mediaType.ordinal();
                    message.mediaUri = data.optString("url", null);
                    message.mediaDuration = data.optInt("duration", 0);
                }
            }
        } catch (JSONException e) {
            // not a media message: plain text
        }
        return message;
    }

    /** The message's number in MyDatabaseHelper (private messages) or in the channel. */
    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getText() {
        return text;
    }

    /** A NotificationParams.NotificationMediaType ordinal. */
    public int getType() {
        return type;
    }

    /** The media's URL; the local file's path once downloaded, or for the user's own media. */
    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    /** Seconds. */
    public int getMediaDuration() {
        return mediaDuration;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    /** A NotificationParams.NotificationStatus ordinal. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** A NotificationParams.NotificationDirection ordinal. */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isMyMessage() {
        return direction == NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean wasDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean wasDownloadFailed() {
        return failedDownload;
    }

    public void setFailedDownload(boolean failedDownload) {
        this.failedDownload = failedDownload;
    }

    public boolean isChannelMessage() {
        return channelMessage;
    }

    public void setChannelMessage(boolean channelMessage) {
        this.channelMessage = channelMessage;
    }

    /** A notice from the service, dropped once read. */
    public boolean isNotice() {
        return notice;
    }

    public void setNotice(boolean notice) {
        this.notice = notice;
    }

    /** Audio playback progress, 0 to 100. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** 0 idle, 1 playing, 2 paused. */
    public int getMediaPlayerState() {
        return mediaPlayerState;
    }

    public void setMediaPlayerState(int mediaPlayerState) {
        this.mediaPlayerState = mediaPlayerState;
    }
}
