/*
 * Entry point that builds one MyEngine bound to this object and hands that same engine to the
 * communicator, transmitter, receiver and audio wrappers, so all four act on one session. The
 * private @Keep methods are callback entry points that no Java method of this class calls, and
 * @Keep keeps code shrinking from removing or renaming them. Connection events, audio gain and
 * audio-session start are reposted to the main looper. Video, log, message and query callbacks run
 * the delegate on the calling thread. Control data follows a fixed order: onEngineDataRcvParse
 * stores a parsed message, the onEngineDataRcv getters read fields from it, and
 * onMyHeartEngineMessage hands it to the delegate and clears it.
 */
package tv.ip.myheart;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

import tv.ip.myheart.core.MyEngine;

public class MyHeartEngine
{

    //-----------------------------------------------------------------------///
    // MEMBERS
    //-----------------------------------------------------------------------///

    private final static String TAG = "MyHeartEngine";
    private MyHeartEngineEvents delegate;    // delegate for android events
    /**
     * Created in the constructor with this instance and shared by every wrapper below.
     */
    private MyEngine engine;
    private MyAudioEngine audio;
    private MyHeartCom communicator;
    private MyHeartTransmissor transmissor;
    private MyHeartReceiver receiver;
    /**
     * Needed by every callback that posts to the main thread; each such callback builds a new
     * Handler on ctx's main looper.
     */
    private Context ctx;

    //-----------------------------------------------------------------------///
    // METHODS
    //-----------------------------------------------------------------------///

    public MyHeartEngine( Context ctx, MyHeartEngineEvents delegate )
    {
        Log.d(TAG, "constructor");
        this.delegate = delegate;
        // The engine comes first, since every wrapper below is constructed around it.
        this.engine = new MyEngine(this);
        this.communicator = new MyHeartCom(engine);
        this.transmissor = new MyHeartTransmissor(engine);
        this.receiver = new MyHeartReceiver(engine);
        this.audio = new MyAudioEngine(engine);
        this.ctx = ctx;
    }

    public void terminate()
    {
        Log.d(TAG, "terminate");
        this.engine.terminate();
    }

    public void start( final String host, final int port, final String nick, final String deviceId, final String password, final int maxConnectAttempts, final int intervalSecBetweenAttempts, final int cpuCount, final boolean enableFtp, final boolean isBox )
    {
        Log.d(TAG, String.format("%s:%d", host, port));
        this.engine.start( host, port, nick, deviceId, password, maxConnectAttempts, intervalSecBetweenAttempts, cpuCount, enableFtp, isBox );
    }

    public void stop()
    {
        Log.d(TAG, "stop");
        this.engine.stop();
    }

    public void notifyNetworkChanged()
    {
        Log.d(TAG, "notifyNetworkChanged");
        this.engine.notifyNetworkChanged();
    }

    public MyHeartCom getComunicator()
    { return this.communicator; }

    public MyHeartTransmissor getTransmissor()
    { return this.transmissor; }

    public MyAudioEngine getAudio()
    { return this.audio; }

    public MyHeartReceiver getReceiver()
    { return this.receiver; }

    public void setLogLevel( int level )
    { engine.setLogLevel( level ); }

    public int setVideoDisplay( Object videoView )
    { return engine.setVideoDisplay( videoView ); }

    //-----------------------------------------------------------------------///
    // CALLBACKS
    //-----------------------------------------------------------------------///

    @Keep
    private void testCallback( String what )
    { Log.i( TAG, "Native Msg: " + what ); }

    /**
     * The delegate call is wrapped in a Runnable posted to the main looper rather than run on the
     * caller's thread. Posts to one looper run in posting order, so the delegate sees connection
     * events in sequence.
     */
    @Keep
    private void onMyHeartEngineConnecting()
    {
        Log.d(TAG, "onMyHeartEngineConnecting");
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run()
            {
                delegate.onMyHeartEngineConnecting();
            }
        });
    }

    @Keep
    private void onMyHeartEngineConnected()
    {
        Log.d(TAG, "onMyHeartEngineConnected");
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run() {
                delegate.onMyHeartEngineConnected();
            }
        });
    }


    @Keep
    private void onMyHeartEngineStarted()
    {
        Log.d(TAG, "onMyHeartEngineStarted");
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run() {
                delegate.onMyHeartEngineStarted();
            }
        });
    }

    /**
     * errCode is final so the anonymous Runnable can capture it.
     */
    @Keep
    private void onMyHeartEngineStartFail( final int errCode )
    {
        Log.d(TAG, "onMyHeartEngineStartFail: " + errCode);
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run() {
                delegate.onMyHeartEngineStartFail(errCode);
            }
        });
    }

    @Keep
    private void onMyHeartEngineTimeout()
    {
        Log.d(TAG, "onMyHeartEngineTimeout");
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run() {
                delegate.onMyHeartEngineTimeout();
            }
        });
    }

    /**
     * Returns a tri-state result: 1 for true, 0 for false, and -1 when no message is held, the
     * parameter is absent, or reading it throws JSONException, which is printed.
     */
    @Keep
    private int onEngineDataRcvBoolean( String name )
    {
        RemoteMessage msg = communicator.lastMessageRcv();
        if( msg != null && msg.paramExist( name ) )
        {
            try
            { return ( msg.getParamBoolean( name )==true? 1 : 0 ); }
            catch( JSONException e )
            { e.printStackTrace(); }
        }
        return -1;
    }

    /**
     * Uses the same lookup as the boolean getter; null stands for a missing message, an absent
     * parameter or an unreadable value.
     */
    @Keep
    private String onEngineDataRcvString( String name )
    {
        RemoteMessage msg = communicator.lastMessageRcv();
        if( msg != null && msg.paramExist( name ) )
        {
            try
            { return msg.getParamString( name ); }
            catch( JSONException e )
            { e.printStackTrace(); }
        }
        return null;
    }

    /**
     * NaN marks a missing or unreadable value, so callers must test with isNaN, since NaN never
     * equals itself.
     */
    @Keep
    private double onEngineDataRcvDouble( String name )
    {
        RemoteMessage msg = communicator.lastMessageRcv();
        if( msg != null && msg.paramExist( name ) )
        {
            try
            { return msg.getParamDouble( name ); }
            catch( JSONException e )
            { e.printStackTrace(); }
        }
        return Double.NaN;
    }

    /**
     * Only logs locally; unlike onEngineLog, it does not reach the delegate.
     */
    @Keep
    private void onMyHeartEngineLog(String msg, int log_level)
    {
        Log.d(TAG, "onMyHeartEngineLog: " + msg);
    }

    /**
     * Popping clears the stored message, so the data getters above return their not-found values
     * until the next parse. The delegate receives null if nothing was parsed.
     */
    @Keep
    private void onMyHeartEngineMessage()
    {
        delegate.onMyHeartEngineMessage( communicator.popMessage() );
    }

    /**
     * Decodes the UTF-8 bytes, parses them into the communicator's stored message and returns that
     * message's server-type ordinal. A null parse result returns the ordinal of
     * REMOTE_SRV_MESSAGE_NONE, and a decoding failure returns 0.
     */
    @Keep
    private int onEngineDataRcvParse( final byte[] msg, int msgType )
    {
        String text = null;
        try
        { text = new String( msg, "UTF-8" ); }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
            return 0;
        }

        RemoteMessage event = communicator.parseMessage( text, msgType );
        if ( event != null )
            return event.getSrvType().ordinal();

        return RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE.ordinal();
    }

    /**
     * Raw frames: a fresh VideoBucket per frame carries nCap, nVideo and bytes_per_pixel through
     * init and is tagged BGRA. It is delivered on the calling thread, not posted.
     */
    @Keep
    private void onEngineVideoData(final byte[] data, final int size, final int nCap, final int nVideo, final int bytes_per_pixel, final long timestamp, final long capture_time)
    {
        VideoBucket b = new VideoBucket();
        b.init( data, size, nCap, nVideo, bytes_per_pixel, timestamp, capture_time, false );
        b.setType( VideoBucket.Type.BGRA );
        delegate.onMyHeartVideoData( b );
    }

    /**
     * Encoded frames use the shorter init with nVideo and capture_time and then set the timestamp
     * separately. The H265 and VP9 callbacks below differ only in the type tag.
     */
    @Keep
    private void onEngineVideoDataH264(final byte[] data, final int size, final int nVideo, final long timestamp, final long capture_time)
    {
        VideoBucket b = new VideoBucket();
        b.init( data, size, nVideo, capture_time );
        b.setType( VideoBucket.Type.H264 );
        b.setTimestamp( timestamp );
        delegate.onMyHeartVideoData( b );
    }

    @Keep
    private void onEngineVideoDataH265( final byte[] data, final int size, final int nVideo, final long timestamp, final long capture_time )
    {
        VideoBucket b = new VideoBucket();
        b.init( data, size, nVideo, capture_time );
        b.setType( VideoBucket.Type.H265 );
        b.setTimestamp( timestamp );
        delegate.onMyHeartVideoData( b );
    }

    @Keep
    private void onEngineVideoDataVP9( final byte[] data, final int size, final int nVideo, final long timestamp, final long capture_time )
    {
        VideoBucket b = new VideoBucket();
        b.init( data, size, nVideo, capture_time );
        b.setType( VideoBucket.Type.VP9 );
        b.setTimestamp( timestamp );
        delegate.onMyHeartVideoData( b );
    }

    /**
     * Both values are final so the posted Runnable can read them after this method returns.
     */
    @Keep
    private void onEngineAudioOutputGain(final int gain_db, final long media_id)
    {
        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run()
            {
                delegate.onMyHeartAudioOutputGain( gain_db, media_id );
            }
        });
    }

    /**
     * Posts the session-init request and returns 0 at once; the int the delegate returns is
     * discarded.
     */
    @Keep
    private int onEngineAudioInitialize()
    {
        Log.d(TAG, "onEngineAudioInitialize");

        Handler handler = new Handler( ctx.getMainLooper() );
        handler.post(new Runnable()
        {
            public void run() {
                delegate.onMyHeartAudioSessionInit();
            }
        });

        return 0;
    }

    /**
     * Returns 1 without consulting the delegate.
     */
    @Keep
    private int onEngineAudioTerminate()
    {
        Log.d(TAG, "onEngineAudioTerminate");
        return 1;
    }

    @Keep
    private boolean usingJavaInputAudio()
    { return delegate.usingJavaInputAudio(); }

    /**
     * Converts the delegate's boolean into 1 or 0 for the caller.
     */
    @Keep
    private int isAudioInitialized()
    { return ( delegate.isAudioInitialized() ? 1 : 0 ); }

    @Keep
    private void onAudioStarted( int sampleRate, int numFramesPerBuffer, boolean usingAAudio )
    { delegate.onAudioStarted( sampleRate, numFramesPerBuffer, usingAAudio ); }

    /**
     * The argument order is swapped: level comes first here but second in the delegate call.
     */
    @Keep
    private void onEngineLog( final int level, final String msg )
    { delegate.onMyHeartEngineLog( msg, level ); }

    @Keep
    private void onMyHeartTxProfileChanged()
    { delegate.onMyHeartTxProfileChanged(); }

    @Keep
    private void onMyHeartChannelLeft()
    { delegate.onMyHeartChannelLeft(); }

    @Keep
    private void onMyHeartEngineNotifyRebuffer( final int media_id, final int amount )
    { delegate.onMyHeartEngineNotifyRebuffer( media_id, amount ); }
}
