/*
 * Tests how MyHeartCom.parseMessage turns raw server lines into RemoteMessage objects. Each line
 * is the "^-!" prefix followed by a JSON envelope whose "cmd" selects the message type and whose
 * "data" holds the payload as a string. The tests check a complete message, a payload split into
 * fragments, lines that give no message, and the type each cmd maps to. The Robolectric runner is
 * used because the fragment test relies on android.util.Base64.
 */
package tv.ip.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import tv.ip.myheart.RemoteMessageParser.RemoteSrvMessageType;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageParserTest {
    private MyHeartCom com;

    @Before
    public void setUp() {
        // Only parsing and the message queue are exercised, so the constructor gets null.
        com = new MyHeartCom(null);
    }

    @Test
    public void wholeMessageGivesItsTypeAndData() throws Exception {
        // The payload is a JSON string inside the envelope, so its quotes are escaped twice: once
        // for Java and once for the outer JSON.
        RemoteMessage m = com.parseMessage("^-!{\"cmd\":\"srv_enter_channel\",\"seq\":4,\"ts\":9,\"data\":\"{\\\"channel\\\":\\\"news\\\",\\\"ok\\\":true}\"}", 0);
        assertEquals(RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ENTERCHANNEL, m.getSrvType());
        assertEquals("news", m.getParamString("channel"));
        assertEquals(true, m.getParamBoolean("ok"));
        assertEquals(4, m.getSeq());
        // parseMessage also queues what it returns, and popMessage hands back that same instance
        // once.
        assertEquals(m, com.popMessage());
        assertNull(com.popMessage());
        // the parser that initWithPrefix returns reads it too
        assertEquals("srv_ping", RemoteMessageParser.getInstance().initWithPrefix("^-!").setMessage("^-!{\"cmd\":\"srv_ping\",\"data\":\"{}\"}").getCmd());
    }

    @Test
    public void fragmentsAreJoinedInSubseqOrder() throws Exception {
        // NO_WRAP keeps the Base64 text free of line breaks so it fits in a JSON string; it is
        // split after its seventh character.
        String b64 = Base64.encodeToString("{\"users\":[\"ana\"]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String a = b64.substring(0, 7), b = b64.substring(7);
        // The second fragment arrives first, so nothing is returned until fragment 1 arrives.
        assertNull(com.parseMessage("^-!{\"cmd\":\"srv_userlist\",\"seq\":9,\"frags\":2,\"subseq\":2,\"data\":\"" + b + "\"}", 0));
        RemoteMessage m = com.parseMessage("^-!{\"cmd\":\"srv_userlist\",\"seq\":9,\"frags\":2,\"subseq\":1,\"data\":\"" + a + "\"}", 0);
        assertEquals(RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLIST, m.getSrvType());
        assertEquals("ana", m.getData().getJSONArray("users").getString(0));
    }

    @Test
    public void missingPrefixOrBadJsonGivesNothing() {
        assertNull(com.parseMessage("{\"cmd\":\"srv_ping\",\"data\":\"{}\"}", 0));
        assertNull(com.parseMessage("^-!{\"cmd\":\"srv_ping\",", 0));
        assertNull(com.parseMessage("^-!{\"cmd\":\"srv_ping\"}", 0));
    }

    @Test
    public void eachCmdHasItsType() {
        String[] cmds = {"srv_tx_state", "srv_channel_list", "srv_enter_channel", "srv_privmsg", "srv_user_join",
                "srv_user_leave", "srv_kicked", "srv_mediastate", "srv_mediaidrx", "srv_userlist", "srv_user_signedin",
                "srv_user_autherror", "srv_txstats", "srv_channel_modes", "srv_user_modes", "srv_notify_online_users",
                "srv_status", "srv_user_event", "srv_channel_topic", "srv_rx_quality_avail", "srv_cloudstream_ack",
                "srv_ping", "srv_ack", "srv_media_handshake_ack", "srv_pkts", "srv_tx_stats", "srv_lost_pkts",
                "srv_media_mute", "srv_ch_ban_list", "srv_api_level", "srv_ftp_session_start", "srv_ftp_session_stop",
                "srv_ch_info", "srv_udp_media_port"};
        for (int i = 0; i < cmds.length; i++) {
            RemoteMessage m = com.parseMessage("^-!{\"cmd\":\"" + cmds[i] + "\",\"data\":\"{}\"}", 0);
            // The enum's order must match this list starting at ordinal 1: srv_tx_state is 1 and
            // srv_udp_media_port is 34. The cmd is the assertion message, so a failure names it.
            assertEquals(cmds[i], i + 1, m.getSrvType().ordinal());
        }
        RemoteMessage unknown = com.parseMessage("^-!{\"cmd\":\"srv_other\",\"data\":\"[]\"}", 0);
        assertEquals(RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE, unknown.getSrvType());
    }
}
