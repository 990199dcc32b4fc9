package tv.ip.my.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.ip.my.activities.MasClient;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Banner;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationStatus;
import tv.ip.myheart.ChatMsgMode;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartEngineTest;
import tv.ip.myheart.RemoteMessage;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/** The app (ana) through its AppController, and bob's engine driven directly, on one server. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    private RealtimeServer realtime;
    private MasServer mas;
    private AppController app;
    private MyHeartEngine bob;
    private final MyHeartEngineTest.Events bobEvents = new MyHeartEngineTest.Events();
    /** Each event: its method name, then its arguments. */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        realtime = new RealtimeServer(0);
        mas = new MasServer(0);
        mas.setRealtimeServer(realtime);
        app = AppController.getInstance();
        app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), mas.getUrl(), mas.getUrl()));
        app.getAppSettings().setUserInfo(new UserInfo("dev-ana", "ana", "pw", "Ana", "", true, true));
        app.restartSponsorController();
        app.addDelegate((IAppControllerEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAppControllerEvents.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "events";
                    Object[] event = new Object[args == null ? 1 : args.length + 1];
                    event[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return null;
                }));
    }

    @After
    public void stop() {
        app.terminateEngine(false);
        if (bob != null)
            bob.terminate();
        realtime.close();
        mas.stop();
        MyDatabaseHelper.getInstance().unload();
    }

    /** The first event of that name whose arguments start with these; fails after 5 s. */
    private Object[] await(String name, Object... args) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] e : events)
                if (e[0].equals(name) && Arrays.asList(e).subList(1, 1 + args.length).equals(Arrays.asList(args)))
                    return e;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " " + Arrays.toString(args) + " in " + names());
    }

    private List<String> names() {
        List<String> names = new CopyOnWriteArrayList<>();
        for (Object[] e : events)
            names.add((String) e[0]);
        return names;
    }

    private NotificationParams awaitNotification(NotificationParams.NotificationType type, String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] e : events)
                if (e[0].equals("onNotification") && ((NotificationParams) e[1]).getType() == type
                        && ((NotificationParams) e[1]).getText().equals(text))
                    return (NotificationParams) e[1];
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " " + text);
    }

    private void signIn() throws InterruptedException {
        app.setCredentials();
        await("onUserSignedIn");
    }

    private void signInBob() throws InterruptedException {
        bob = MyHeartEngineTest.signIn(realtime, "bob", bobEvents);
    }

    private JSONObject awaitBob(String cmd) throws InterruptedException {
        RemoteMessage m = MyHeartEngineTest.await(bobEvents, cmd);
        bobEvents.messages.remove(m);
        return m.getData();
    }

    @Test
    public void signsInThroughTheEngine() throws Exception {
        signIn();
        assertEquals(Arrays.asList("onStartingEngine", "onStartingSignedIn", "onUserSignedIn"), names());
        assertTrue(app.isConnected());
        assertFalse(app.isConnecting());
    }

    @Test
    public void aHeadsetPluggedInReachesTheScreens() throws Exception {
        app.getAppCtx().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(true, await("onHeadsetPlugged")[1]);
    }

    @Test
    public void entersAChannelAndSeesAnotherUsersJoinAndMessage() throws Exception {
        signIn();
        app.requestEnterChannel("live");
        await("onEnterChannel", "live", 0, 1);
        assertTrue(app.isInsideChannel());
        assertTrue(app.isMyChannel());
        assertTrue(app.isIAmOperator() || app.isOwner("ana"));

        signInBob();
        // by the native parameters: channelName, nick, password
        bob.getComunicator().requestEnterChannel("live", "bob", "");
        await("onUserJoin", "bob");
        bob.getComunicator().sendPublicMessage("hi all", ChatMsgMode.CHAT_MSG_MODE_PUBLIC);
        NotificationParams chat = awaitNotification(NotificationParams.NotificationType.NOTIFICATION_CHAT, "hi all");
        assertEquals("bob", chat.getFrom());
        assertEquals("live", chat.getConferenceId());

        // the channel list (the API server's directory of the realtime server's channels) shows it
        assertTrue(app.loadChannelListHome("", "featured"));
        await("onChannelList", true);
        assertEquals(2, app.getChannelListController().getChannelListModel().getChannel("live").getTotalUsers());
    }

    @Test
    public void privateMessagesGoWithTheirAcks() throws Exception {
        signIn();
        signInBob();
        ChatMessage message = ChatMessage.parse("hello bob");
        message.setTargetUser("bob");
        message.setSender("ana");
        message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
        message.setStatus(NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
        message.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(message));
        app.sendChatMessage(message);
        await("onPrivateMessageStatusChange", message.getSeq(), NotificationStatus.NOTIFICATION_STATUS_SENT);

        // bob's app acks the message it got, by the server's number of it
        JSONObject got = awaitBob("srv_privmsg");
        assertEquals("hello bob", got.getString("text"));
        bob.getComunicator().sendPrivateMessage("\u0001PRIVMSG_ACK " + got.getInt("seq") + "\u0001", "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        await("onPrivateMessageStatusChange", message.getSeq(), NotificationStatus.NOTIFICATION_STATUS_RECEIVED);
        assertEquals(NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal(),
                MyDatabaseHelper.getInstance().getPrivateMessages("bob").get(0).getStatus());

        // a message from bob (his second private one) is kept and acked
        bob.getComunicator().sendPrivateMessage("hi ana", "ana", ChatMsgMode.CHAT_MSG_MODE_PRIVATE);
        assertEquals("bob", awaitNotification(NotificationParams.NotificationType.NOTIFICATION_CHAT, "hi ana").getFrom());
        assertEquals("hi ana", MyDatabaseHelper.getInstance().getPrivateMessages("bob").get(1).getText());
        assertEquals("\u0001PRIVMSG_ACK 2\u0001", awaitBob("srv_privmsg").getString("text"));

        // to a user not online, the message fails
        ChatMessage lost = ChatMessage.parse("anyone?");
        lost.setTargetUser("carl");
        lost.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(lost));
        app.sendChatMessage(lost);
        await("onPrivateMessageStatusChange", lost.getSeq(), NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
    }

    @Test
    public void theOwnersBannerReachesWhoEnters() throws Exception {
        JSONObject carl = MasClient.account(mas, "+55 11900000009");
        MasClient.call(mas, "PUT", "me", new JSONObject().put("nick", "carl"), carl);
        MasClient.call(mas, "PUT", "channels/carl-u", new JSONObject().put("banner", new JSONObject().put("body", "Promo")
                .put("action", new JSONObject().put("type", "link").put("target", "").put("body", "https://www.appsite.example/promo"))), carl);
        JSONObject ana = MasClient.account(mas, "+55 11900000008");
        app.getAppSettings().setUserInfo(new UserInfo(ana.getString("device_id"), "ana", ana.getString("device_password"), "Ana", "", true, true));
        signIn();
        app.requestEnterChannel("carl-u");
        Banner banner = (Banner) await("onReceiveBanner")[1];
        assertEquals("carl-u", banner.getTarget());
        assertEquals("Promo", banner.getBody());
        assertEquals(Banner.ActionType.link, banner.getAction().getType());
    }

    @Test
    public void kickedFromAChannel() throws Exception {
        signIn();
        signInBob();
        bob.getComunicator().requestEnterChannel("bobs", "bob", "");
        awaitBob("srv_enter_channel");
        app.requestEnterChannel("bobs");
        await("onEnterChannel", "bobs", 0, 0);
        assertEquals("bob", app.getChannelOwnerNick());
        assertFalse(app.isMyChannel());

        // by the native parameters: nick, channel
        bob.getComunicator().requestKick("ana", "bobs");
        await("onKicked", "bobs", "bob");
        assertFalse(app.isInsideChannel());
        assertFalse(app.isIAmOperator());
    }

    @Test
    public void theEngineStopsWhenTheServerIsGone() throws Exception {
        signIn();
        realtime.close();
        await("onDisconnected");
        assertFalse(app.isConnected());
        assertFalse(app.isInsideChannel());
    }

    @Test
    public void aRefusedLoginEndsTheSession() throws Exception {
        realtime.refusePassword("pw");
        app.setCredentials();
        await("onConnectionFailed");
        await("onMASMissingAuthentication");
        assertFalse(app.isConnected());
    }

    @Test
    public void sponsorSettingsFollowTheOperatorAndStopWithTheController() throws Exception {
        SponsorController sponsor = new SponsorController(app.getAppCtx(), app);
        // another operator's settings replace the channels of the last
        sponsor.setZeroRatingData(new JSONObject().put("channels", new JSONArray().put("a")));
        sponsor.setZeroRatingData(new JSONObject().put("channels", new JSONArray().put("b")));
        assertFalse(sponsor.isChannelEnabled("a"));
        assertTrue(sponsor.isChannelEnabled("b"));

        // while the API answers with an error the request is retried every 5 s, until terminate
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket api = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try {
                    while (true)
                        try (Socket s = api.accept()) {
                            requests.incrementAndGet();
                            s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                } catch (Exception e) {
                    // closed
                }
            });
            server.setDaemon(true);
            server.start();
            app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), "http://127.0.0.1:" + api.getLocalPort(), mas.getUrl()));
            sponsor.initialize();
            sponsor.start();
            sponsor.terminate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Thread.sleep(500);
            assertEquals(1, requests.get());
        }
    }
}
