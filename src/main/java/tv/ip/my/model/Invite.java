package tv.ip.my.model;

/**
 * An invite to a channel or a call (type 2 audio call, 3 video call), from a user or for a
 * group. Its status is STATUS_OPENED once the user has handled it; any other status is new.
 */
public class Invite {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_OPENED = 3;

    private final String id;
    private final int type;
    private final String source;
    private final String sourceName;
    private final String channel;
    private final String password;
    private final String topic;
    private final String groupId;
    private int status = STATUS_NEW;

    public Invite(String id, int type, String source, String sourceName, String channel, String password, String topic, String groupId) {
        this.id = id;
        this.type = type;
        this.source = source;
        this.sourceName = sourceName;
        this.channel = channel;
        this.password = password;
        this.topic = topic;
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getChannel() {
        return channel;
    }

    public String getPassword() {
        return password;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isGroup() {
        return groupId != null && !groupId.isEmpty();
    }

    public String getGroupId() {
        return groupId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
