package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.NotificationParams.NotificationStatus;
import tv.ip.myheart.ChatMsgMode;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartEngineTest;
import tv.ip.myheart.RemoteMessage;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/** Ana's app on the chat screens; bob's and carl's engines driven directly, on the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private RealtimeServer realtime;
    private MasServer mas;
    private AppController app;
    private final MyHeartEngineTest.Events bob = new MyHeartEngineTest.Events();
    private MyHeartEngine bobEngine;
    private int phones;

    @Before
    public void start() throws Exception {
        realtime = new RealtimeServer(0);
        mas = new MasServer(0);
        app = AppController.getInstance();
        app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), mas.getUrl(), mas.getUrl()));
        String[] device = account("ana");
        app.getAppSettings().setUserInfo(new UserInfo(device[0], "ana", device[1], "Ana", "", true, true));
        app.restartSponsorController();
        app.setCredentials();
        waitUntil(() -> app.isConnected());
        bobEngine = MyHeartEngineTest.signIn(realtime, "bob", bob);
        MyDatabaseHelper.getInstance().setFollowing("bob", true);
    }

    @After
    public void stop() {
        app.terminateEngine(false);
        bobEngine.terminate();
        realtime.close();
        mas.stop();
        MyDatabaseHelper.getInstance().unload();
    }

    @Test
    public void twoUsersExchangeMessagesAndSeeEachOthersReadState() throws Exception {
        MyPrivateMessageActivity chat = openChat("bob", false);
        send(chat, "oi bob");
        int seq = awaitText(bob, "oi bob").getInt("seq");
        // bob's app tells it received the message, then (its chat with ana open) that bob read all
        bobEngine.getComunicator().sendPrivateMessage("\u0001PRIVMSG_ACK " + seq + "\u0001", "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        bobEngine.getComunicator().sendPrivateMessage("\u0001PRIVMSG_READ_RANGE_ACK\u0001", "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        int read = ContextCompat.getColor(chat, R.color.status_read);
        waitUntil(() -> info(chat, 0).getCurrentTextColor() == read);
        assertTrue(info(chat, 0).getText().toString().endsWith("\u2713\u2713"));

        // bob's message shows in ana's open chat, which tells bob it was read
        bobEngine.getComunicator().sendPrivateMessage("oi ana", "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        awaitText(bob, "\u0001PRIVMSG_READ_RANGE_ACK\u0001");
        assertEquals("oi ana", ((TextView) row(chat, 1).findViewById(R.id.txt_message)).getText().toString());
        assertEquals(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal(),
                MyDatabaseHelper.getInstance().getPrivateMessages("bob").get(1).getStatus());
    }

    @Test
    public void aGroupMessageReachesEachMember() throws Exception {
        MyHeartEngineTest.Events carl = new MyHeartEngineTest.Events();
        MyHeartEngine carlEngine = MyHeartEngineTest.signIn(realtime, "carl", carl);
        MyDatabaseHelper.getInstance().saveGroup(new Group("g1", "Turma", false, false), Arrays.asList("ana", "bob", "carl"));
        send(openChat("g1", true), "oi turma");
        for (MyHeartEngineTest.Events member : Arrays.asList(bob, carl)) {
            String text = awaitText(member, "oi turma").getString("text");
            assertTrue(text, text.contains("g1"));
        }
        carlEngine.terminate();
    }

    @Test
    public void theFollowersListShowsWhoFollows() throws Exception {
        String[] bobDevice = account("bob");
        http("PUT", "users/ana/follow", bobDevice, "{\"follow\":true,\"block\":false}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyUserListActivity.class).putExtra("EXTRA_TYPE", 0);
        ListView list = (ListView) Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("bob", ((MyUser) list.getAdapter().getItem(0)).getNick());
    }

    @Test
    public void aLimitedPickCountsTheUsersPassedInAsPicked() throws Exception {
        MyDatabaseHelper.getInstance().setFollowing("carl", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyUserListActivity.class).putExtra("EXTRA_TYPE", 1)
                .putExtra("ACTION_CHOSE_MULTIPLE", true).putExtra("ACTION_CHOSE_MULTIPLE_LIMIT", 1)
                .putStringArrayListExtra("USERLIST", new ArrayList<>(Arrays.asList("bob")));
        ListView list = (ListView) Robolectric.buildActivity(MyUserListActivity.class, intent).setup().get().findViewById(R.id.listView);
        MainScreen.layout(list);
        list.getChildAt(1).findViewById(R.id.btn_mediarequest).performClick();
        assertEquals("carl", ((MyUser) list.getAdapter().getItem(1)).getNick());
        assertFalse(((MyUser) list.getAdapter().getItem(1)).isSelected());
    }

    @Test
    public void anAudioMessagePlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MyPrivateMessageActivity chat = openChat("bob", false);
        chat.findViewById(R.id.btn_record).performClick();
        awaitText(bob, "\u0001RECORDING START\u0001");
        chat.findViewById(R.id.btn_record).performClick();
        String audio = awaitText(bob, "audio=").getString("text");
        assertTrue(audio, new JSONObject(audio.substring("audio=".length())).getString("url").startsWith(mas.getUrl()));

        // bob sends it back: ana's chat fetches it from the server and plays it
        bobEngine.getComunicator().sendPrivateMessage(audio, "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        waitUntil(() -> messageList(chat).getAdapter().getItemCount() == 2);
        row(chat, 1).findViewById(R.id.btn_play).performClick();
        PrivateMessageFragment fragment = (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        waitUntil(() -> fragment.getAudioPlayer() != null && fragment.getAudioPlayer().isPlaying());
        assertTrue(MyDatabaseHelper.getInstance().getPrivateMessages("bob").get(1).wasDownloaded());

        // the rows are recycled, each onto the other's views: the playing message's new bar seeks
        RecyclerView.ViewHolder first = messageList(chat).findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = messageList(chat).findViewHolderForAdapterPosition(1);
        messageList(chat).getAdapter().bindViewHolder(second, 0);
        messageList(chat).getAdapter().bindViewHolder(first, 1);
        SeekBar bar = (SeekBar) first.itemView.findViewById(R.id.seek_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, fragment.getAudioPlayer().getCurrentPositionMs());
    }

    private MyPrivateMessageActivity openChat(String target, boolean group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class)
                .putExtra("EXTRA_TARGET_USER", target).putExtra("EXTRA_IS_GROUP", group);
        return Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
    }

    private static void send(MyPrivateMessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    private static RecyclerView messageList(MyPrivateMessageActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.message_list);
    }

    private static android.view.View row(MyPrivateMessageActivity chat, int position) throws Exception {
        waitUntil(() -> messageList(chat).findViewHolderForAdapterPosition(position) != null);
        return messageList(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView info(MyPrivateMessageActivity chat, int position) throws Exception {
        return (TextView) row(chat, position).findViewById(R.id.txt_info);
    }

    /** The data of the first private message the engine got whose text starts with prefix (or ends with it). */
    private static JSONObject awaitText(MyHeartEngineTest.Events events, String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (RemoteMessage m : events.messages) {
                String got = "srv_privmsg".equals(m.getCmd()) ? m.getParamString("text") : "";
                if (got.startsWith(text) || got.endsWith(text))
                    return m.getData();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + text);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A new account on the API server with this nick: its device id and password. */
    private String[] account(String nick) throws Exception {
        String phone = "+55 1190000000" + (phones++);
        http("POST", "register/phone", null, "{\"phone\":\"" + phone + "\"}");
        List<String> log = mas.getLog();
        Matcher code = Pattern.compile("code (\\d+)").matcher(log.get(log.size() - 1));
        assertTrue(code.find());
        JSONObject device = http("POST", "register/confirm", null, "{\"phone\":\"" + phone + "\",\"code\":\"" + code.group(1) + "\"}");
        String[] credentials = {device.getString("device_id"), device.getString("device_password")};
        http("PUT", "me", credentials, "{\"nick\":\"" + nick + "\"}");
        return credentials;
    }

    private JSONObject http(String method, String path, String[] device, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mas.getUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        if (device != null)
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((device[0] + ":" + device[1]).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(readAll(connection), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpURLConnection connection) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (java.io.InputStream in = connection.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
