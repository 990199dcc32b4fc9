/*
 * Robolectric tests of MyDatabaseHelper's stored conversations, message status, invites, event
 * alarms and config values. Each test creates the singleton helper before it runs and unloads it
 * afterwards. The message() helper parses text into a ChatMessage, fills in target, sender,
 * direction, status and a rising timestamp, stores it with addPrivateMessage and returns its
 * sequence number. The last test shows that config values stay with the device while chat data
 * changes with the signed-in account.
 */
package tv.ip.my.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import tv.ip.my.controller.UserInfo;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.util.NotificationParams.NotificationDirection;
import tv.ip.my.util.NotificationParams.NotificationStatus;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseHelperTest {
    /**
     * Direction and status are stored as enum ordinals, so the tests compare ints.
     */
    private static final int RECEIVED = NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal();
    private static final int SENT = NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal();
    private final Application app = RuntimeEnvironment.getApplication();
    private MyDatabaseHelper db;
    /**
     * Raised once per stored message, so timestamps strictly rise: 1000, 1001 and so on.
     */
    private long clock = 1000;

    @Before
    public void open() {
        MyDatabaseHelper.createInstance(app);
        db = MyDatabaseHelper.getInstance();
    }

    @After
    public void unload() {
        MyDatabaseHelper.getInstance().unload();
    }

    private long message(String target, int direction, int status, String text) {
        ChatMessage message = ChatMessage.parse(text);
        message.setTargetUser(target);
        // Sent messages have "me" as sender; received ones have the other party as sender.
        message.setSender(direction == SENT ? "me" : target);
        message.setDirection(direction);
        message.setStatus(status);
        message.setTimestamp(clock++);
        return db.addPrivateMessage(message);
    }

    @Test
    public void unreadConversationsCountUntilRead() {
        message("ana", RECEIVED, NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal(), "oi");
        message("ana", RECEIVED, NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal(), "tudo bem?");
        message("bia", RECEIVED, NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal(), "hello");
        message("caio", SENT, NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal(), "hey");
        db.saveGroup(new Group("g1", "Family", false, false), Collections.singletonList("ana"));
        message("g1", RECEIVED, NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal(), "grupo");
        // ana, bia and g1 have unread received messages, giving three; caio has only an outgoing
        // message, so it is not counted.
        assertEquals(3, db.getUnreadConversationsCount());

        // Marking "ANA" read clears ana's conversation, so target matching ignores case; with g1
        // also read, only bia is left, giving 1.
        db.setConversationRead("ANA");
        db.setConversationRead("g1");
        assertEquals(1, db.getUnreadConversationsCount());
        List<Conversation> conversations = db.getAllConversations();
        assertEquals(4, conversations.size());
        // The four conversations are ana, bia, caio and g1, and g1 comes first because its message
        // is the newest (timestamp 1004).
        assertEquals("g1", conversations.get(0).getTargetUser());
        assertTrue(conversations.get(0).isGroup());
        assertEquals("Family", conversations.get(0).getName());
        // the group is no chatting user
        assertFalse(db.isChattingUser("g1"));
        assertTrue(db.isChattingUser("caio"));
    }

    @Test
    public void privateMessageStatusOnlyMovesForward() {
        long seq = message("ana", SENT, NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal(), "image={\"url\":\"http://127.0.0.1/f/1\"}");
        // READ is stored first; the later, lower RECEIVED update is ignored, so the status stays
        // READ.
        db.updatePrivateMessageStatus(seq, NotificationStatus.NOTIFICATION_STATUS_READ.ordinal());
        db.updatePrivateMessageStatus(seq, NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal());
        ChatMessage stored = db.getPrivateMessages("ana").get(0);
        assertEquals(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal(), stored.getStatus());
        assertEquals(seq, stored.getSeq());
        // The image= payload is parsed into the stored message's media URI.
        assertEquals("http://127.0.0.1/f/1", stored.getMediaUri());
        // With direction SENT and sender "me", the message reads back as the user's own.
        assertTrue(stored.isMyMessage());
    }

    @Test
    public void invitesAreNewUntilOpened() {
        db.addInvite(new Invite("i1", 1, "ana", "Ana", "news", "", "Today", ""));
        // The channel matches ignoring case, so both invites are found under "news"; i2 reads back
        // as type 3 and a group invite.
        db.addInvite(new Invite("i2", 3, "bia", "Bia", "NEWS", "pw", "", "g1"));
        assertTrue(db.hasNewInvites());
        List<Invite> invites = db.getInvitesToChannel("news");
        assertEquals(2, invites.size());
        for (Invite invite : invites)
            db.setInviteStatus(invite.getId(), Invite.STATUS_OPENED);
        assertFalse(db.hasNewInvites());
        Invite call = db.getInvite("i2");
        assertEquals(3, call.getType());
        assertTrue(call.isGroup());
        // An unknown invite id gives null.
        assertNull(db.getInvite("i3"));
    }

    @Test
    public void eventAlarmsAreReadBackUntilCleared() {
        db.setChannelTs("news", 5);
        db.setChannelEventAlarm("sports", 2000, "Final", "The match");
        // Added after sports but with an earlier time, so it must come first when read back.
        db.setChannelEventAlarm("news", 1000, "Show", "At noon");
        List<ChannelDescription> alarms = db.getAllChannelsWithEventAlarm();
        assertEquals(2, alarms.size());
        assertEquals("news", alarms.get(0).getName());
        assertEquals(1000, alarms.get(0).getEventAlarmTs());
        assertEquals("At noon", alarms.get(0).getEventDescription());
        // The channel timestamp is kept apart from the alarm and survives setting one.
        assertEquals(5, db.getChannelTs("news"));

        // A zero time with empty texts clears news's alarm and leaves sports.
        db.setChannelEventAlarm("news", 0, "", "");
        assertEquals(1, db.getAllChannelsWithEventAlarm().size());
        assertEquals("sports", db.getAllChannelsWithEventAlarm().get(0).getName());
    }

    @Test
    public void configValuesAreTheDevicesAndDataTheAccounts() {
        db.setConfigValue("need_complete_profile_key", Boolean.TRUE);
        db.setConfigValue("irm_server_port_key", "7000");
        db.setChatting("ana", true);
        assertEquals(Boolean.TRUE, db.getConfigBooleanValue("need_complete_profile_key"));
        // The value was stored as the string "7000" and reads back as the Integer 7000.
        assertEquals(Integer.valueOf(7000), db.getConfigIntValue("irm_server_port_key"));
        // A key that was never set reads as null.
        assertNull(db.getConfigStringValue("accepted_terms_version"));

        // another account signs in: its own data, the same config
        new UserInfo("dev2", "bia", "pw", "", "", false, true).setActive(true, true);
        db.unload();
        MyDatabaseHelper.createInstance(app);
        db = MyDatabaseHelper.getInstance();
        assertFalse(db.isChattingUser("ana"));
        assertEquals(Integer.valueOf(7000), db.getConfigIntValue("irm_server_port_key"));
        db.removeConfigValue("need_complete_profile_key");
        assertNull(db.getConfigBooleanValue("need_complete_profile_key"));
    }
}
