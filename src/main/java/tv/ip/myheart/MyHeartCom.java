/*
 * Exposes the engine's chat and channel requests to the app and holds the most recently parsed
 * control message. Incoming text goes through parseMessage into lastMsgRcv. MyHeartEngine's data
 * callbacks read it through lastMessageRcv until onMyHeartEngineMessage takes it with popMessage,
 * and the next parse overwrites it. Outgoing requests are mostly forwarded unchanged: message text
 * is encoded as UTF-8 and Java lists are copied into arrays before they reach the engine.
 */
package tv.ip.myheart;

import java.io.UnsupportedEncodingException;
import java.util.List;

import tv.ip.myheart.core.MyEngine;

public class MyHeartCom
{

    //-----------------------------------------------------------------------///
    // MEMBERS
    //-----------------------------------------------------------------------///

    private MyEngine engine;
    /**
     * Holds one message at a time; it is null before the first parse, after a pop, or when
     * setMessage gave null.
     */
    private RemoteMessage lastMsgRcv;
    private RemoteMessageParser parser;


    //-----------------------------------------------------------------------///
    // METHODS
    //-----------------------------------------------------------------------///

    public MyHeartCom(MyEngine engine)
    {
        this.engine = engine;
        this.lastMsgRcv = null;
        // Each new instance re-initializes the parser returned by getInstance with the
        // control-message prefix before any message is parsed.
        parser = RemoteMessageParser.getInstance();
        parser.initWithPrefix( RemoteMessageParser.CTRL_MSG_PREFIX );
    }

    public RemoteMessage parseMessage( String message, int msgType )
    {
        // Replaces any message not yet popped.
        lastMsgRcv = parser.setMessage( message );
        return lastMsgRcv;
    }

    public RemoteMessage popMessage()
    {
        // Returning and then clearing hands each message to popMessage once; later lastMessageRcv
        // calls see null.
        RemoteMessage ret = lastMsgRcv;
        lastMsgRcv = null;
        return ret;
    }

    public RemoteMessage lastMessageRcv()
    { return lastMsgRcv; }

    public boolean requestChannelList( String wildcard )
    { return engine.requestChannelList( wildcard ); }

    public boolean requestEnterChannel( String channelName, String nick, String password)
    { return engine.requestEnterChannel( channelName, nick, password); }

    public boolean requestLeaveChannel()
    { return engine.requestLeaveChannel(); }

    public boolean requestTransmissionWithTarget( String nick, boolean media, boolean file)
    { return engine.requestTransmissionWithTarget( nick, media, file ); }

    public boolean sendPublicMessage( String message, ChatMsgMode mode )
    {
        try
        {
            // The chat mode travels as its enum ordinal, so reordering ChatMsgMode changes what
            // the engine receives. An encoding failure is printed and reported as false instead of
            // thrown.
            byte[] data = message.getBytes( "UTF-8" );
            return engine.sendPublicMessage( data, mode.ordinal() );
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendPrivateMessage( String message, String nick, ChatMsgMode mode )
    {
        try
        {
            // Uses the same UTF-8 conversion and ordinal mode as public messages, but addressed to
            // one nick.
            byte[] data = message.getBytes("UTF-8");
            return engine.sendPrivateMessage( data, nick, mode.ordinal() );
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean requestSelectMediaIdRx( int mediaId )
    { return engine.requestSelectMediaIdRx( mediaId ); }

    public boolean requestSelectMediaIdRxSet( List<Integer> selectedMediaIds )
    {
        // The list must be non-null. Each Integer is unboxed, so a null entry throws
        // NullPointerException.
        int[] values = new int[ selectedMediaIds.size() ];
        for ( int i = 0; i < selectedMediaIds.size(); i++ )
            values[ i ] = selectedMediaIds.get( i );
        return engine.requestSelectMediaIdRxSet( values );
    }

    public boolean requestSelectMediaIdRxAll()
    { return engine.requestSelectMediaIdRxAll(); }

    public boolean requestRaiseHand(boolean raise)
    { return engine.requestRaiseHand(raise); }

    public boolean requestNextStream()
    { return engine.requestNextStream(); }

    public boolean requestPreviousStream()
    { return engine.requestPreviousStream(); }

    public boolean requestRxQuality( int quality )
    { return engine.requestRxQuality( quality ); }

    public boolean requestUserList( String channel )
    {
        // A null channel is refused here and never reaches the engine.
        if (channel == null)
            return false;
        return engine.requestUserList( channel );
    }

    public boolean requestChannelBanList( String channel )
    {
        if (channel == null)
            return false;
        return engine.requestChannelBanList( channel );
    }

    public boolean requestSetUserMode( String nick )
    { return engine.requestSetUserMode( nick ); }

    public boolean requestChannelModes()
    { return engine.requestChannelModes(); }

    public boolean requestSetChannelMode( String mode, String argument, String state )
    { return engine.requestSetChannelMode( mode, argument, state ); }

    public boolean requestSetChannelTopic( String channel, String topic )
    { return engine.requestSetChannelTopic( channel, topic ); }

    public boolean requestCloseChannel( String nick, String channel )
    { return engine.requestCloseChannel( nick, channel ); }

    public boolean requestCheckOnlineUsers( List<String> users )
    {
        // Copies the list in order into an array for the engine; an empty list yields an empty
        // array.
        String[] values = new String[users.size()];
        for ( int i = 0; i < users.size(); i++ )
            values[i] = users.get(i);
        return engine.requestCheckOnlineUsers( values );
    }

    public boolean requestAddImUser( String user )
    { return engine.requestAddImUser( user ); }

    public boolean requestDelImUser( String user )
    { return engine.requestDelImUser( user ); }

    public boolean requestSetAudioRx( boolean enable )
    { return engine.requestSetAudioRx( enable ); }

    public boolean requestSetVideoRx( boolean enable )
    { return engine.requestSetVideoRx( enable ); }

    public boolean requestCloudstream( String nick, String channel, String remote, String passwd, String streamName, String remoteid )
    { return engine.requestCloudstream( nick, channel, remote, passwd, streamName, remoteid ); }

    public boolean requestKick( String nick, String channel )
    { return engine.requestKick( nick, channel ); }

    public boolean requestMediaState()
    { return engine.requestMediaState(); }

    public boolean requestUserModes( String user )
    { return engine.requestUserModes( user ); }

    public boolean requestFileTransferRcv( boolean enable )
    { return engine.requestFileTransferRcv( enable ); }

    public boolean requestFileTransferPkts( int from, int to, int mediaId)
    { return engine.requestFileTransferPkts( from, to, mediaId); }

    public boolean requestMediaMute( int mediaId, boolean shouldMute )
    { return engine.requestMediaMute(mediaId, shouldMute); }

    public boolean requestChannelInfo( String channelName )
    { return engine.requestChannelInfo(channelName); }

    public String stats()
    { return engine.stats(); }
}
