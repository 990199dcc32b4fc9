package tv.ip.my.model;

/**
 * A channel as the channel list shows it (name, topic, owner, category, counts, section of the
 * list), and its event alarm as MyDatabaseHelper keeps it.
 */
public class ChannelDescription {
    private final String name;
    private String topic = "";
    private String avatarUrl = "";
    private String featuredImageUrl = "";
    private String user;
    private String category;
    private int totalUsers;
    private int followers;
    private boolean news;
    private int section;
    private boolean header;
    private long eventAlarmTs;
    private String eventTitle = "";
    private String eventDescription = "";

    public ChannelDescription(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /** The channel's own avatar, empty when it has none. */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /** The image of a featured channel, empty when it has none. */
    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    public void setFeaturedImageUrl(String featuredImageUrl) {
        this.featuredImageUrl = featuredImageUrl;
    }

    /** The nick of the user whose channel this is, or null. */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** The id of the channel's category, or null. */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    /** True when the channel changed since the user last visited it. */
    public boolean hasNews() {
        return news;
    }

    public void setHasNews(boolean news) {
        this.news = news;
    }

    /** The section of the list the channel is in (1 featured, 4 invites ...). */
    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean hasHeader() {
        return header;
    }

    public void setHasHeader(boolean header) {
        this.header = header;
    }

    /** When (ms) the channel's event starts; 0 without an alarm. */
    public long getEventAlarmTs() {
        return eventAlarmTs;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventAlarm(long eventAlarmTs, String eventTitle, String eventDescription) {
        this.eventAlarmTs = eventAlarmTs;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
    }
}
