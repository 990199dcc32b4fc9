package tv.ip.my.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.activities.MasClient.account;
import static tv.ip.my.activities.MasClient.call;
import static tv.ip.my.activities.MasClient.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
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
    private JSONObject device;
    private ActivityController<MyVideoActivity> screen;

    @Before
    public void start() throws Exception {
        mas = new MasServer(0);
        irm = new RealtimeServer(0);
        mas.setRealtimeServer(irm);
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

    /** The app signed in as a new account of the API stand-in, inside the channel that open enters. */
    private MyVideoActivity enter(String owner) throws Exception {
        signIn("+55 11987654321");
        return open(owner);
    }

    /** The app signed in as a new account of the API stand-in with this phone. */
    private void signIn(String phone) throws Exception {
        device = MasClient.signIn(mas, phone);
        nick = device.getString("nick");
    }

    /**
     * Inside the owner's channel entered from its card, or its own channel, gone live in a
     * category picked from the category screen, when null.
     */
    private MyVideoActivity open(String owner) throws Exception {
        MyMainActivity main = MainScreen.open().get();
        Intent intent = owner != null ? MainScreen.enter(main, owner) : MainScreen.goLive(main, "Ao vivo", "music");
        screen = Robolectric.buildActivity(MyVideoActivity.class, intent).create().start().postCreate(null).resume();
        // On a device the window's first frame lays out the pages (chat, audience ...) before the
        // server's answers to the entry that onResume asked for; the host would run them first.
        View decor = screen.get().getWindow().getDecorView();
        ReflectionHelpers.setField(Activity.class, screen.get(), "mDecor", decor);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen.get(), "makeVisible");
        ReflectionHelpers.callInstanceMethod(decor.getParent(), "doTraversal");
        screen.visible();
        waitFor(() -> AppController.getInstance().isInsideChannel());
        return screen.get();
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
        RealtimePeer bob = new RealtimePeer(irm, "bob", "bob-u");
        bob.send(new JSONObject().put("cmd", "requestSetChannelTopic").put("channel", "").put("channel_topic", "Show do Bob"));
        bob.await("srv_channel_topic");
        MyVideoActivity video = enter("bob");
        bob.await("srv_user_join");
        waitFor(() -> ((TextView) video.findViewById(R.id.channel_name)).getText().toString().equals("Show do Bob"));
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
    public void aViewerWhoEntersGetsTheOwnersWelcomeMessageInTheChat() throws Exception {
        JSONObject bobDevice = account(mas, "+55 11900000009");
        call(mas, "PUT", "me", new JSONObject().put("nick", "bob"), bobDevice);
        call(mas, "PUT", "channels/bob-u", new JSONObject().put("welcome_message", "Bem-vindo!"), bobDevice);
        new RealtimePeer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob");

        ListView chat = video.findViewById(R.id.chat_list);
        waitFor(() -> chat.getAdapter().getCount() == 1);
        ChatMessage welcome = (ChatMessage) chat.getAdapter().getItem(0);
        assertEquals("bob", welcome.getSender());
        assertEquals("Bem-vindo!", welcome.getText());
    }

    @Test
    public void theOwnersLinkBannerOpensTheWebViewOnTheLinkForAViewer() throws Exception {
        MyVideoActivity own = enter(null);
        String owner = nick, channel = AppController.getInstance().getChannel();
        JSONObject ownerDevice = device;
        own.findViewById(R.id.btn_banner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) own.findViewById(R.id.banner_text_input)).setText("Nosso site");
        ((EditText) own.findViewById(R.id.banner_target_input)).setText("https://arcade.example.com/promo");
        own.findViewById(R.id.btn_save).performClick();
        waitFor(() -> call(mas, "GET", "channels/" + channel, null, ownerDevice).has("banner"));
        screen.pause().stop().destroy();

        signIn("+55 11900000008");
        MyVideoActivity video = open(owner);
        View banner = video.findViewById(R.id.banner_view);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Nosso site", ((TextView) video.findViewById(R.id.banner_txt)).getText().toString());
        banner.performClick();
        Intent web = shadowOf(video).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://arcade.example.com/promo", web.getStringExtra("href"));

        // a host that only begins with a listed one is off the lists: loaded as it is, without the app's bridge
        MyWebViewActivity page = Robolectric.buildActivity(MyWebViewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.web_view);
        assertEquals("https://arcade.example.com/promo", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(view).getJavascriptInterface("myiptvAppInterface"));
        // a link of a scheme the web view cannot load opens outside
        shadowOf(view).getWebViewClient().onReceivedError(view, -10, "", "market://details?id=x");
        Intent outside = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=x", outside.getDataString());
    }

    @Test
    public void theOwnerChangesTheTopicAndKicksAUser() throws Exception {
        MyVideoActivity video = enter(null);
        RealtimePeer bob = new RealtimePeer(irm, "bob", AppController.getInstance().getChannel());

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
    public void aViewersTransmissionStoppedWhileTheScreenIsPausedTakesItsCameraAway() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RealtimePeer bob = new RealtimePeer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob");
        bob.await("srv_user_join");
        bob.send(new JSONObject().put("cmd", "requestTransmissionWithTarget").put("nick", nick).put("media", true));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> video.getSupportFragmentManager().findFragmentById(R.id.cameraview) instanceof CameraFragment);

        screen.pause();
        bob.send(new JSONObject().put("cmd", "requestTransmissionWithTarget").put("nick", nick).put("media", false));
        waitFor(() -> !AppController.getInstance().isTxRunning());
        screen.resume();
        waitFor(() -> video.getSupportFragmentManager().findFragmentById(R.id.cameraview) == null);
    }

    @Test
    public void aFileOfferedInTheChannelIsReceivedAndItsLostPacketsAskedAgain() throws Exception {
        RealtimePeer bob = new RealtimePeer(irm, "bob", "bob-u");
        enter("bob");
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
    public void aCloseFromOutsideFinishesTheScreenAndKeepsItsChannel() throws Exception {
        new RealtimePeer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob");
        AppController.getInstance().closeVideoActivity();
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(video.isFinishing());
        assertEquals("bob-u", AppController.getInstance().getChannel());
    }

    @Test
    public void aKickedUserLeavesTheScreen() throws Exception {
        RealtimePeer bob = new RealtimePeer(irm, "bob", "bob-u");
        MyVideoActivity video = enter("bob");
        bob.await("srv_user_join");

        bob.send(new JSONObject().put("cmd", "requestKick").put("nick", nick).put("channel", "bob-u"));
        waitFor(video::isFinishing);
        assertEquals(video.getString(R.string.action_kicked), ShadowToast.getTextOfLatestToast());
        assertNull(video.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null));
    }
}
