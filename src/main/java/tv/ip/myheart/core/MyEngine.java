/*
 * Wraps a native media and messaging engine: most methods are declared native and called straight
 * through, while five lifecycle calls (initialize, start, stop, terminate and
 * notifyNetworkChanged) branch on useThread. When useThread is false, each runs its native method
 * at once on the caller's thread. When it is true, each is posted as a Message to a MyHeartHandler
 * on a dedicated HandlerThread, so native lifecycle calls run one at a time in the order they were
 * sent. The constructor sets up that thread before calling initialize, and destroy tears it down;
 * after that, threaded lifecycle calls return without doing anything.
 */
package tv.ip.myheart.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import tv.ip.myheart.MyHeartEngine;

public class MyEngine {

    private static final String TAG = "MyEngine";
    /**
     * These three fields are created by the constructor only when useThread is true, and destroy
     * sets them back to null; each lifecycle method checks handler for null before posting.
     */
    private HandlerThread thread;
    private Looper looper;
    private MyHeartHandler handler;
    /**
     * Read by the constructor and by each lifecycle method; if it became true only after
     * construction, handler would still be null and those methods would return without reaching
     * native code.
     */
    private boolean useThread = false;

    //region native methods
    public native void nativeInitialize(MyHeartEngine listner);
    public native void nativeTerminate();
    /**
     * Private, so a connection is started only through start, which picks the direct or the
     * threaded path; its boolean result is not passed back to start's callers.
     */
    private native boolean nativeStart(String ip, int port, String nick, String device_id, String password, int maxconnectAttempts,
                                       int connectWaitSecs, int nProcessors, boolean enableFTP, boolean isBox);
    public native int nativeStop();

    public native boolean requestCheckOnlineUsers(String[] userIds);
    public native boolean requestAddImUser(String userId);
    public native boolean requestDelImUser(String userId);
    public native boolean requestChannelModes();
    public native boolean requestUserModes(String user);

    public native boolean requestSelectMediaIdRx(int media_id);
    public native boolean requestSelectMediaIdRxSet(int[] media_ids);
    public native boolean requestSelectMediaIdRxAll();
    public native boolean requestRxQuality(int media_id);

    public native boolean requestSetAudioRx(boolean enable);
    public native boolean requestSetVideoRx(boolean enable);
    public native void setRealtimeMode(boolean enabled);
    public native void setRealtimeModeAuto();
    public native void setJitterAuto();
    public native boolean requestFileTransferPkts(int from, int to, int mediaIdFilePacketTx);
    public native boolean requestFileTransferRcv(boolean enable);

    public native boolean requestChannelList(String wildcard);
    public native boolean requestChannelInfo(String wildcard);
    public native boolean requestChannelBanList(String wildcard);
    public native boolean requestEnterChannel(String channelName, String nick, String password);
    public native boolean requestMediaState();
    public native boolean requestRaiseHand(boolean enable);
    public native boolean requestLeaveChannel();
    public native boolean requestCloseChannel(String nick, String channel);
    public native boolean requestKick(String nick, String channel);
    public native boolean requestUserList(String wildcard);
    public native boolean requestCloudstream(String nick, String channel, String remote, String passwd, String streamName, String remoteid);
    public native boolean requestTransmissionWithTarget(String nick, boolean media, boolean file);
    public native boolean requestNextStream();
    public native boolean requestPreviousStream();
    public native boolean requestMediaMute(int media_id, boolean mute);
    public native boolean requestSetUserMode(String mode);
    public native boolean requestSetChannelTopic(String channel, String channel_topic);
    public native boolean requestSetChannelMode(String mode, String panel_name, String state);
    public native boolean sendPublicMessage(byte[] byte_msg, int priv_lvl);
    public native boolean sendPrivateMessage(byte[] byte_msg, String nick, int priv_lvl);

    public native void setAudioFormat(int sampleRateIn, int numChannels);
    public native boolean startAudioEngine(int sampleRate, int numChannels, int audioEffect, int OpusApplicationType, int OpusComplexity, boolean AllowDnsResolution);
    public native boolean pauseAudioEngine();
    public native boolean resumeAudioEngine();
    public native boolean stopAudioEngine();
    public native boolean unmuteAudioEngine();
    public native boolean muteAudioEngine();
    public native boolean isAudioEngineInitialized();
    public native boolean setAudioEnginePlaybackVolume(float volume);
    public native boolean setVolume(double volume, long time_present_ms);
    public native void setMicGain(double gain);
    public native boolean setMaskVoicePreset(int preset);
    public native boolean onAudioCaptured(byte[] buffer, int frames, int channels, int rms_db, int micGain);
    public native String stats();
    public native int setLogLevel(int level);

    public native boolean setVideoCodecH264(boolean enableOpenGLOutput);
    public native boolean setVideoCodecVP8(boolean enableOpenGLOutput);
    public native boolean setVideoCodecVP9(boolean enableOpenGLOutput);
    public native void setExternalDecoderH264(boolean enable);
    public native void setExternalDecoderH265(boolean enable);
    public native void setExternalDecoderVP9(boolean enable);
    public native void setBluetoothModeOn(boolean enable);
    public native void setAutoProfileReduction(boolean enable, double maxTimeThreshold);
    public native void setMaxPktSize(int maxPktSize);
    public native int getMaxPktSize();


    public native boolean selectProfile(int selected);
    public native boolean profileExist(int profile);
    public native int profileVideoWidth(int profile);
    public native int profileVideoHeight(int profile);
    public native int profileVideoFps(int profile);
    public native int profileBitrate(int profile);
    public native void configVideoProfile(int profile, int width, int height, int fps);
    public native int currentProfile();
    public native int selectedProfile();
    public native void configVideoTx(int fps, int maxBitrate, int requestBitrate, int burstLength);
    public native void configAudioTx(int opusBitrate);
    public native boolean onVideoTxCapturedH264(byte[] buffer, int size, boolean keyframe);
    public native boolean onVideoTxCapturedH265(byte[] buffer, int size, boolean keyframe);
    public native boolean onVideoTxCaptured(byte[] buffer, int width, int height, int stride_y, int stride_u, int stride_v, int startX);
    public native void nativeNotifyNetworkChanged();
    public native boolean isRunningTx();
    public native void startTx();
    public native void stopTx();

    public native int setVideoDisplay(Object video);
    //endregion

    private enum Type {
        none,
        initialize,
        start,
        stop,
        terminate,
        notifyNetworkChanged;

        /**
         * Linear search over the constants; any int that is not an ordinal maps to none, which
         * handleMessage only logs.
         */
        public static Type fromInt(int i){
            for(Type type : Type.values()){
                if(i == type.ordinal()){
                    return type;
                }
            }
            return none;
        }
    }

    /**
     * Carries start's ten arguments as a single msg.obj to the handler thread, where handleMessage
     * unpacks them in the same order for nativeStart.
     */
    private class ConnectionParams {
        String ip;
        int port;
        String nick;
        String deviceId;
        String password;
        int maxConnectAttempts;
        int intervalSecBetweenAttempts;
        int cpuCount;
        boolean enableFtp;
        boolean isBox;
    }

    /**
     * In threaded mode the HandlerThread must be started and the handler built before initialize
     * runs, because initialize returns early while handler is null and the listener would never
     * reach nativeInitialize. getLooper waits until the started thread has prepared its looper.
     */
    public MyEngine(MyHeartEngine listener) {
        if(useThread) {
            thread = new HandlerThread("MyHeartEngine thread");
            thread.start();
            looper = thread.getLooper();
            handler = new MyHeartHandler(looper);
        }
        initialize(listener);
    }

    /**
     * Posts terminate, then removes every message still queued, quits the looper and thread, and
     * nulls the three fields so later lifecycle calls return early. handleMessage also calls it
     * after nativeTerminate, on the handler thread itself; quitting the looper there lets the
     * current message finish. It does nothing when useThread is false.
     */
    public void destroy(){
        Log.d(TAG, "destroy");
        if(useThread) {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = Type.terminate.ordinal();
                handler.sendMessage(message);
                Log.d(TAG, "handler.removeCallbacksAndMessages");
                handler.removeCallbacksAndMessages(null);
            }
            if (looper != null) {
                Log.d(TAG, "looper.quit()");
                looper.quit();
            }
            if (thread != null) {
                Log.d(TAG, "thread.quit()");
                thread.quit();
                thread.interrupt();
            }
            handler = null;
            looper = null;
            thread = null;
        }
    }

    /**
     * Hands the listener to nativeInitialize, either directly or as msg.obj for the handler
     * thread.
     */
    public void initialize(MyHeartEngine listner) {
        Log.d(TAG, "initialize");
        if(useThread) {
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = Type.initialize.ordinal();
            message.obj = listner;
            handler.sendMessage(message);
        } else {
            nativeInitialize(listner);
        }
    }

    public void terminate() {
        Log.d(TAG, "terminate");
        if(useThread) {
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = Type.terminate.ordinal();
            handler.sendMessage(message);
        } else {
            nativeTerminate();
        }
    }

    /**
     * Returns nothing on either path, so callers cannot see whether nativeStart succeeded; in
     * threaded mode the connection starts later, after any messages queued before it.
     */
    public void start(String ip, int port, String nick, String deviceId, String password, int maxConnectAttempts, int intervalSecBetweenAttempts, int cpuCount, boolean enableFtp, boolean isBox) {
        Log.d(TAG, "start");
        if(useThread) {
            if (handler == null) return;
            // A fresh params object for each call, because the handler thread reads it later.
            ConnectionParams params = new ConnectionParams();
            params.ip = ip;
            params.port = port;
            params.nick = nick;
            params.deviceId = deviceId;
            params.password = password;
            params.maxConnectAttempts = maxConnectAttempts;
            params.intervalSecBetweenAttempts = intervalSecBetweenAttempts;
            params.cpuCount = cpuCount;
            params.enableFtp = enableFtp;
            params.isBox = isBox;

            Message message = handler.obtainMessage();
            message.what = Type.start.ordinal();
            message.obj = params;

            handler.sendMessage(message);
        } else {
            nativeStart(ip, port, nick, deviceId, password, maxConnectAttempts, intervalSecBetweenAttempts, cpuCount, enableFtp, isBox);
        }
    }

    /**
     * nativeStop's int result is dropped on both paths.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if(useThread) {
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = Type.stop.ordinal();
            handler.sendMessage(message);
        } else {
            nativeStop();
        }
    }

    public void notifyNetworkChanged() {
        Log.d(TAG, "notifyNetworkChanged");
        if(useThread) {
            if (handler == null) return;
            Message message = handler.obtainMessage();
            message.what = Type.notifyNetworkChanged.ordinal();
            handler.sendMessage(message);
        } else {
            nativeNotifyNetworkChanged();
        }
    }

    class MyHeartHandler extends Handler {

        public MyHeartHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            Type type = Type.fromInt(msg.what);
            switch (type) {
                case none:
                    Log.d(TAG, "none");
                    break;
                case initialize:
                    Log.d(TAG, "nativeInitialize");
                    nativeInitialize((MyHeartEngine)msg.obj);
                    break;
                case start:
                    Log.d(TAG, "nativeStart");
                    ConnectionParams params = (ConnectionParams)msg.obj;
                    nativeStart(params.ip, params.port, params.nick, params.deviceId, params.password, params.maxConnectAttempts, params.intervalSecBetweenAttempts, params.cpuCount, params.enableFtp, params.isBox);
                    break;
                case stop:
                    Log.d(TAG, "nativeStop");
                    nativeStop();
                    break;
                // After nativeTerminate, destroy quits the looper of the very thread running this
                // code, so no message queued after terminate is handled.
                case terminate:
                    Log.d(TAG, "nativeTerminate");
                    nativeTerminate();
                    destroy();
                    break;
                case notifyNetworkChanged:
                    Log.d(TAG, "nativeNotifyNetworkChanged");
                    nativeNotifyNetworkChanged();
                    break;
            }
        }
    }
}
