/*
 * Stores the data of one account in a SQLite file named after that account's row in
 * LoginDatabaseHelper, held in a static singleton that createInstance replaces and unload clears.
 * Config calls are passed through to the device database, while contacts, groups, messages,
 * invites and channels live in this file. Rows of users and channels are created on demand by
 * update-then-insert, so setting one flag on an unknown nick or channel adds a row with its other
 * columns at their defaults. Conversations are not stored: they are the users flagged as chatting
 * plus every group, with their figures computed from the messages table on each read.
 */
package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.ip.my.controller.UserInfo;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams.NotificationDirection;
import tv.ip.my.util.NotificationParams.NotificationStatus;

/**
 * The database of the signed-in account: its contacts, groups, conversations and messages,
 * invites and channels. There is one database per account; on an account change the callers
 * unload this one and create the next. The config values are the device's (LoginDatabaseHelper)
 * and stay the same across accounts.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    /**
     * Null before the first createInstance and after unload, so callers have to check it before
     * use.
     */
    private static MyDatabaseHelper instance;
    /**
     * Captured at construction, so config calls go to whichever device helper existed when this
     * helper was made.
     */
    private final LoginDatabaseHelper loginDatabase;

    private MyDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        loginDatabase = LoginDatabaseHelper.getInstance();
    }

    /**
     * Opens the database of the active account in LoginDatabaseHelper, or the database of no
     * account when none is active.
     */
    public static synchronized void createInstance(Context context) {
        // The device database is opened first because both the active-account lookup and this
        // helper's constructor read LoginDatabaseHelper.getInstance.
        LoginDatabaseHelper.createInstance(context);
        UserInfo user = LoginDatabaseHelper.getInstance().getActiveUserInfo();
        // The file name follows the account's row id, e.g. an active account with id 7 opens
        // "my_7.db" and no active account opens "my.db"; calling createInstance again after the
        // active account changes therefore opens another file.
        String name = (user == null) ? "my.db" : "my_" + user.getId() + ".db";
        instance = new MyDatabaseHelper(context.getApplicationContext(), name);
    }

    public static MyDatabaseHelper getInstance() {
        return instance;
    }

    /** Closes this database; getInstance returns null until the next createInstance. */
    public synchronized void unload() {
        // The identity check keeps an older helper's unload from clearing a newer instance that
        // createInstance already put in its place.
        close();
        if (instance == this)
            instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NOCASE on users.nick, group_members.nick, messages.target, invites.channel and
        // channels.name makes "=" lookups, primary keys and joins on those columns ignore case.
        // Flag columns default to 0 (notification_enabled to 1) so rows added on demand by
        // updateUser or updateChannel read as unset.
        db.execSQL("CREATE TABLE users (nick TEXT PRIMARY KEY COLLATE NOCASE, name TEXT, avatar_id TEXT, timestamp INTEGER DEFAULT 0, "
                + "following INTEGER DEFAULT 0, follower INTEGER DEFAULT 0, blocked INTEGER DEFAULT 0, irm_user INTEGER DEFAULT 0, chatting INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE user_groups (id TEXT PRIMARY KEY, name TEXT, broadcast INTEGER, locked INTEGER)");
        db.execSQL("CREATE TABLE group_members (group_id TEXT, nick TEXT COLLATE NOCASE, PRIMARY KEY (group_id, nick))");
        db.execSQL("CREATE TABLE messages (seq INTEGER PRIMARY KEY AUTOINCREMENT, target TEXT COLLATE NOCASE, sender TEXT, text TEXT, "
                + "direction INTEGER, status INTEGER, timestamp INTEGER, media_uri TEXT, downloaded INTEGER, failed_download INTEGER, notice INTEGER)");
        db.execSQL("CREATE TABLE invites (id TEXT PRIMARY KEY, type INTEGER, source TEXT, source_name TEXT, channel TEXT COLLATE NOCASE, "
                + "password TEXT, topic TEXT, group_id TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE channels (name TEXT PRIMARY KEY COLLATE NOCASE, ts INTEGER DEFAULT 0, event_alarm_ts INTEGER DEFAULT 0, "
                + "event_title TEXT, event_description TEXT, poll TEXT, poll_ts INTEGER DEFAULT 0, notification_enabled INTEGER DEFAULT 1, "
                + "notification_period INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //
    // Config values
    //

    /** The value stored under key, or null. */
    public String getConfigStringValue(String key) {
        return loginDatabase.getConfigValue(key);
    }

    /** The boolean stored under key, or null. */
    public Boolean getConfigBooleanValue(String key) {
        String value = loginDatabase.getConfigValue(key);
        // Boolean.valueOf yields true only for "true" in any letter case; any other stored text
        // reads as false.
        return (value == null) ? null : Boolean.valueOf(value);
    }

    /** The number stored under key, or null. */
    public Integer getConfigIntValue(String key) {
        String value = loginDatabase.getConfigValue(key);
        // Integer.valueOf throws NumberFormatException when the stored text is not a decimal
        // integer.
        return (value == null) ? null : Integer.valueOf(value);
    }

    public void setConfigValue(String key, String value) {
        loginDatabase.setConfigValue(key, value);
    }

    public void setConfigValue(String key, Boolean value) {
        // A null Boolean is stored as a null value, which getConfigBooleanValue reads back as null
        // just like a missing key.
        loginDatabase.setConfigValue(key, (value == null) ? null : value.toString());
    }

    public void removeConfigValue(String key) {
        loginDatabase.removeConfigValue(key);
    }

    //
    // Users
    //

    /** Updates a user's row, adding the user when it is not stored yet. */
    private synchronized void updateUser(String nick, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed; zero means the nick has no row yet, so it is
        // inserted with the nick added to the same values. Being synchronized keeps two threads on
        // this helper from both seeing zero and inserting the same nick.
        if (db.update("users", values, "nick = ?", new String[]{nick}) == 0) {
            values.put("nick", nick);
            db.insert("users", null, values);
        }
    }

    private void setUserFlag(String nick, String column, boolean value) {
        ContentValues values = new ContentValues();
        // The Java boolean is stored as 1 or 0, the form the "following = 1" style selections
        // below compare against.
        values.put(column, value);
        updateUser(nick, values);
    }

    private boolean getUserFlag(String nick, String column) {
        Cursor cursor = getReadableDatabase().query("users", new String[]{column}, "nick = ?", new String[]{nick}, null, null, null);
        try {
            // A nick with no row reads as false, the same as a row with the flag at 0.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads only nick, name, avatar_id, timestamp, following, irm_user and chatting, by name, so
     * any query fed to it must return columns under these names, as getAllGroupUsers does with
     * aliases.
     */
    private static MyUser readUser(Cursor cursor) {
        MyUser user = new MyUser(cursor.getString(cursor.getColumnIndex("nick")));
        user.setName(cursor.getString(cursor.getColumnIndex("name")));
        user.setAvatarId(cursor.getString(cursor.getColumnIndex("avatar_id")));
        user.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        user.setFollowing(cursor.getInt(cursor.getColumnIndex("following")) != 0);
        user.setIrmUser(cursor.getInt(cursor.getColumnIndex("irm_user")) != 0);
        user.setChatting(cursor.getInt(cursor.getColumnIndex("chatting")) != 0);
        return user;
    }

    private List<MyUser> queryUsers(String selection) {
        List<MyUser> list = new ArrayList<>();
        // selection is concatenated SQL, given only constant conditions by the methods below;
        // results are sorted by nick ignoring case.
        Cursor cursor = getReadableDatabase().query("users", null, selection, null, null, null, "nick COLLATE NOCASE");
        try {
            while (cursor.moveToNext())
                list.add(readUser(cursor));
        } finally {
            cursor.close();
        }
        return list;
    }

    private int countUsers(String selection) {
        // COUNT(*) with no grouping yields exactly one row, so moveToFirst succeeds and a
        // selection matching nothing returns 0.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM users WHERE " + selection, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** The stored user, or null. */
    public MyUser getUser(String nick) {
        Cursor cursor = getReadableDatabase().query("users", null, "nick = ?", new String[]{nick}, null, null, null);
        try {
            return cursor.moveToFirst() ? readUser(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the user's name, avatar and the time its profile was fetched. */
    public void saveUserProfile(MyUser user) {
        // Only the profile columns are written; the relationship flags of an existing row stay as
        // they were, and a new row gets them at 0.
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        values.put("avatar_id", user.getAvatarId());
        values.put("timestamp", user.getTimestamp());
        updateUser(user.getNick(), values);
    }

    /** The user's avatar id, or null. */
    public String getAvatarId(String nick) {
        MyUser user = getUser(nick);
        // Null also when the user is stored with no avatar.
        return (user == null) ? null : user.getAvatarId();
    }

    public void setFollowing(String nick, boolean following) {
        setUserFlag(nick, "following", following);
    }

    public void setFollower(String nick, boolean follower) {
        setUserFlag(nick, "follower", follower);
    }

    public void setBlocked(String nick, boolean blocked) {
        setUserFlag(nick, "blocked", blocked);
    }

    /** A realtime-only user: it has no account on the API server. */
    public boolean isIrmUser(String nick) {
        return getUserFlag(nick, "irm_user");
    }

    public void setIrmUser(String nick, boolean irmUser) {
        setUserFlag(nick, "irm_user", irmUser);
    }

    /** A user the signed-in user has a conversation with. */
    public boolean isChattingUser(String nick) {
        return getUserFlag(nick, "chatting");
    }

    public void setChatting(String nick, boolean chatting) {
        setUserFlag(nick, "chatting", chatting);
    }

    public List<MyUser> getAllFollowingUsers() {
        return queryUsers("following = 1");
    }

    public List<MyUser> getAllFollowerUsers() {
        return queryUsers("follower = 1");
    }

    public List<MyUser> getAllBlockedUsers() {
        return queryUsers("blocked = 1");
    }

    /** Users who follow and are followed. */
    public List<MyUser> getAllFriendUsers() {
        // Both flags must be 1 on the same row; a user who is only followed, or only follows, is
        // left out.
        return queryUsers("following = 1 AND follower = 1");
    }

    public List<MyUser> getAllFollowingUsersWithoutChatting() {
        // Followed users the signed-in user has no conversation with yet, as set by setChatting.
        return queryUsers("following = 1 AND chatting = 0");
    }

    public int getFollowingUsersCount() {
        // Counts the same rows getAllFollowingUsers returns, without loading them.
        return countUsers("following = 1");
    }

    public int getFollowerUsersCount() {
        return countUsers("follower = 1");
    }

    //
    // Groups
    //

    /** The stored group, or null. */
    public Group getGroup(String id) {
        Cursor cursor = getReadableDatabase().query("user_groups", null, "id = ?", new String[]{id}, null, null, null);
        try {
            // broadcast and locked come back from their stored 1 or 0 into booleans.
            if (!cursor.moveToFirst())
                return null;
            return new Group(id, cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("broadcast")) != 0, cursor.getInt(cursor.getColumnIndex("locked")) != 0);
        } finally {
            cursor.close();
        }
    }

    /** Stores the group and its members (their nicks). */
    public synchronized void saveGroup(Group group, List<String> members) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", group.getId());
        values.put("name", group.getName());
        values.put("broadcast", group.isBroadcast());
        values.put("locked", group.isLocked());
        // The group row is replaced whole, then its members are rewritten from scratch, so
        // afterwards the stored membership is exactly the given list; an empty list leaves the
        // group with no members.
        db.insertWithOnConflict("user_groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.delete("group_members", "group_id = ?", new String[]{group.getId()});
        for (String nick : members) {
            ContentValues member = new ContentValues();
            member.put("group_id", group.getId());
            member.put("nick", nick);
            // CONFLICT_IGNORE drops nicks repeated in the list, including repeats that differ only
            // in case, since nick is NOCASE in the primary key.
            db.insertWithOnConflict("group_members", null, member, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** The group's members, with what is stored of each. */
    public List<MyUser> getAllGroupUsers(String groupId) {
        List<MyUser> list = new ArrayList<>();
        // The LEFT JOIN keeps members who have no users row; for them name and avatar_id are null
        // and IFNULL turns the missing flags and timestamp into 0, so readUser gets every column
        // name it expects. Rows come sorted by nick ignoring case.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT m.nick AS nick, u.name AS name, u.avatar_id AS avatar_id, "
                + "IFNULL(u.timestamp, 0) AS timestamp, IFNULL(u.following, 0) AS following, IFNULL(u.irm_user, 0) AS irm_user, "
                + "IFNULL(u.chatting, 0) AS chatting FROM group_members m LEFT JOIN users u ON u.nick = m.nick WHERE m.group_id = ? ORDER BY m.nick",
                new String[]{groupId});
        try {
            while (cursor.moveToNext())
                list.add(readUser(cursor));
        } finally {
            cursor.close();
        }
        return list;
    }

    //
    // Private messages and conversations
    //

    /**
     * Stores a private message and returns its seq. The conversation with a user starts with its
     * first message (the user becomes a chatting user).
     */
    public long addPrivateMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("target", message.getTargetUser());
        values.put("sender", message.getSender());
        values.put("text", message.getText());
        values.put("direction", message.getDirection());
        values.put("status", message.getStatus());
        values.put("timestamp", message.getTimestamp());
        values.put("media_uri", message.getMediaUri());
        values.put("downloaded", message.wasDownloaded());
        values.put("failed_download", message.wasDownloadFailed());
        values.put("notice", message.isNotice());
        // seq is the new row id from insert, the key that updatePrivateMessageStatus,
        // setPrivateMessageDownloaded and deletePrivateMessages later take.
        long seq = getWritableDatabase().insert("messages", null, values);
        // The target of a group message is the group id; only when no group has that id is the
        // target treated as a user and flagged as chatting, which adds the user to
        // getAllConversations. Setting the flag again on later messages changes nothing.
        if (getGroup(message.getTargetUser()) == null)
            setChatting(message.getTargetUser(), true);
        return seq;
    }

    /** The messages of a conversation, oldest first. */
    public List<ChatMessage> getPrivateMessages(String targetUser) {
        List<ChatMessage> list = new ArrayList<>();
        // Sorting by the autoincrement seq gives the order the messages were stored in.
        Cursor cursor = getReadableDatabase().query("messages", null, "target = ?", new String[]{targetUser}, null, null, "seq");
        try {
            while (cursor.moveToNext()) {
                // The message is rebuilt by ChatMessage.parse from the stored text, then every
                // other stored column is set on it.
                ChatMessage message = ChatMessage.parse(cursor.getString(cursor.getColumnIndex("text")));
                message.setSeq(cursor.getLong(cursor.getColumnIndex("seq")));
                message.setTargetUser(cursor.getString(cursor.getColumnIndex("target")));
                message.setSender(cursor.getString(cursor.getColumnIndex("sender")));
                message.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
                message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                message.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                message.setMediaUri(cursor.getString(cursor.getColumnIndex("media_uri")));
                message.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")) != 0);
                message.setFailedDownload(cursor.getInt(cursor.getColumnIndex("failed_download")) != 0);
                message.setNotice(cursor.getInt(cursor.getColumnIndex("notice")) != 0);
                list.add(message);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Moves a message to a later status (NotificationStatus ordinal). Acks may come out of order,
     * so a status never goes back: a read message stays read when its delivery ack comes late.
     */
    public void updatePrivateMessageStatus(long seq, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The status arguments are bound as text but compared as numbers, because the column has
        // INTEGER affinity. E.g. a message stored at status 2 stays at 2 when status 1 arrives,
        // since "status < 1" fails, and moves to 3 when 3 arrives; an unknown seq matches no row.
        getWritableDatabase().update("messages", values, "seq = ? AND status < ?", new String[]{String.valueOf(seq), String.valueOf(status)});
    }

    /** Records where a message's media was downloaded to, or that its download failed (path null). */
    public void setPrivateMessageDownloaded(long seq, String localPath) {
        ContentValues values = new ContentValues();
        // downloaded and failed_download are always set opposite to each other; on failure
        // media_uri keeps its earlier value.
        values.put("downloaded", localPath != null);
        values.put("failed_download", localPath == null);
        if (localPath != null)
            values.put("media_uri", localPath);
        getWritableDatabase().update("messages", values, "seq = ?", new String[]{String.valueOf(seq)});
    }

    /** Deletes the messages with these seqs. */
    public void deletePrivateMessages(List<Long> seqs) {
        SQLiteDatabase db = getWritableDatabase();
        // One delete runs per seq; seqs that are not stored delete nothing, and an empty list does
        // nothing.
        for (Long seq : seqs)
            db.delete("messages", "seq = ?", new String[]{String.valueOf(seq)});
    }

    /** Marks every message received in the conversation as read. */
    public void setConversationRead(String targetUser) {
        ContentValues values = new ContentValues();
        values.put("status", NotificationStatus.NOTIFICATION_STATUS_READ.ordinal());
        // Only received messages change, so sent messages keep their delivery status; rows already
        // read are skipped by the status condition.
        getWritableDatabase().update("messages", values, "target = ? AND direction = ? AND status <> ?", new String[]{targetUser,
                String.valueOf(NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal()),
                String.valueOf(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal())});
    }

    /** How many conversations have received messages not yet read. */
    public int getUnreadConversationsCount() {
        // DISTINCT target counts a conversation once however many unread messages it has, e.g. 5
        // unread from one user and 1 from a group give 2.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT target) FROM messages WHERE direction = ? AND status <> ?",
                new String[]{String.valueOf(NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal()),
                        String.valueOf(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal())});
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** The conversations with chatting users and groups, the latest first. */
    public List<Conversation> getAllConversations() {
        List<Conversation> list = new ArrayList<>();
        // The union lists chatting users (is_group 0) and every group (is_group 1); for each
        // target the subqueries compute the latest message time, the count of unread received
        // messages and the text of the last stored message. A target without messages has a null
        // last_ts, which SQLite sorts last in descending order and getLong reads as 0.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT c.target, c.name, c.is_group, "
                + "(SELECT MAX(timestamp) FROM messages m WHERE m.target = c.target) AS last_ts, "
                + "(SELECT COUNT(*) FROM messages m WHERE m.target = c.target AND m.direction = ? AND m.status <> ?), "
                + "(SELECT text FROM messages m WHERE m.target = c.target ORDER BY seq DESC LIMIT 1) "
                + "FROM (SELECT nick AS target, name, 0 AS is_group FROM users WHERE chatting = 1 "
                + "UNION ALL SELECT id, name, 1 FROM user_groups) c ORDER BY last_ts DESC",
                new String[]{String.valueOf(NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal()),
                        String.valueOf(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal())});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // An empty or missing name falls back to the target itself, the nick or the group
                // id, e.g. a chatting user whose profile was never saved shows its nick.
                list.add(new Conversation(cursor.getString(0), (name == null || name.isEmpty()) ? cursor.getString(0) : name,
                        cursor.getInt(2) != 0, cursor.getLong(3), cursor.getInt(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Drops the service notices already read. */
    public void removeReadNoticeMessages() {
        // Only notices whose status is read are deleted; ordinary messages and unread notices
        // stay.
        getWritableDatabase().delete("messages", "notice = 1 AND status = ?",
                new String[]{String.valueOf(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal())});
    }

    //
    // Invites
    //

    public void addInvite(Invite invite) {
        ContentValues values = new ContentValues();
        values.put("id", invite.getId());
        values.put("type", invite.getType());
        values.put("source", invite.getSource());
        values.put("source_name", invite.getSourceName());
        values.put("channel", invite.getChannel());
        values.put("password", invite.getPassword());
        values.put("topic", invite.getTopic());
        values.put("group_id", invite.getGroupId());
        values.put("status", invite.getStatus());
        // Replacing on the id key makes a repeated invite overwrite the stored one, status
        // included.
        getWritableDatabase().insertWithOnConflict("invites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Invite> queryInvites(String selection, String[] selectionArgs) {
        List<Invite> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("invites", null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, in the order onCreate declares them (id, type,
                // source, source_name, channel, password, topic, group_id, status), which a query
                // with null columns returns; a change to that order in the table must be mirrored
                // here.
                Invite invite = new Invite(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                invite.setStatus(cursor.getInt(8));
                list.add(invite);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The stored invite, or null. */
    public Invite getInvite(String id) {
        List<Invite> list = queryInvites("id = ?", new String[]{id});
        // id is the primary key, so at most one invite matches.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every stored invite, the latest first. */
    public List<Invite> getAllInvites() {
        List<Invite> list = queryInvites(null, null);
        // The query sets no ORDER BY of its own; the list it returns is reversed in place.
        Collections.reverse(list);
        return list;
    }

    public List<Invite> getInvitesToChannel(String channel) {
        // channel is NOCASE, so the match ignores case.
        return queryInvites("channel = ?", new String[]{channel});
    }

    public void setInviteStatus(String id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // An unknown id changes no row.
        getWritableDatabase().update("invites", values, "id = ?", new String[]{id});
    }

    /** True when an invite is not opened yet. */
    public boolean hasNewInvites() {
        // Any status other than STATUS_OPENED counts as new, so a single such invite makes this
        // true.
        return !queryInvites("status <> ?", new String[]{String.valueOf(Invite.STATUS_OPENED)}).isEmpty();
    }

    //
    // Channels
    //

    /** Updates a channel's row, adding the channel when it is not stored yet. */
    private synchronized void updateChannel(String name, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // The same update-then-insert as updateUser, synchronized for the same reason; the name is
        // added to values only for the insert.
        if (db.update("channels", values, "name = ?", new String[]{name}) == 0) {
            values.put("name", name);
            db.insert("channels", null, values);
        }
    }

    private Cursor queryChannel(String name, String... columns) {
        Cursor cursor = getReadableDatabase().query("channels", columns, "name = ?", new String[]{name}, null, null, null);
        // The cursor is left on its first row; when no channel matches, moveToFirst fails and
        // isAfterLast is true, which every caller tests. Callers own the cursor and close it.
        cursor.moveToFirst();
        return cursor;
    }

    /** When (ms) the user was last in the channel. */
    public void setChannelTs(String channel, long ts) {
        ContentValues values = new ContentValues();
        values.put("ts", ts);
        updateChannel(channel, values);
    }

    /** When (ms) the user was last in the channel, 0 if never. */
    public long getChannelTs(String channel) {
        Cursor cursor = queryChannel(channel, "ts");
        try {
            // A channel with no row reads as 0, like a row whose ts was never set.
            return cursor.isAfterLast() ? 0 : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /** Sets the alarm of the channel's event; ts 0 clears it. */
    public void setChannelEventAlarm(String channel, long ts, String title, String description) {
        ContentValues values = new ContentValues();
        values.put("event_alarm_ts", ts);
        values.put("event_title", title);
        values.put("event_description", description);
        // Passing ts 0 keeps the row but drops the channel from getAllChannelsWithEventAlarm,
        // whose selection needs a positive time.
        updateChannel(channel, values);
    }

    public List<ChannelDescription> getAllChannelsWithEventAlarm() {
        List<ChannelDescription> list = new ArrayList<>();
        // Only positive alarm times are listed, the earliest first.
        Cursor cursor = getReadableDatabase().query("channels", new String[]{"name", "event_alarm_ts", "event_title", "event_description"},
                "event_alarm_ts > 0", null, null, null, "event_alarm_ts");
        try {
            while (cursor.moveToNext()) {
                ChannelDescription channel = new ChannelDescription(cursor.getString(0));
                channel.setEventAlarm(cursor.getLong(1), cursor.getString(2), cursor.getString(3));
                list.add(channel);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Keeps the poll the user answered in the channel (its JSON) and its time; (0, "") clears it. */
    public void setChannelPoll(String channel, long ts, String poll) {
        ContentValues values = new ContentValues();
        values.put("poll_ts", ts);
        values.put("poll", poll);
        // A channel not stored yet gets a row here, with its other columns at their defaults.
        updateChannel(channel, values);
    }

    /** The poll kept for the channel, or null. */
    public String getChannelPoll(String channel) {
        Cursor cursor = queryChannel(channel, "poll");
        try {
            // Null both for an unknown channel and for a row whose poll was never set, since the
            // poll column has no default.
            return cursor.isAfterLast() ? null : cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /** Whether the channel's activity is notified, and how often (the period the server takes). */
    public void setChannelNotification(String channel, boolean enabled, int period) {
        ContentValues values = new ContentValues();
        // enabled is stored as 1 or 0, read back as non-zero by isChannelNotificationEnabled.
        values.put("notification_enabled", enabled);
        values.put("notification_period", period);
        updateChannel(channel, values);
    }

    public boolean isChannelNotificationEnabled(String channel) {
        Cursor cursor = queryChannel(channel, "notification_enabled");
        try {
            // With no row the channel counts as enabled, matching the column's default of 1.
            return cursor.isAfterLast() || cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    public int getChannelNotificationPeriod(String channel) {
        Cursor cursor = queryChannel(channel, "notification_period");
        try {
            // With no row the period is 0, the column's default.
            return cursor.isAfterLast() ? 0 : cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
