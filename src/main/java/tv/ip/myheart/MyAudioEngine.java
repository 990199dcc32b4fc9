/*
 * Thin front over MyEngine's audio controls: each call forwards to the engine and returns its
 * result. Only pause and resume keep state here, a local paused flag that lets repeated calls
 * succeed without reaching the engine.
 */
package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

public class MyAudioEngine {

    //-----------------------------------------------------------------------///
    // MEMBERS
    //-----------------------------------------------------------------------///

    private MyEngine engine;
    /**
     * Changed only after the engine reports success, so a failed pause or resume leaves it as it
     * was.
     */
    private boolean isPaused = false;

    //-----------------------------------------------------------------------///
    // METHODS
    //-----------------------------------------------------------------------///

    public MyAudioEngine(MyEngine engine)
    { this.engine = engine; }

    public boolean start( int sampleRate, int numChannels, int audioEffect, int opusApplicationType, int opusComplexity, boolean allowDnsResolution )
    { return this.engine.startAudioEngine(sampleRate, numChannels, audioEffect, opusApplicationType, opusComplexity, allowDnsResolution); }

    public boolean stop()
    { return this.engine.stopAudioEngine(); }

    public boolean isInitialized()
    { return this.engine.isAudioEngineInitialized(); }

    public boolean pause( )
    {
        // Already paused: report success without calling the engine again.
        if( isPaused )
            return true;

        boolean ret = this.engine.pauseAudioEngine();

        if( ret )
            isPaused = true;

        return ret;
    }

    public boolean resume( )
    {
        if( !isPaused )
            return true;

        boolean ret = this.engine.resumeAudioEngine();

        if( ret )
            isPaused = false;

        return ret;
    }

    public boolean mute()
    { return this.engine.muteAudioEngine(); }

    public boolean unmute()
    { return this.engine.unmuteAudioEngine(); }

    public boolean setVolume( float volume )
    { return this.engine.setAudioEnginePlaybackVolume(volume); }

    public void setBluetoothModeOn( boolean bluetoothModeOn )
    { this.engine.setBluetoothModeOn(bluetoothModeOn); }
    /**
     * This reaches the engine's setVolume with the factor and a delay in milliseconds; playback
     * volume itself goes through setVolume above.
     */
    public boolean setAttenuationFactor(double attenuationFactor, long delay_ms)
    { return this.engine.setVolume(attenuationFactor, delay_ms); }

    public void setMicGain(double micGain)
    { this.engine.setMicGain(micGain); }
}
