/*
 * Tests the cloud stream controller's recording, playlist and player commands over a live engine
 * connection to a local RealtimeServer. The test signs in through AppController and enters a
 * channel. It sends each command with a listener from answer(), which appends the result or error
 * text to a shared list. next() waits for the oldest entry and removes it, so each answer is
 * checked in order. A player listener collects the bot states the acks report.
 */
package tv.ip.my.cloudStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.ServerHosts;
import tv.ip.stubs.RealtimeServer;

/** The bot of ana's channel, driven through AppController's engine against the realtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudStreamControllerTest {
    /**
     * Opened in the constructor; JUnit makes a new instance for each test, so each test gets its
     * own server.
     */
    private final RealtimeServer realtime;
    private final AppController app = AppController.getInstance();
    /**
     * Taken from the same AppController whose engine the test starts, so its commands travel over
     * that connection.
     */
    private final CloudStreamController cls = app.getCloudStreamController();
    /** Each answer: the result, or "error: " and the detailed message. */
    private final List<Object> answers = new CopyOnWriteArrayList<>();

    public CloudStreamControllerTest() throws Exception {
        realtime = new RealtimeServer(0);
    }

    @After
    public void stop() {
        app.terminateEngine(false);
        realtime.close();
        MyDatabaseHelper.getInstance().unload();
    }

    private <T> SimpleResponseListener<T> answer() {
        return new SimpleResponseListener<T>() {
            @Override
            public void onSuccess(T result) {
                // A null result, as Void commands give, is queued as "done" so it can still be
                // compared.
                answers.add(result == null ? "done" : result);
            }

            @Override
            public void onError(CloudStreamError error) {
                answers.add("error: " + error.getDetailedMessage());
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so posted
        // callbacks run. It fails with "timed out" if the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private Object next() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        // Removing the head keeps later answers in the order they arrived.
        return answers.remove(0);
    }

    @Test
    public void aRecordingAddedToANewPlaylistIsPlayedAndTheAcksTellTheBotsState() throws Exception {
        // Only the realtime host is live; the two HTTP URLs point at port 1 on the loopback
        // address.
        app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), "http://127.0.0.1:1", "http://127.0.0.1:1"));
        app.getAppSettings().setUserInfo(new UserInfo("dev-ana", "ana", "pw", "Ana", "", true, true));
        app.restartSponsorController();
        app.setCredentials();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isConnected();
            }
        });
        app.requestEnterChannel("ana-u");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isInsideChannel();
            }
        });
        final List<CloudStreamController.ClsState> states = new ArrayList<>();
        cls.addPlayerListener(new CloudStreamController.ClsPlayerEvents() {
            @Override
            public void onPlayerStateChange(CloudStreamController.ClsState state) {
                states.add(state);
            }
        });

        cls.getPlaylistInfo(this.<Playlist>answer());
        // A new channel starts with an empty playlist, and play before any playlist exists answers
        // with the server's error text.
        assertEquals(0, ((Playlist) next()).getSize());
        cls.play(false, this.<Void>answer());
        assertEquals("error: PLAYER PLAY: no such playlist", next());

        // as the channel screen does, the state is set ahead of the command; its answer tells it
        cls.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
        cls.recordStart(this.<Void>answer());
        assertEquals("done", next());
        cls.recordPause(this.<Void>answer());
        assertEquals("done", next());
        cls.recordStop(false, this.<String>answer());
        // recordStop answers with the recorded file's id, used next for the library entry and the
        // playlist.
        String file = (String) next();
        assertNotNull(file);
        cls.updateLibraryFile(file, "01/08/26 14:05:09 Ao vivo", 12, this.<Void>answer());
        assertEquals("done", next());
        // the channel has no playlist yet: adding makes it
        cls.addPlaylistFile(file, this.<ClsMedia>answer());
        // The added media carries the name set by updateLibraryFile, showing the update reached
        // the library entry.
        assertEquals("01/08/26 14:05:09 Ao vivo", ((ClsMedia) next()).getName());
        cls.getPlaylistInfo(this.<Playlist>answer());
        Playlist playlist = (Playlist) next();
        // The playlist made implicitly by the add is named after the channel.
        assertEquals("ana-u", playlist.getName());
        assertEquals(file, playlist.getFiles().get(0).getId());

        cls.play(false, this.<Void>answer());
        assertEquals("done", next());
        assertEquals(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING, cls.getCurrentClsState());
        // One state per successful ack: recording, paused, stopped, playing. The earlier failed
        // play added none.
        assertEquals("[CLS_STATE_BOT_RECORDING, CLS_STATE_BOT_RECORDING_PAUSED, CLS_STATE_BOT_STOPPED, CLS_STATE_BOT_PLAYING]",
                states.toString());
    }
}
