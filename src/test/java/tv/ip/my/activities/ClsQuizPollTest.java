/*
 * Drives the channel screen through three live features, each against realtime and MAS servers
 * created fresh for the test: the channel bot's recording and playlist, a poll whose end offers
 * matches, and a quiz question answered too late. Each test calls enter, which signs a new account
 * in through AppController and opens MyVideoActivity, then polls the UI or the database with
 * waitFor. The poll and quiz tests also drive a second peer on the realtime server that sends
 * commands into the channel through ctcp once it sees the app join. AppController and the database
 * are shared singletons, so stop must end the engine and unload the database.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.activities.MasClient.account;
import static tv.ip.my.activities.MasClient.call;
import static tv.ip.my.activities.MasClient.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/** The channel bot's recording and playlist, a poll and its matches, a quiz question, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ClsQuizPollTest {
    private MasServer mas;
    private RealtimeServer irm;

    /**
     * Both servers are built before the default hosts are set, because the hosts take their
     * reported port and URL; the MAS URL fills both URL slots.
     */
    @Before
    public void start() throws Exception {
        mas = new MasServer(0);
        irm = new RealtimeServer(0);
        AppController.getInstance().getAppSettings()
                .setDefaultServerHosts(new ServerHosts("127.0.0.1", irm.getPort(), mas.getUrl(), mas.getUrl()));
    }

    /**
     * Undoes what enter set on the shared singletons, so the next test signs in and opens its
     * screens from scratch.
     */
    @After
    public void stop() {
        AppController.getInstance().terminateEngine(false);
        MyDatabaseHelper.getInstance().unload();
        mas.stop();
        irm.close();
    }

    /**
     * A control counts as shown only when it exists, is VISIBLE and is enabled; a view that is
     * gone, invisible or disabled keeps waitFor polling.
     */
    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE && view.isEnabled();
    }

    /** The app signed in as a new account (a woman born in 1990), inside the channel; its screen. */
    private MyVideoActivity enter(String channelOrSuffix, boolean own) throws Exception {
        // Every call registers the same phone number; the nick comes back from the server, so the
        // tests never rely on a fixed nick.
        JSONObject device = account(mas, "+55 11987654321");
        String nick = device.getString("nick");
        UserInfo user = new UserInfo(device.getString("device_id"), nick, device.getString("device_password"), "Ana", "", true, true);
        // Gender and birth date are set because the poll in aPollAnsweredAlikeOffersItsMatches
        // lists both as requirements.
        user.setGender("F", true);
        user.setBirthDate(631152000000L, true);
        AppController.getInstance().getAppSettings().setUserInfo(user);
        // Sponsor controller and credentials are reset only after the user info is stored, so the
        // connection uses this account.
        AppController.getInstance().restartSponsorController();
        AppController.getInstance().setCredentials();
        waitFor(() -> AppController.getInstance().isConnected());
        // With own set the channel is the nick followed by the given suffix, so nick n1 and suffix
        // x give n1x; otherwise the argument is the whole channel name, such as boss-u.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)
                .putExtra("EXTRA_CHANNEL", own ? nick + channelOrSuffix : channelOrSuffix).putExtra("EXTRA_CHANNEL_TOPIC", "Ao vivo");
        MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
        // Returning only once the app is inside the channel keeps later taps and peer commands
        // from racing the join.
        waitFor(() -> AppController.getInstance().isInsideChannel());
        return video;
    }

    @Test
    public void aRecordingStoppedAndAddedToThePlaylistIsPlayed() throws Exception {
        MyVideoActivity video = enter(AppController.getInstance().getAppSettings().getUserChannelSuffix(), true);
        CloudStreamController cls = AppController.getInstance().getCloudStreamController();
        video.findViewById(R.id.btn_cls_record).performClick();
        // Four seconds of simulated looper time let any delayed work posted by the tap run before
        // the stop button is polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> shown(video.findViewById(R.id.btn_cls_record_stop)));
        // The state check confirms the controller itself, not only the buttons.
        assertEquals(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING, cls.getCurrentClsState());

        video.findViewById(R.id.btn_cls_record_stop).performClick();
        // The dialog is matched by its title text; its positive button then confirms the
        // recording.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Gravação finalizada".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(video.findViewById(R.id.btn_cls_play)));

        video.findViewById(R.id.btn_cls_play).performClick();
        waitFor(() -> shown(video.findViewById(R.id.btn_cls_pause)));
        assertEquals(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING, cls.getCurrentClsState());

        video.findViewById(R.id.btn_cls_playlist).performClick();
        // The playlist screen is built by hand from the intent the channel screen started, so it
        // receives the same extras.
        Intent started = shadowOf(video).getNextStartedActivity();
        MyPlaylistActivity playlist = Robolectric.buildActivity(MyPlaylistActivity.class, started).setup().get();
        ListView files = playlist.findViewById(R.id.playlist_files);
        // The adapter can be null until the list loads; exactly one file, the recording, is
        // expected.
        waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // the file's name is the tags the screen gave it: date, time and topic
        String name = String.valueOf(files.getAdapter().getItem(0));
        // The pattern needs a space followed by a time such as 14:05:09, with any text around it.
        assertTrue(name, name.matches(".* \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void aPollAnsweredAlikeOffersItsMatches() throws Exception {
        RealtimePeer boss = new RealtimePeer(irm, "boss", "boss-u");
        // One question with two answers, requiring gender and age, at most one match, expiring one
        // day (86400000 ms) after now; addPoll returns the poll's skey.
        String skey = mas.addPoll(new JSONObject().put("title", "Enquete")
                .put("questions", new JSONArray().put(new JSONObject().put("text", "Praia ou montanha?")
                        .put("answers", new JSONArray().put("Praia").put("Montanha"))))
                .put("requirements", new JSONArray().put("gender").put("age"))
                .put("matches_max", 1).put("expires", System.currentTimeMillis() + 86400000));
        JSONObject carla = account(mas, "+55 11912345678");
        // A second account picks answer index 1 as a 33-year-old woman, the same index whose view
        // the app taps below, so the two answer alike.
        call(mas, "POST", "polls/" + skey + "/answers", new JSONObject().put("answers", new JSONArray().put(1)).put("age", 33)
                .put("gender", "f").put("location", ""), carla);
        MyVideoActivity video = enter("boss-u", false);
        boss.await("srv_user_join");

        // The peer is in the channel, so its POLL START reaches the app and brings up the answer
        // views.
        boss.ctcp("POLL START " + skey);
        waitFor(() -> video.findViewById(R.id.poll_answers) != null);
        ((ViewGroup) video.findViewById(R.id.poll_answers)).getChildAt(1).performClick();
        // The tap counts as recorded once the database holds a poll for this channel.
        waitFor(() -> MyDatabaseHelper.getInstance().getChannelPoll("boss-u") != null);

        boss.ctcp("POLL END " + skey);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_open_matches) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_open_matches).performClick();
        Intent started = shadowOf(video).getNextStartedActivity();
        // The matches screen must be opened for the same poll, carried as EXTRA_SKEY.
        assertEquals(MatchesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(skey, started.getStringExtra("EXTRA_SKEY"));

        // MatchesActivityTest goes on from here
    }

    @Test
    public void aQuizAnswerAfterTheTimeIsRefused() throws Exception {
        RealtimePeer boss = new RealtimePeer(irm, "boss", "boss-u");
        MyVideoActivity video = enter("boss-u", false);
        boss.await("srv_user_join");

        // The question allows one second to answer and is stamped with the current time.
        boss.ctcp("QUIZ QUESTION " + new JSONObject().put("quiz", "q1").put("number", 1).put("text", "Quanto é 2+2?")
                .put("answers", new JSONArray().put("3").put("4")).put("time", 1).put("ts", System.currentTimeMillis()));
        waitFor(() -> video.findViewById(R.id.quiz_answers) != null);
        // Two simulated seconds pass, beyond the one-second limit, before the second answer is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ViewGroup) video.findViewById(R.id.quiz_answers)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the late tap the answer views are removed and a dialog shows the refusal, read
        // from the first child beside its close button.
        assertNull(video.findViewById(R.id.quiz_answers));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("O tempo para responder esta pergunta acabou.",
                ((TextView) ((ViewGroup) dialog.findViewById(R.id.btn_close).getParent()).getChildAt(0)).getText().toString());
    }
}
