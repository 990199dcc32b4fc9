package tv.ip.my.model;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.database.MyDatabaseHelper;

/**
 * A contact of the signed-in user as MyDatabaseHelper keeps it, or a row of a user list (type 1
 * a contact, 2 a conversation; a group's row has its id as nick).
 */
public class MyUser {
    /** A cached profile older than this (ms) is fetched again. */
    private static final long PROFILE_MAX_AGE = 24 * 60 * 60 * 1000L;

    private String nick;
    private String name;
    private String avatarId;
    private long timestamp;
    private int type;
    private boolean group;
    private boolean selected;
    private boolean header;
    private boolean following;
    private boolean irmUser;
    private boolean chatting;

    public MyUser() {
    }

    public MyUser(String nick) {
        this.nick = nick;
    }

    /**
     * Stores a basic profile from the server ({"nick", "name", "avatar"}) as fetched now, and
     * returns it.
     */
    public static MyUser saveBasicProfile(JSONObject profile) throws JSONException {
        MyUser user = new MyUser(profile.getString("nick"));
        user.setName(profile.optString("name", ""));
        user.setAvatarId(profile.optString("avatar", ""));
        user.setTimestamp(System.currentTimeMillis());
        MyDatabaseHelper.getInstance().saveUserProfile(user);
        return user;
    }

    /** True when the profile was never fetched or is older than a day. */
    public boolean needUpdateProfile() {
        return System.currentTimeMillis() - timestamp > PROFILE_MAX_AGE;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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

    /** When the profile was fetched (ms), or the conversation's last message. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasHeader() {
        return header;
    }

    public void setHasHeader(boolean header) {
        this.header = header;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isIrmUser() {
        return irmUser;
    }

    public void setIrmUser(boolean irmUser) {
        this.irmUser = irmUser;
    }

    public boolean isChatting() {
        return chatting;
    }

    public void setChatting(boolean chatting) {
        this.chatting = chatting;
    }
}
