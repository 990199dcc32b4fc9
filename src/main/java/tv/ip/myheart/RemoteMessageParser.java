/*
 * Turns prefixed text messages from a remote server into RemoteMessage objects, rebuilding
 * messages that arrive split into fragments. initWithPrefix must run first: it sets the prefix
 * that setMessage checks and strips, creates the fragment store through reset, and makes this
 * object the one getInstance returns. Each setMessage call parses the rest of the text as a JSON
 * envelope with cmd and data and the optional frags, seq, subseq and ts fields. A whole message
 * comes back at once. Fragments are kept in mMsgFrag between calls, and their message comes back
 * only on the call that completes its set.
 */
package tv.ip.myheart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageParser {

    public enum RemoteSrvMessageType {
        REMOTE_SRV_MESSAGE_NONE,
        REMOTE_SRV_MESSAGE_TXSTATE,
        REMOTE_SRV_MESSAGE_CHANNELLIST,
        REMOTE_SRV_MESSAGE_ENTERCHANNEL,
        REMOTE_SRV_MESSAGE_PRIVMSG,
        REMOTE_SRV_MESSAGE_USERJOIN,
        REMOTE_SRV_MESSAGE_USERLEAVE,
        REMOTE_SRV_MESSAGE_KICKED,
        REMOTE_SRV_MESSAGE_MEDIASTATE,
        REMOTE_SRV_MESSAGE_MEDIAIDRX,
        REMOTE_SRV_MESSAGE_USERLIST,
        REMOTE_SRV_MESSAGE_USERSIGNEDIN,
        REMOTE_SRV_MESSAGE_AUTHERROR,
        REMOTE_SRV_MESSAGE_TXSTATS,
        REMOTE_SRV_MESSAGE_CHANNELMODES,
        REMOTE_SRV_MESSAGE_USERMODES,
        REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS,
        REMOTE_SRV_MESSAGE_STATUS,
        REMOTE_SRV_MESSAGE_USER_EVENT,
        REMOTE_SRV_MESSAGE_CHANNEL_TOPIC,
        REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE,
        REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK,
        REMOTE_SRV_MESSAGE_PING,
        REMOTE_SRV_MESSAGE_ACK,
        REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK,
        REMOTE_SRV_MESSAGE_TX_PKTS,
        REMOTE_SRV_MESSAGE_TX_STATS,
        REMOTE_SRV_MESSAGE_SRV_LOST_PKTS,
        REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE,
        REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST,
        REMOTE_SRV_MESSAGE_APILEVEL,
        REMOTE_SRV_MESSAGE_FTP_SESSION_START,
        REMOTE_SRV_MESSAGE_FTP_SESSION_STOP,
        REMOTE_SRV_MESSAGE_CHANNEL_INFO,
        REMOTE_SRV_MESSAGE_UDP_MEDIA_PORT
    };

    /**
     * Text values the envelope's cmd field may carry; setMessage does not match cmd against them
     * and copies any string into the result unchanged.
     */
    public static final String REMOTE_CMD_CHANNELLIST = "srv_channel_list";
    public static final String REMOTE_CMD_ENTERCHANNEL = "srv_enter_channel";
    public static final String REMOTE_CMD_PRIVMSG = "srv_privmsg";
    public static final String REMOTE_CMD_USERJOIN = "srv_user_join";
    public static final String REMOTE_CMD_USERLEAVE = "srv_user_leave";
    public static final String REMOTE_CMD_KICKED = "srv_kicked";
    public static final String REMOTE_CMD_MEDIASTATE = "srv_mediastate";
    public static final String REMOTE_CMD_MEDIAIDRX = "srv_mediaidrx";
    public static final String REMOTE_CMD_USERLIST = "srv_userlist";
    public static final String REMOTE_CMD_USERSIGNEDIN = "srv_user_signedin";
    public static final String REMOTE_CMD_AUTHERROR = "srv_user_autherror";
    public static final String REMOTE_CMD_TXSTATS = "srv_txstats";
    public static final String REMOTE_CMD_CHANNELMODES = "srv_channel_modes";
    public static final String REMOTE_CMD_USERMODES = "srv_user_modes";
    public static final String REMOTE_CMD_NOTIFY_ONLINE_USERS = "srv_notify_online_users";
    public static final String REMOTE_CMD_STATUS = "srv_status";
    public static final String REMOTE_CMD_NOTIFY_USER_EVENT = "srv_user_event";
    public static final String REMOTE_CMD_TXSTATE = "srv_tx_state";
    public static final String REMOTE_CMD_CHANNEL_TOPIC = "srv_channel_topic";
    public static final String REMOTE_CMD_RX_QUALITY_AVAILABLE = "srv_rx_quality_avail";
    public static final String REMOTE_CMD_NOTIFY_CLOUDSTREAM_ACK = "srv_cloudstream_ack";
    public static final String REMOTE_CMD_NOTIFY_PING = "srv_ping";
    public static final String REMOTE_CMD_NOTIFY_ACK = "srv_ack";
    public static final String REMOTE_CMD_MEDIA_HANDSHAKE_ACK = "srv_media_handshake_ack";
    public static final String REMOTE_CMD_PKTS = "srv_pkts";
    public static final String REMOTE_CMD_TX_STATS = "srv_tx_stats";
    public static final String REMOTE_CMD_SRV_LOST_PKTS = "srv_lost_pkts";
    public static final String REMOTE_CMD_SRV_MEDIA_MUTE = "srv_media_mute";
    public static final String REMOTE_CMD_SRV_CHANNEL_BAN_LIST = "srv_ch_ban_list";
    public static final String REMOTE_CMD_SRV_APILEVEL = "srv_api_level";
    public static final String REMOTE_CMD_SRV_FTP_SESSION_START = "srv_ftp_session_start";
    public static final String REMOTE_CMD_SRV_FTP_SESSION_STOP = "srv_ftp_session_stop";
    public static final String REMOTE_CMD_SRV_CHANNEL_INFO = "srv_ch_info";
    public static final String REMOTE_CMD_SRV_UDP_MEDIA_PORT = "srv_udp_media_port";
    public static final String CTRL_MSG_PREFIX = "^-!";
    private static RemoteMessageParser instance;

    /**
     * Set by initWithPrefix; setMessage rejects text that does not start with it and parses only
     * what follows it.
     */
    private String mPrefix;
    /**
     * Pending fragments: the outer key is the envelope's seq as a decimal string, and the inner
     * map goes from subseq as a decimal string to that fragment's base64 text. An entry lasts
     * across setMessage calls until its set is joined or reset replaces the whole map.
     */
    private Map<String, Map<String,String>> mMsgFrag;
    private JSONObject mJsonObj;

    /**
     * Created on the first call. Later calls return that object, or the parser that initWithPrefix
     * was last called on.
     */
    public static RemoteMessageParser getInstance() {
        if(instance == null) instance = new RemoteMessageParser();
        return instance;
    }

    /**
     * Makes this object the shared instance, so a parser built with new and set up here replaces
     * any earlier one for getInstance callers. Calling it again also drops every pending fragment
     * through reset.
     */
    public RemoteMessageParser initWithPrefix(String prefix) {
        instance = this;
        this.mPrefix = prefix;
        reset();
        return instance;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, which lets setMessage
     * try the same text as an object and as an array.
     */
    private JSONObject jsonStringToJSONObject(String jsonString) {
        JSONObject result = null;
        try {
            result = new JSONObject(jsonString);
        } catch (JSONException e) {
        }
        return result;
    }

    private JSONArray jsonStringToJSONArray(String jsonString) {
        JSONArray result = null;
        try {
            result = new JSONArray(jsonString);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns null for text without the prefix, for an envelope that is not a JSON object or lacks
     * cmd or data, and for each fragment that does not complete its set. Example: with frags 3 and
     * seq 7, parts with subseq 2 and then 1 each return null and are stored under "7". Subseq 3
     * makes three entries, so the parts are joined in subseq order 1, 2, 3 and decoded, the "7"
     * entry is removed, and a RemoteMessage comes back.
     */
    public RemoteMessage setMessage(String message) {
        if(!message.startsWith(mPrefix)) {
            return null;
        }
        String jsonStringData = message.substring(mPrefix.length());
        JSONObject jsonObjectData = jsonStringToJSONObject(jsonStringData);
        if(jsonObjectData == null) {
            return null;
        }
        boolean messageOk = true;
        String messageData = null;
        Integer messageSeq = 0, messageSubSeq = 0;
        Integer messageFrags = 0;
        String messageCmd = null;
        long messageTimestamp = 0;
        JSONObject messageJSONObject = null;
        JSONArray messageJSONArray = null;
        try {
            // A missing frags counts as 1, so an envelope without it is handled as a whole
            // message; a missing seq is 0, so fragmented messages without one share the key "0".
            messageFrags = jsonObjectData.optInt("frags",1);
            messageSeq = jsonObjectData.optInt("seq",0);
            messageTimestamp = jsonObjectData.optLong("ts",0);
            messageData = jsonObjectData.getString("data");
            messageCmd = jsonObjectData.getString("cmd");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // The data text is parsed both ways: a JSON object sets only messageJSONObject, an array
        // sets only messageJSONArray, and any other text leaves both null while the message is
        // still returned.
        if(messageFrags==1) {
            messageJSONObject = jsonStringToJSONObject(messageData);
            messageJSONArray = jsonStringToJSONArray(messageData);
            messageOk = true;
        }
        else {
            // Fragmented message: collect parts by seq/subseq until all arrived, then decode the joined base64
            Map<String,String> data = null;
            if(mMsgFrag.containsKey(messageSeq.toString()))
                data = mMsgFrag.get(messageSeq.toString());
            if(data==null)
                data = new HashMap();
            try {
                // If subseq is missing the fragment is not stored, but the completeness check
                // below still runs on the unchanged map.
                messageSubSeq = jsonObjectData.getInt("subseq");
                data.put(messageSubSeq.toString(), messageData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Completeness is judged by the count of distinct subseq keys; a repeated subseq
            // overwrites its earlier text and does not raise the count.
            if(data.size()== messageFrags) {
                String base64String = "";
                for(int i=1; i<=messageFrags; i++) {
                    String frag = data.get(String.valueOf(i));
                    // The count matched but a subseq from 1 to frags is absent, for example keys
                    // "0", "1" and "2" with frags 3. The call returns null and the set stays in
                    // mMsgFrag under its seq.
                    if(frag==null) {
                        messageOk = false;
                        break;
                    }
                    else {
                        base64String += frag;
                    }
                }
                if(messageOk) {
                    try {
                        // The fragments joined in order form one base64 string, and its decoded
                        // bytes are read as UTF-8 and parsed as for a whole message.
                        String jsstr = new String(Base64.decode(base64String, Base64.DEFAULT), "UTF-8");
                        messageJSONArray = jsonStringToJSONArray(jsstr);
                        messageJSONObject = jsonStringToJSONObject(jsstr);
                    } catch (UnsupportedEncodingException e) {
                        messageJSONObject = null;
                        messageJSONArray = null;
                        e.printStackTrace();
                    }
                    // The set is dropped only after a successful join, so a later message that
                    // reuses this seq starts a fresh set.
                    mMsgFrag.remove(messageSeq.toString());
                }
            }
            else {
                messageOk = false;
                if(mMsgFrag.containsKey(messageSeq.toString()))
                    mMsgFrag.remove(messageSeq.toString());
                mMsgFrag.put(messageSeq.toString(), data);
            }
        }
        // The result carries prefix, cmd, ts, seq and the parsed data; subseq and frags are not
        // copied into it.
        if(messageOk) {
            RemoteMessage remoteMessage = new RemoteMessage();
            remoteMessage.setPrefix(mPrefix);
            remoteMessage.setCmd(messageCmd);
            remoteMessage.setTimestamp(messageTimestamp);
            remoteMessage.setSeq(messageSeq);
            remoteMessage.setData(messageJSONObject);
            remoteMessage.setDataArray(messageJSONArray);
            return remoteMessage;
        }
        return null;
    }

    /**
     * Swaps in an empty map, discarding every partly received message.
     */
    public void reset() {
        mMsgFrag = new HashMap();
    }

}
