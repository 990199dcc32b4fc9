package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;
import tv.ip.my.model.ServerHosts;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/**
 * The app is ana_b, signed in on the stand-in servers; bia_c calls it from a second connection to
 * the realtime server, as bia_c's app does (a CTCP INVITE), and reads what ana_b's app answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyIncomingCallActivityTest {
    private MasServer mas;
    private RealtimeServer irm;
    private Socket caller;
    private BufferedReader callerIn;
    private Writer callerOut;

    @Before
    public void signIn() throws Exception {
        mas = new MasServer(0);
        irm = new RealtimeServer(0);
        AppController app = AppController.getInstance();
        app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", 0, mas.getUrl(), mas.getUrl()));
        app.getAppSettings().setUserInfo(new UserInfo("device", "ana_b", "secret", "Ana", "", true, true));
        app.changeIrmServer("127.0.0.1", irm.getPort(), AppController.ServerType.USER_DEFINED);
        app.setCredentials();
        for (int i = 0; i < 500 && !app.isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        caller = new Socket("127.0.0.1", irm.getPort());
        caller.setSoTimeout(10000);
        callerIn = new BufferedReader(new InputStreamReader(caller.getInputStream(), StandardCharsets.UTF_8));
        callerOut = new OutputStreamWriter(caller.getOutputStream(), StandardCharsets.UTF_8);
        send(new JSONObject().put("cmd", "login").put("nick", "bia_c").put("device_id", "bia").put("password", "x"));
    }

    @After
    public void stop() throws Exception {
        caller.close();
        irm.close();
        mas.stop();
    }

    private void send(JSONObject request) throws Exception {
        callerOut.write(request + "\n");
        callerOut.flush();
    }

    /** bia_c's CTCP to ana_b. */
    private void ctcp(String text) throws Exception {
        send(new JSONObject().put("cmd", "sendPrivateMessage").put("nick", "ana_b").put("byte_msg", "\u0001" + text + "\u0001"));
    }

    /** bia_c calls ana_b; returns the incoming-call screen that ana_b's app opened. */
    private ActivityController<MyIncomingCallActivity> call(String id, int type) throws Exception {
        ctcp("INVITE " + new JSONObject().put("id", id).put("type", type).put("source_name", "Bia")
                .put("channel", "bia_c-call").put("password", "pw").put("topic", "bia_c-call"));
        Intent opened = null;
        for (int i = 0; i < 500 && opened == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MyIncomingCallActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(MyIncomingCallActivity.class, opened).setup();
    }

    /** The text of the next private message that reaches bia_c. */
    private String nextMessageToCaller() throws Exception {
        for (String line; (line = callerIn.readLine()) != null; ) {
            JSONObject message = new JSONObject(line);
            if (message.getString("cmd").equals("srv_privmsg"))
                return new JSONObject(message.getString("data")).getString("text");
        }
        return null;
    }

    @Test
    public void aRejectedCallTellsTheCallerTheUserIsBusy() throws Exception {
        MyIncomingCallActivity screen = call("7", 2).get();
        assertEquals("bia_c", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());

        screen.findViewById(R.id.btn_reject_call).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Invite.STATUS_OPENED, MyDatabaseHelper.getInstance().getInvite("7").getStatus());
        assertEquals("\u0001USERBUSY\u0001", nextMessageToCaller());
    }

    @Test
    public void anAnsweredAudioCallEntersTheCallersChannelWithItsPassword() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MyIncomingCallActivity screen = call("8", 2).get();

        screen.findViewById(R.id.btn_answer_call_audio_only).performClick();
        Intent channel = shadowOf(screen).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.MyVideoActivity", channel.getComponent().getClassName());
        assertEquals("bia_c-call", channel.getStringExtra("EXTRA_CHANNEL"));
        assertTrue(AppController.getInstance().isAudioOnly());
        assertEquals("pw", screen.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getString("last_password", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallAnsweredWhileTheMicrophoneIsAskedForOutlastsTheRingTimeout() throws Exception {
        MyIncomingCallActivity screen = call("11", 2).get();
        screen.findViewById(R.id.btn_answer_call_audio_only).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().get()
                .onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals("tv.ip.my.activities.MyVideoActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the caller was told nothing before: the first message it gets is this one
        AppController.getInstance().sendCTCPMessage("PING", "bia_c", false);
        assertEquals("\u0001PING\u0001", nextMessageToCaller());
    }

    @Test
    public void anUnansweredCallRingsInTheBackgroundThenTimesOut() throws Exception {
        ActivityController<MyIncomingCallActivity> screen = call("9", 3);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("\u0001USERBUSY\u0001", nextMessageToCaller());
    }

    @Test
    public void aCallTheCallerHangsUpStopsRinging() throws Exception {
        MyIncomingCallActivity screen = call("10", 2).get();

        ctcp("CALL_CANCEL bia_c-call");
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
    }
}
