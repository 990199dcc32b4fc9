package tv.ip.my.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.CameraFragment;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.myheart.MyTextureView;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/** The channel screen on the stand-in servers, with a second user speaking the realtime protocol. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {
    private MasServer mas;
    private RealtimeServer irm;
    private String nick;

    /** Another user of the realtime stand-in, inside a channel; its messages are read as they come. */
    private static class Peer {
        final Writer out;
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        Peer(RealtimeServer irm, String nick, String channel) throws Exception {
            Socket socket = new Socket("127.0.0.1", irm.getPort());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; )
                        received.add(new JSONObject(line));
                } catch (Exception e) {
                    // closed with the server
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(new JSONObject().put("cmd", "login").put("nick", nick).put("device_id", "dev-" + nick).put("password", "pw"));
            send(new JSONObject().put("cmd", "requestEnterChannel").put("channelName", channel).put("nick", nick).put("password", ""));
            await("srv_enter_channel");
        }

        void send(JSONObject request) throws Exception {
            out.write(request + "\n");
            out.flush();
        }

        /** The data of the next message of this kind, while the app's main looper runs. */
        JSONObject await(String cmd) throws Exception {
            waitFor(() -> {
                for (JSONObject message : received)
                    if (message.getString("cmd").equals(cmd))
                        return true;
                return false;
            });
            for (JSONObject message : received) {
                if (message.getString("cmd").equals(cmd)) {
                    received.remove(message);
                    return new JSONObject(message.getString("data"));
                }
            }
            throw new AssertionError("no " + cmd);
        }
    }

    @Before
    public void start() throws Exception {
        mas = new MasServer(0);
        irm = new RealtimeServer(0);
        AppController.getInstance().getAppSettings()
                .setDefaultServerHosts(new ServerHosts("127.0.0.1", irm.getPort(), mas.getUrl(), mas.getUrl()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        AppController.getInstance().terminateEngine(false);
        MyDatabaseHelper.getInstance().unload();
        mas.stop();
        irm.close();
    }

    /** Runs the main looper until the condition holds: the answers come from other threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(mas.getUrl() + "/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) reply.write(b);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** The app signed in as a new account of the API stand-in, inside the channel (its own when null). */
    private MyVideoActivity enter(String channel) throws Exception {
        String phone = "+55 11987654321";
        call("register/phone", new JSONObject().put("phone", phone));
        List<String> log = mas.getLog();
        String sms = log.get(log.size() - 1);
        JSONObject device = call("register/confirm", new JSONObject().put("phone", phone).put("code", sms.substring(sms.lastIndexOf(' ') + 1)));
        nick = device.getString("nick");
        AppController.getInstance().getAppSettings().setUserInfo(
                new UserInfo(device.getString("device_id"), nick, device.getString("device_password"), "Ana", "", true, true));
        AppController.getInstance().restartSponsorController();
        AppController.getInstance().setCredentials();
        waitFor(() -> AppController.getInstance().isConnected());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class).putExtra("EXTRA_CHANNEL",
                channel != null ? channel : nick + AppController.getInstance().getAppSettings().getUserChannelSuffix());
        MyVideoActivity video = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
        waitFor(() -> AppController.getInstance().isInsideChannel());
        return video;
    }

    private static int rowOf(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ChannelUser && ((ChannelUser) row).getNickname().equalsIgnoreCase(nick))
                return i;
        }
        return -1;
    }

    @Test
    public void publicMessagesGoBothWays() throws Exception {
        Peer bob = new Peer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob-u");
        bob.await("srv_user_join");
        ListView users = video.findViewById(R.id.user_list);
        waitFor(() -> rowOf(users, "bob") >= 0);

        bob.send(new JSONObject().put("cmd", "sendPublicMessage").put("byte_msg", "Olá, canal").put("priv_lvl", 0));
        ListView chat = video.findViewById(R.id.chat_list);
        waitFor(() -> chat.getAdapter().getCount() == 1);
        ChatMessage received = (ChatMessage) chat.getAdapter().getItem(0);
        assertEquals("bob", received.getSender());
        assertEquals("Olá, canal", received.getText());

        ((EditText) video.findViewById(R.id.chat_input)).setText("Oi, Bob");
        video.findViewById(R.id.btn_send_message).performClick();
        JSONObject sent = bob.await("srv_privmsg");
        assertEquals("Oi, Bob", sent.getString("text"));
        assertEquals(nick, sent.getString("from"));
        assertEquals(2, chat.getAdapter().getCount());
    }

    @Test
    public void theOwnerChangesTheTopicAndKicksAUser() throws Exception {
        MyVideoActivity video = enter(null);
        Peer bob = new Peer(irm, "bob", AppController.getInstance().getChannel());

        video.findViewById(R.id.btn_edit_topic).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("Novo tópico");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Novo tópico", bob.await("srv_channel_topic").getString("topic"));
        waitFor(() -> ((TextView) video.findViewById(R.id.channel_name)).getText().toString().equals("Novo tópico"));

        ListView users = video.findViewById(R.id.user_list);
        waitFor(() -> rowOf(users, "bob") >= 0);
        users.performItemClick(null, rowOf(users, "bob"), 0);
        ShadowAlertDialog actions = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        actions.clickOnItem(actions.getItems().length - 2);
        assertEquals("kick", bob.await("srv_kicked").getString("reason"));
        waitFor(() -> rowOf(users, "bob") < 0);
    }

    @Test
    public void ownTransmissionStartsAndStops() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        MyVideoActivity video = enter(null);
        View transmit = video.findViewById(R.id.btn_ask_collaboration);

        waitFor(() -> transmit.isShown());
        if (!AppController.getInstance().isTxRunning())
            transmit.performClick();
        // everybody hears the owner: it is told so before its microphone opens
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppController.getInstance().isTxRunning() && video.getSupportFragmentManager()
                .findFragmentById(R.id.cameraview) instanceof CameraFragment
                && ((CameraFragment) video.getSupportFragmentManager().findFragmentById(R.id.cameraview)).isRunning());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((ViewGroup) video.findViewById(R.id.fragment_video)).getChildAt(0) instanceof MyTextureView);

        transmit.performClick();
        waitFor(() -> !AppController.getInstance().isTxRunning());
        waitFor(() -> video.getSupportFragmentManager().findFragmentById(R.id.cameraview) == null);
    }

    @Test
    public void aFileOfferedInTheChannelIsReceivedAndItsLostPacketsAskedAgain() throws Exception {
        Peer bob = new Peer(irm, "bob", "bob-u");
        enter("bob-u");
        bob.await("srv_user_join");
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "relatorio.bin");

        int mediaId = irm.offerFile("bob-u", "bob", "relatorio.bin", content, 1000, 2, 4);
        String reply = bob.await("srv_privmsg").getString("text");
        assertEquals("FTPENDRCV " + mediaId, reply.replace('\u0001', ' ').trim());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aKickedUserLeavesTheScreen() throws Exception {
        Peer bob = new Peer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob-u");
        bob.await("srv_user_join");

        bob.send(new JSONObject().put("cmd", "requestKick").put("nick", nick).put("channel", "bob-u"));
        waitFor(video::isFinishing);
        assertEquals(video.getString(R.string.action_kicked), ShadowToast.getTextOfLatestToast());
        assertNull(video.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null));
    }
}
