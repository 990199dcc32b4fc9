// Stand-in for the native realtime engine (libmyheart-v7a-neon, the natives of
// tv.ip.myheart.core.MyEngine) on the Robolectric device. It moves no media: it connects to the
// realtime server at the host and port the app passes, signs in with the app's credentials, sends
// each request as a JSON line and hands each server line to the app as the native library does:
// "^-!" + line through MyHeartEngine.onEngineDataRcvParse, then onMyHeartEngineMessage.
package tv.ip.stubs;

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

import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.core.MyEngine;

@Implements(value = MyEngine.class, isInAndroidSdk = false)
public class ShadowMyEngine {
    /** The engine's error code when the server cannot be reached. */
    public static final int ERROR_CONNECT = 1;

    private MyHeartEngine listener;
    private volatile Socket socket;

    @Implementation
    protected void nativeInitialize(MyHeartEngine listener) {
        this.listener = listener;
    }

    @Implementation
    protected boolean nativeStart(final String ip, final int port, final String nick, final String deviceId,
                                  final String password, final int maxConnectAttempts, final int connectWaitSecs,
                                  int nProcessors, boolean enableFTP, boolean isBox) {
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
    }

    /** Hands one server line to the app, as the native library does. */
    private void deliver(String line) {
        byte[] utf8 = ("^-!" + line).getBytes(StandardCharsets.UTF_8);
        int type = ReflectionHelpers.callInstanceMethod(listener, "onEngineDataRcvParse",
                ClassParameter.from(byte[].class, utf8), ClassParameter.from(int.class, 0));
        if (type != 0)
            callback("onMyHeartEngineMessage");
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
