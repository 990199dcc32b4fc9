// Stand-in for the native realtime engine (libmyheart-v7a-neon, the natives of
// tv.ip.myheart.core.MyEngine) on the Robolectric device. It moves no media: it connects to the
// realtime server at the host and port the app passes, signs in with the app's credentials, sends
// each request as one JSON line {"cmd":"<native method name>", <arguments by the native parameter
// names>} (RealtimeServer's header lists them) and hands each server line to the app as the native
// library does: "^-!" + line through MyHeartEngine.onEngineDataRcvParse, then
// onMyHeartEngineMessage; after srv_kicked, or srv_user_leave of its own nick, it calls
// onMyHeartChannelLeft; when the server hangs up, onMyHeartEngineTimeout. The audio and video
// natives keep the state the Java side reads back (audio engine, mute, profiles, tx running);
// startTx and stopTx also tell the server.
package tv.ip.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.core.MyEngine;

/**
 * nativeStart records the nick and returns true at once, leaving a daemon thread to connect with
 * retries, send a login line, then pass each received line to deliver until the stream ends. Each
 * request method builds a Request, a JSONObject whose put2 turns null into JSON null, and send
 * writes it as one line under the instance lock, returning false while the socket field is null.
 * close clears that field before closing the socket, so the reading thread finds it changed and
 * reports no timeout for a local stop. Audio, video and tx methods only set or read fields;
 * profile falls back to zeros for an unknown index, so width, height, fps and bitrate then read 0.
 */
@Implements(value = MyEngine.class, isInAndroidSdk = false)
public class ShadowMyEngine {
    /** The engine's error code when the server cannot be reached. */
    public static final int ERROR_CONNECT = 1;

    private MyHeartEngine listener;
    private volatile Socket socket;
    private String nick;

    // what the Java side reads back
    private boolean audioInitialized;
    private boolean audioPaused;
    private boolean audioMuted;
    private boolean txRunning;
    private boolean bluetoothMode;
    private float playbackVolume = 1;
    private double volume = 1;
    private double micGain = 1;
    private int logLevel;
    private int maxPktSize = 1400;
    private Object videoDisplay;
    /** Video profiles by index: width, height, fps. The stand-in's own table; configVideoProfile changes it. */
    private final Map<Integer, int[]> profiles = new TreeMap<>();
    private int selectedProfile = 1;

    {
        profiles.put(0, new int[] {320, 240, 15});
        profiles.put(1, new int[] {640, 480, 25});
        profiles.put(2, new int[] {1280, 720, 30});
    }

    @Implementation
    protected void nativeInitialize(MyHeartEngine listener) {
        this.listener = listener;
    }

    @Implementation
    protected boolean nativeStart(final String ip, final int port, final String nick, final String deviceId,
                                  final String password, final int maxConnectAttempts, final int connectWaitSecs,
                                  int nProcessors, boolean enableFTP, boolean isBox) {
        this.nick = nick;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connect(ip, port, nick, deviceId, password, Math.max(1, maxConnectAttempts), connectWaitSecs);
            }
        }, "engine " + nick);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Implementation
    protected int nativeStop() {
        close();
        return 0;
    }

    @Implementation
    protected void nativeTerminate() {
        close();
    }

    //region requests to the server, by the native parameter names
    @Implementation
    protected boolean requestCheckOnlineUsers(String[] userIds) {
        return send(request("requestCheckOnlineUsers").put2("userIds", new JSONArray(Arrays.asList(userIds))));
    }

    @Implementation
    protected boolean requestAddImUser(String userId) {
        return send(request("requestAddImUser").put2("userId", userId));
    }

    @Implementation
    protected boolean requestDelImUser(String userId) {
        return send(request("requestDelImUser").put2("userId", userId));
    }

    @Implementation
    protected boolean requestChannelModes() {
        return send(request("requestChannelModes"));
    }

    @Implementation
    protected boolean requestUserModes(String user) {
        return send(request("requestUserModes").put2("user", user));
    }

    @Implementation
    protected boolean requestSelectMediaIdRx(int media_id) {
        return send(request("requestSelectMediaIdRx").put2("media_id", media_id));
    }

    @Implementation
    protected boolean requestSelectMediaIdRxSet(int[] media_ids) {
        JSONArray ids = new JSONArray();
        for (int id : media_ids)
            ids.put(id);
        return send(request("requestSelectMediaIdRxSet").put2("media_ids", ids));
    }

    @Implementation
    protected boolean requestSelectMediaIdRxAll() {
        return send(request("requestSelectMediaIdRxAll"));
    }

    @Implementation
    protected boolean requestRxQuality(int media_id) {
        return send(request("requestRxQuality").put2("media_id", media_id));
    }

    @Implementation
    protected boolean requestSetAudioRx(boolean enable) {
        return send(request("requestSetAudioRx").put2("enable", enable));
    }

    @Implementation
    protected boolean requestSetVideoRx(boolean enable) {
        return send(request("requestSetVideoRx").put2("enable", enable));
    }

    @Implementation
    protected boolean requestFileTransferPkts(int from, int to, int mediaIdFilePacketTx) {
        return send(request("requestFileTransferPkts").put2("from", from).put2("to", to)
                .put2("mediaIdFilePacketTx", mediaIdFilePacketTx));
    }

    @Implementation
    protected boolean requestFileTransferRcv(boolean enable) {
        return send(request("requestFileTransferRcv").put2("enable", enable));
    }

    @Implementation
    protected boolean requestChannelList(String wildcard) {
        return send(request("requestChannelList").put2("wildcard", wildcard));
    }

    @Implementation
    protected boolean requestChannelInfo(String wildcard) {
        return send(request("requestChannelInfo").put2("wildcard", wildcard));
    }

    @Implementation
    protected boolean requestChannelBanList(String wildcard) {
        return send(request("requestChannelBanList").put2("wildcard", wildcard));
    }

    @Implementation
    protected boolean requestEnterChannel(String channelName, String nick, String password) {
        return send(request("requestEnterChannel").put2("channelName", channelName).put2("nick", nick)
                .put2("password", password));
    }

    @Implementation
    protected boolean requestMediaState() {
        return send(request("requestMediaState"));
    }

    @Implementation
    protected boolean requestRaiseHand(boolean enable) {
        return send(request("requestRaiseHand").put2("enable", enable));
    }

    @Implementation
    protected boolean requestLeaveChannel() {
        return send(request("requestLeaveChannel"));
    }

    @Implementation
    protected boolean requestCloseChannel(String nick, String channel) {
        return send(request("requestCloseChannel").put2("nick", nick).put2("channel", channel));
    }

    @Implementation
    protected boolean requestKick(String nick, String channel) {
        return send(request("requestKick").put2("nick", nick).put2("channel", channel));
    }

    @Implementation
    protected boolean requestUserList(String wildcard) {
        return send(request("requestUserList").put2("wildcard", wildcard));
    }

    @Implementation
    protected boolean requestCloudstream(String nick, String channel, String remote, String passwd, String streamName,
                                         String remoteid) {
        return send(request("requestCloudstream").put2("nick", nick).put2("channel", channel).put2("remote", remote)
                .put2("passwd", passwd).put2("streamName", streamName).put2("remoteid", remoteid));
    }

    @Implementation
    protected boolean requestTransmissionWithTarget(String nick, boolean media, boolean file) {
        return send(request("requestTransmissionWithTarget").put2("nick", nick).put2("media", media).put2("file", file));
    }

    @Implementation
    protected boolean requestNextStream() {
        return send(request("requestNextStream"));
    }

    @Implementation
    protected boolean requestPreviousStream() {
        return send(request("requestPreviousStream"));
    }

    @Implementation
    protected boolean requestMediaMute(int media_id, boolean mute) {
        return send(request("requestMediaMute").put2("media_id", media_id).put2("mute", mute));
    }

    @Implementation
    protected boolean requestSetUserMode(String mode) {
        return send(request("requestSetUserMode").put2("mode", mode));
    }

    @Implementation
    protected boolean requestSetChannelTopic(String channel, String channel_topic) {
        return send(request("requestSetChannelTopic").put2("channel", channel).put2("channel_topic", channel_topic));
    }

    @Implementation
    protected boolean requestSetChannelMode(String mode, String panel_name, String state) {
        return send(request("requestSetChannelMode").put2("mode", mode).put2("panel_name", panel_name)
                .put2("state", state));
    }

    @Implementation
    protected boolean sendPublicMessage(byte[] byte_msg, int priv_lvl) {
        return send(request("sendPublicMessage").put2("byte_msg", new String(byte_msg, StandardCharsets.UTF_8))
                .put2("priv_lvl", priv_lvl));
    }

    @Implementation
    protected boolean sendPrivateMessage(byte[] byte_msg, String nick, int priv_lvl) {
        return send(request("sendPrivateMessage").put2("byte_msg", new String(byte_msg, StandardCharsets.UTF_8))
                .put2("nick", nick).put2("priv_lvl", priv_lvl));
    }
    //endregion

    //region audio: no sound moves; the state is kept
    @Implementation
    protected boolean startAudioEngine(int sampleRate, int numChannels, int audioEffect, int OpusApplicationType,
                                       int OpusComplexity, boolean AllowDnsResolution) {
        callback("onEngineAudioInitialize");
        audioInitialized = true;
        audioPaused = false;
        // 20 ms buffers, as an Opus engine uses
        ReflectionHelpers.callInstanceMethod(listener, "onAudioStarted", ClassParameter.from(int.class, sampleRate),
                ClassParameter.from(int.class, sampleRate / 50), ClassParameter.from(boolean.class, false));
        return true;
    }

    @Implementation
    protected boolean stopAudioEngine() {
        if (audioInitialized)
            callback("onEngineAudioTerminate");
        audioInitialized = false;
        return true;
    }

    @Implementation
    protected boolean pauseAudioEngine() {
        audioPaused = audioInitialized;
        return audioInitialized;
    }

    @Implementation
    protected boolean resumeAudioEngine() {
        audioPaused = false;
        return audioInitialized;
    }

    @Implementation
    protected boolean muteAudioEngine() {
        audioMuted = true;
        return true;
    }

    @Implementation
    protected boolean unmuteAudioEngine() {
        audioMuted = false;
        return true;
    }

    @Implementation
    protected boolean isAudioEngineInitialized() {
        return audioInitialized;
    }

    @Implementation
    protected boolean setAudioEnginePlaybackVolume(float volume) {
        playbackVolume = volume;
        return true;
    }

    @Implementation
    protected boolean setVolume(double volume, long time_present_ms) {
        this.volume = volume;
        return true;
    }

    @Implementation
    protected void setMicGain(double gain) {
        micGain = gain;
    }

    @Implementation
    protected void setBluetoothModeOn(boolean enable) {
        bluetoothMode = enable;
    }

    @Implementation
    protected String stats() {
        return "audio=" + (audioInitialized ? audioPaused ? "paused" : "on" : "off") + " muted=" + audioMuted
                + " volume=" + playbackVolume + " attenuation=" + volume + " mic_gain=" + micGain
                + " bluetooth=" + bluetoothMode + " tx=" + txRunning + " profile=" + selectedProfile;
    }

    @Implementation
    protected int setLogLevel(int level) {
        int old = logLevel;
        logLevel = level;
        return old;
    }
    //endregion

    //region video and tx: no frame moves; the profiles and the tx state are kept
    @Implementation
    protected boolean setVideoCodecH264(boolean enableOpenGLOutput) {
        return true;
    }

    @Implementation
    protected boolean setVideoCodecVP8(boolean enableOpenGLOutput) {
        return true;
    }

    @Implementation
    protected boolean setVideoCodecVP9(boolean enableOpenGLOutput) {
        return true;
    }

    @Implementation
    protected void setMaxPktSize(int maxPktSize) {
        this.maxPktSize = maxPktSize;
    }

    @Implementation
    protected int getMaxPktSize() {
        return maxPktSize;
    }

    @Implementation
    protected boolean selectProfile(int selected) {
        if (!profiles.containsKey(selected))
            return false;
        selectedProfile = selected;
        return true;
    }

    @Implementation
    protected boolean profileExist(int profile) {
        return profiles.containsKey(profile);
    }

    @Implementation
    protected int profileVideoWidth(int profile) {
        return profile(profile)[0];
    }

    @Implementation
    protected int profileVideoHeight(int profile) {
        return profile(profile)[1];
    }

    @Implementation
    protected int profileVideoFps(int profile) {
        return profile(profile)[2];
    }

    /** kbit/s: a tenth of a bit for each pixel of each frame. */
    @Implementation
    protected int profileBitrate(int profile) {
        int[] p = profile(profile);
        return p[0] * p[1] * p[2] / 10000;
    }

    @Implementation
    protected void configVideoProfile(int profile, int width, int height, int fps) {
        profiles.put(profile, new int[] {width, height, fps});
    }

    @Implementation
    protected int currentProfile() {
        return selectedProfile;
    }

    @Implementation
    protected int selectedProfile() {
        return selectedProfile;
    }

    @Implementation
    protected boolean isRunningTx() {
        return txRunning;
    }

    @Implementation
    protected void startTx() {
        txRunning = true;
        send(request("startTx"));
    }

    @Implementation
    protected void stopTx() {
        txRunning = false;
        send(request("stopTx"));
    }

    @Implementation
    protected int setVideoDisplay(Object video) {
        videoDisplay = video;
        return 0;
    }
    //endregion

    private int[] profile(int profile) {
        int[] p = profiles.get(profile);
        return p != null ? p : new int[3];
    }

    private void connect(String ip, int port, String nick, String deviceId, String password, int attempts, int waitSecs) {
        callback("onMyHeartEngineConnecting");
        Socket s = null;
        for (int i = 0; i < attempts && s == null; i++) {
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(ip, port), Math.max(1, waitSecs) * 1000);
            } catch (SocketTimeoutException e) {
                callback("onMyHeartEngineTimeout");
                return;
            } catch (IOException e) {
                s = null;
            }
        }
        if (s == null) {
            ReflectionHelpers.callInstanceMethod(listener, "onMyHeartEngineStartFail",
                    ClassParameter.from(int.class, ERROR_CONNECT));
            return;
        }
        socket = s;
        callback("onMyHeartEngineConnected");
        send(request("login").put2("nick", nick).put2("device_id", deviceId).put2("password", password));
        callback("onMyHeartEngineStarted");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null)
                deliver(line);
        } catch (IOException e) {
            // closed by stop or by the server
        }
        // the server hung up (a local stop clears the socket first): the engine reports the lost
        // connection
        if (socket == s) {
            socket = null;
            callback("onMyHeartEngineTimeout");
        }
    }

    /** Hands one server line to the app, as the native library does. */
    private void deliver(String line) {
        byte[] utf8 = ("^-!" + line).getBytes(StandardCharsets.UTF_8);
        int type = ReflectionHelpers.callInstanceMethod(listener, "onEngineDataRcvParse",
                ClassParameter.from(byte[].class, utf8), ClassParameter.from(int.class, 0));
        if (type != 0)
            callback("onMyHeartEngineMessage");
        // the engine leaves its channel when it is kicked or told that it left
        try {
            JSONObject message = new JSONObject(line);
            String cmd = message.optString("cmd");
            if (cmd.equals("srv_kicked") || cmd.equals("srv_user_leave")
                    && new JSONObject(message.getString("data")).optString("nick").equalsIgnoreCase(nick)) {
                txRunning = false;
                callback("onMyHeartChannelLeft");
            }
        } catch (JSONException e) {
            // not a message of the protocol: the app was told what it made of it
        }
    }

    private void callback(String name) {
        ReflectionHelpers.callInstanceMethod(listener, name);
    }

    private void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A request to the server: a JSON object whose "cmd" names it. */
    static Request request(String cmd) {
        return new Request().put2("cmd", cmd);
    }

    /** Sends one request line; false when the engine is not connected. */
    boolean send(JSONObject request) {
        Socket s = socket;
        if (s == null)
            return false;
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write((request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static class Request extends JSONObject {
        Request put2(String name, Object value) {
            try {
                put(name, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
