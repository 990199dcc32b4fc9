package tv.ip.my.model;

/**
 * A conversation: with a user (its nick) or in a group (its id), with its last message and the
 * count of received messages not yet read.
 */
public class Conversation {
    private final String targetUser;
    private final String name;
    private final boolean group;
    private final long timestamp;
    private final int unreadCount;
    private final String lastMessage;

    public Conversation(String targetUser, String name, boolean group, long timestamp, int unreadCount, String lastMessage) {
        this.targetUser = targetUser;
        this.name = name;
        this.group = group;
        this.timestamp = timestamp;
        this.unreadCount = unreadCount;
        this.lastMessage = lastMessage;
    }

    public String getTargetUser() {
        return targetUser;
    }

    /** The user's or group's name, else the nick. */
    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return group;
    }

    /** The last message's time (ms), 0 without messages. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** The last message's text, or null. */
    public String getLastMessage() {
        return lastMessage;
    }
}
