/*
 * Callbacks an app implements to receive engine events. MyHeartEngine posts the connection,
 * audio-gain and session-init callbacks to the main thread. It calls the video, message, log and
 * query callbacks directly on the invoking thread.
 */
package tv.ip.myheart;

public interface MyHeartEngineEvents
{
    void onMyHeartEngineConnecting();
    void onMyHeartEngineConnected();
    void onMyHeartEngineTimeout();
    void onMyHeartEngineStarted();
    void onMyHeartEngineStartFail( final int error_code );
    void onMyHeartEngineMessage( RemoteMessage msg );
    int  onMyHeartAudioSessionInit();                  ///< Callback to init an audio session
    int  onMyHeartAudioSessionFinish();                ///< Callback to finish Audio Session
    void onMyHeartVideoData( final VideoBucket bucket );
    void onMyHeartAudioOutputGain( final int gain_db, final long mediaId );
    void onMyHeartTxProfileChanged();
    void onMyHeartChannelLeft();
    void onMyHeartEngineLog( final String msg, int logLevel );
    void onAudioStarted( int sampleRate, int numFramesPerBuffer, boolean usingAAudio );
    void onMyHeartEngineNotifyRebuffer( final int media_id, final int amount );
    boolean usingJavaInputAudio();
    boolean isAudioInitialized();
}
