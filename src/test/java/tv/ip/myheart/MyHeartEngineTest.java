/*
 * Robolectric tests of MyHeartEngine over real local sockets: a stub RealtimeServer for a two-user
 * chat, a bare ServerSocket that reads the login line and sends one message, and a closed port for
 * a failed start. Events records lifecycle callbacks as strings and server messages as
 * RemoteMessage objects. The static helpers waitFor, await and signIn let other tests drive a
 * signed-in engine. All waiting is polling in 10 ms steps for up to 500 rounds.
 */
package tv.ip.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import tv.ip.stubs.RealtimeServer;

@RunWith(RobolectricTestRunner.class)
public class MyHeartEngineTest {

    /** Records what the engine reports, in order. */
    public static class Events implements MyHeartEngineEvents {
        /**
         * Copy-on-write lists let the test thread iterate while engine threads append.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();
        public final List<RemoteMessage> messages = new CopyOnWriteArrayList<>();
        public void onMyHeartEngineConnecting() { seen.add("connecting"); }
        public void onMyHeartEngineConnected() { seen.add("connected"); }
        public void onMyHeartEngineTimeout() { seen.add("timeout"); }
        public void onMyHeartEngineStarted() { seen.add("started"); }
        public void onMyHeartEngineStartFail(int error_code) { seen.add("fail"); }
        public void onMyHeartEngineMessage(RemoteMessage msg) { messages.add(msg); }
        /**
         * The audio, video and gain callbacks do nothing; these tests only look at lifecycle
         * events and messages.
         */
        public int onMyHeartAudioSessionInit() { return 0; }
        public int onMyHeartAudioSessionFinish() { return 0; }
        public void onMyHeartVideoData(VideoBucket bucket) { }
        public void onMyHeartAudioOutputGain(int gain_db, long mediaId) { }
        public void onMyHeartTxProfileChanged() { }
        public void onMyHeartChannelLeft() { }
        public void onMyHeartEngineLog(String msg, int logLevel) { }
        public void onAudioStarted(int sampleRate, int numFramesPerBuffer, boolean usingAAudio) { }
        public void onMyHeartEngineNotifyRebuffer(int media_id, int amount) { }
        public boolean usingJavaInputAudio() { return false; }
        public boolean isAudioInitialized() { return false; }
    }

    /**
     * Polls until lifecycle events plus messages reach count, idling the main looper each round
     * and once more at the end so callbacks queued there are delivered; on timeout it returns
     * quietly and leaves the failure to the caller's assert.
     */
    private static void waitFor(Events events, int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.seen.size() + events.messages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first message with this cmd that the engine handed over; fails after 5 s. */
    public static RemoteMessage await(Events events, String cmd) throws InterruptedException {
        // Each round scans every recorded message, so a match that arrived before the call is also
        // returned; unlike waitFor it never idles the main looper.
        for (int i = 0; i < 500; i++) {
            for (RemoteMessage m : events.messages)
                if (cmd.equals(m.getCmd()))
                    return m;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + cmd);
    }

    /** An engine signed in to the server as nick. */
    public static MyHeartEngine signIn(RealtimeServer server, String nick, Events events) throws InterruptedException {
        MyHeartEngine engine = new MyHeartEngine(RuntimeEnvironment.getApplication(), events);
        // The device id is "dev-" plus the nick and the password is "pw"; the method returns only
        // after the server confirms the sign-in.
        engine.start("127.0.0.1", server.getPort(), nick, "dev-" + nick, "pw", 1, 1, 1, false, false);
        await(events, "srv_user_signedin");
        return engine;
    }

    @Test
    public void twoUsersMeetInAChannelAndTalk() throws Exception {
        try (RealtimeServer server = new RealtimeServer(0)) {
            Events ana = new Events();
            Events bia = new Events();
            MyHeartCom anaCom = signIn(server, "ana", ana).getComunicator();
            MyHeartCom biaCom = signIn(server, "bia", bia).getComunicator();
            // in the order of MyEngine's natives: channel, nick, password
            anaCom.requestEnterChannel("#sala", "ana", "");
            // A result of 0 in the enter-channel reply means the entry succeeded.
            assertEquals(0, await(ana, "srv_enter_channel").getData().getInt("result"));
            biaCom.requestEnterChannel("#sala", "bia", "");
            // ana, already in the channel, is told that bia joined.
            assertEquals("bia", await(ana, "srv_user_join").getParamString("nick"));

            biaCom.sendPublicMessage("olá", ChatMsgMode.CHAT_MSG_MODE_PUBLIC);
            RemoteMessage heard = await(ana, "srv_privmsg");
            assertEquals("olá", heard.getParamString("text"));
            // The public message reaches ana with its public flag set.
            assertTrue(heard.getParamBoolean("public"));

            anaCom.sendPrivateMessage("oi", "bia", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
            assertEquals("oi", await(bia, "srv_privmsg").getParamString("text"));
            RemoteMessage ack = await(ana, "srv_ack");
            // ana's first private message is acknowledged with seq 1 and marked delivered.
            assertEquals(1, ack.getData().getInt("seq"));
            assertTrue(ack.getParamBoolean("delivered"));
        }
    }

    @Test
    public void connectsSignsInAndDeliversServerMessages() throws Exception {
        // The test requires MyHeartJni to report no global failure before it starts.
        assertEquals(0, MyHeartJni.global_failure);
        try (ServerSocket server = new ServerSocket(0)) {
            Events events = new Events();
            MyHeartEngine engine = new MyHeartEngine(RuntimeEnvironment.getApplication(), events);
            engine.start("127.0.0.1", server.getLocalPort(), "ana", "dev1", "pw", 1, 1, 1, false, false);
            try (Socket peer = server.accept()) {
                // The engine's first line on the socket is a JSON login object carrying the nick.
                JSONObject login = new JSONObject(new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine());
                assertEquals("ana", login.getString("nick"));
                OutputStream out = peer.getOutputStream();
                // The server sends one newline-terminated JSON line whose data field is itself a
                // JSON string.
                out.write("{\"cmd\":\"srv_ping\",\"seq\":1,\"data\":\"{}\"}\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Four events are expected: connecting, connected and started, plus the ping
                // message.
                waitFor(events, 4);
                assertEquals("[connecting, connected, started]", events.seen.toString());
                assertEquals("srv_ping", events.messages.get(0).getCmd());
                engine.stop();
            }
        }
    }

    @Test
    public void noServerEndsInStartFail() throws Exception {
        // Binding and then closing a socket yields a port that refuses connections.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Events events = new Events();
        new MyHeartEngine(RuntimeEnvironment.getApplication(), events)
                .start("127.0.0.1", port, "ana", "dev1", "pw", 1, 1, 1, false, false);
        // Two events are expected, connecting and then the start failure, with no server messages.
        waitFor(events, 2);
        assertEquals("[connecting, fail]", events.seen.toString());
        assertTrue(events.messages.isEmpty());
    }
}
