/*
 * Holds one parsed server control message and maps its command string to a RemoteSrvMessageType.
 * The fields are filled through setters. The param helpers read values by name from the JSON
 * object payload, and getSrvType picks the type that callers dispatch on.
 */
package tv.ip.myheart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.myheart.RemoteMessageParser.RemoteSrvMessageType;

/**
 * One control message from the server: its command, sequence, time and data (a JSON object or
 * array, as RemoteMessageParser read it).
 */
public class RemoteMessage
{
    private String prefix;
    private String cmd;
    private long timestamp;
    private int seq;
    /**
     * data and dataArray hold the payload in the shape it arrived. The param helpers read only
     * data, so an array payload is reached only through getDataArray.
     */
    private JSONObject data;
    private JSONArray dataArray;

    public void setPrefix( String prefix )
    { this.prefix = prefix; }

    public String getCmd()
    { return cmd; }

    public void setCmd( String cmd )
    { this.cmd = cmd; }

    public long getTimestamp()
    { return timestamp; }

    public void setTimestamp( long timestamp )
    { this.timestamp = timestamp; }

    public int getSeq()
    { return seq; }

    public void setSeq( int seq )
    { this.seq = seq; }

    public JSONObject getData()
    { return data; }

    public void setData( JSONObject data )
    { this.data = data; }

    public JSONArray getDataArray()
    { return dataArray; }

    public void setDataArray( JSONArray dataArray )
    { this.dataArray = dataArray; }

    /**
     * The only helper that copes with a missing object: it returns false when data is null or
     * lacks the key.
     */
    public boolean paramExist( String name )
    { return data != null && data.has( name ); }

    /**
     * Unlike paramExist, this and the next two helpers read data directly, so data must be set. A
     * missing key, or a value that cannot be read as the requested type, raises JSONException.
     */
    public boolean getParamBoolean( String name ) throws JSONException
    { return data.getBoolean( name ); }

    public String getParamString( String name ) throws JSONException
    { return data.getString( name ); }

    /**
     * Integer values are widened, so a stored 5 reads as 5.0.
     */
    public double getParamDouble( String name ) throws JSONException
    { return data.getDouble( name ); }

    /**
     * The type of the message, from its cmd; NONE for a cmd the app does not know.
     */
    public RemoteSrvMessageType getSrvType()
    {
        // This check is needed because a switch on a null String throws NullPointerException; a
        // message whose cmd was never set reports NONE instead.
        if( cmd == null )
            return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE;
        // Matching uses String.equals, so it is exact and case-sensitive. The case labels compile
        // only because the RemoteMessageParser names are constant strings.
        switch( cmd )
        {
            case RemoteMessageParser.REMOTE_CMD_TXSTATE: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATE;
            case RemoteMessageParser.REMOTE_CMD_CHANNELLIST: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELLIST;
            case RemoteMessageParser.REMOTE_CMD_ENTERCHANNEL: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ENTERCHANNEL;
            case RemoteMessageParser.REMOTE_CMD_PRIVMSG: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PRIVMSG;
            case RemoteMessageParser.REMOTE_CMD_USERJOIN: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERJOIN;
            case RemoteMessageParser.REMOTE_CMD_USERLEAVE: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLEAVE;
            case RemoteMessageParser.REMOTE_CMD_KICKED: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_KICKED;
            case RemoteMessageParser.REMOTE_CMD_MEDIASTATE: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIASTATE;
            case RemoteMessageParser.REMOTE_CMD_MEDIAIDRX: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIAIDRX;
            case RemoteMessageParser.REMOTE_CMD_USERLIST: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLIST;
            case RemoteMessageParser.REMOTE_CMD_USERSIGNEDIN: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERSIGNEDIN;
            case RemoteMessageParser.REMOTE_CMD_AUTHERROR: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_AUTHERROR;
            // TXSTATS here and TX_STATS below are two separate command constants, and they map to
            // two separate types.
            case RemoteMessageParser.REMOTE_CMD_TXSTATS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATS;
            case RemoteMessageParser.REMOTE_CMD_CHANNELMODES: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELMODES;
            case RemoteMessageParser.REMOTE_CMD_USERMODES: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERMODES;
            case RemoteMessageParser.REMOTE_CMD_NOTIFY_ONLINE_USERS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS;
            case RemoteMessageParser.REMOTE_CMD_STATUS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_STATUS;
            case RemoteMessageParser.REMOTE_CMD_NOTIFY_USER_EVENT: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USER_EVENT;
            case RemoteMessageParser.REMOTE_CMD_CHANNEL_TOPIC: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNEL_TOPIC;
            case RemoteMessageParser.REMOTE_CMD_RX_QUALITY_AVAILABLE: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE;
            case RemoteMessageParser.REMOTE_CMD_NOTIFY_CLOUDSTREAM_ACK: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK;
            // Commands with NOTIFY in their name drop that word in the type: NOTIFY_PING gives
            // PING and NOTIFY_ACK gives ACK, as NOTIFY_CLOUDSTREAM_ACK above gives
            // CLOUDSTREAM_ACK.
            case RemoteMessageParser.REMOTE_CMD_NOTIFY_PING: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PING;
            case RemoteMessageParser.REMOTE_CMD_NOTIFY_ACK: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ACK;
            case RemoteMessageParser.REMOTE_CMD_MEDIA_HANDSHAKE_ACK: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK;
            // PKTS maps to TX_PKTS, the only type here that adds TX to its command's name.
            case RemoteMessageParser.REMOTE_CMD_PKTS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_PKTS;
            case RemoteMessageParser.REMOTE_CMD_TX_STATS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_STATS;
            case RemoteMessageParser.REMOTE_CMD_SRV_LOST_PKTS: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_LOST_PKTS;
            case RemoteMessageParser.REMOTE_CMD_SRV_MEDIA_MUTE: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE;
            case RemoteMessageParser.REMOTE_CMD_SRV_CHANNEL_BAN_LIST: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST;
            case RemoteMessageParser.REMOTE_CMD_SRV_APILEVEL: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_APILEVEL;
            case RemoteMessageParser.REMOTE_CMD_SRV_FTP_SESSION_START: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_START;
            case RemoteMessageParser.REMOTE_CMD_SRV_FTP_SESSION_STOP: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_STOP;
            case RemoteMessageParser.REMOTE_CMD_SRV_CHANNEL_INFO: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNEL_INFO;
            case RemoteMessageParser.REMOTE_CMD_SRV_UDP_MEDIA_PORT: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_UDP_MEDIA_PORT;
            // Any command without a case lands here. Supporting a new server command takes both a
            // parser constant and a case; until then the command reads as NONE.
            default: return RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE;
        }
    }
}
