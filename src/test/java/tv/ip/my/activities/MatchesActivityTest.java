package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;
import tv.ip.stubs.MasServer;

/** The matches of a poll that ana, bia and carla answered alike, on the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest {
    private final MasServer mas;

    public MatchesActivityTest() throws Exception {
        mas = new MasServer(0);
    }

    @After
    public void stop() {
        mas.stop();
        MyDatabaseHelper.getInstance().unload();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private JSONObject call(String path, JSONObject body, JSONObject device) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(mas.getUrl() + "/" + path).openConnection();
        http.setRequestMethod("POST");
        if (device != null)
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (device.getString("device_id") + ":" + device.getString("device_password")).getBytes(StandardCharsets.UTF_8)));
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

    /** An account made by phone, which answered the poll; its device. */
    private JSONObject answered(String phone, String skey, int age, String location) throws Exception {
        call("register/phone", new JSONObject().put("phone", phone), null);
        List<String> log = mas.getLog();
        String sms = log.get(log.size() - 1);
        JSONObject device = call("register/confirm", new JSONObject().put("phone", phone).put("code", sms.substring(sms.lastIndexOf(' ') + 1)), null);
        device.put("answer", call("polls/" + skey + "/answers", new JSONObject().put("answers", new JSONArray().put(0))
                .put("age", age).put("gender", "f").put("location", location), device));
        return device;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aMatchIsDiscardedTheNextAcceptedUpToTheMaxThenTheListEnds() throws Exception {
        String skey = mas.addPoll(new JSONObject().put("title", "Enquete")
                .put("questions", new JSONArray().put(new JSONObject().put("text", "Praia ou montanha?")
                        .put("answers", new JSONArray().put("Praia").put("Montanha"))))
                .put("matches_max", 1).put("expires", System.currentTimeMillis() + 86400000));
        JSONObject ana = answered("+55 11987654321", skey, 30, "-23.55,-46.63");
        answered("+55 11987654322", skey, 25, "-23.56,-46.64");
        String carla = answered("+55 11987654323", skey, 41, "").getString("nick");
        AppController app = AppController.getInstance();
        app.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", 1, mas.getUrl(), mas.getUrl()));
        app.getAppSettings().setUserInfo(new UserInfo(ana.getString("device_id"), ana.getString("nick"),
                ana.getString("device_password"), "Ana", "", true, true));
        // the poll ana answered in the channel, as the channel screen keeps it
        app.setChannel("boss-u");
        MyDatabaseHelper.getInstance().setChannelPoll("boss-u", 1, ana.getJSONObject("answer").toString());

        final MatchesActivity matches = Robolectric.buildActivity(MatchesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchesActivity.class).putExtra("EXTRA_SKEY", skey)).setup().get();
        final View card = matches.findViewById(R.id.match_view);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("1/2", text(matches.getWindow().getDecorView(), R.id.match_count));
        assertEquals("0/1", text(matches.getWindow().getDecorView(), R.id.match_num));
        // bia's age, and how far she is from ana (about 1.5 km, rounded up)
        assertEquals("25 anos, 2 km", text(matches.getWindow().getDecorView(), R.id.user_info));

        matches.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> card.getVisibility() == View.VISIBLE && text(card.getRootView(), R.id.match_count).equals("2/2"));
        assertEquals("41 anos", text(matches.getWindow().getDecorView(), R.id.user_info));

        matches.findViewById(R.id.btn_match).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nick) != null);
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(carla, text(added.getWindow().getDecorView(), R.id.nick));
        added.findViewById(R.id.btn_close).performClick();

        // no card is left: the poll kept for the channel is let go
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != added);
        assertEquals("", MyDatabaseHelper.getInstance().getChannelPoll("boss-u"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(matches.isFinishing());
    }
}
