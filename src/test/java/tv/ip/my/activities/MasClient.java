package tv.ip.my.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.stubs.MasServer;

/**
 * What the tests (and StartApp) do on the API stand-in as another user's app would: requests over
 * HTTP and accounts registered by phone; and the wait for the answers, which come from other threads.
 */
public final class MasClient {
    private MasClient() {
    }

    /**
     * One request to the API stand-in, signed by device ({"device_id","device_password"}) when given;
     * its reply's body. A GET sends no body.
     */
    public static JSONObject call(MasServer mas, String method, String path, JSONObject body, JSONObject device) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(mas.getUrl() + "/" + path).openConnection();
        http.setRequestMethod(method);
        if (device != null)
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (device.getString("device_id") + ":" + device.getString("device_password")).getBytes(StandardCharsets.UTF_8)));
        // HttpURLConnection sends a GET that writes a body as a POST.
        if (!method.equals("GET")) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) reply.write(b);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** The code in the last SMS the stand-in sent. */
    public static String lastCode(MasServer mas) {
        List<String> log = mas.getLog();
        String sms = log.get(log.size() - 1);
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    /** An account registered by phone, still with its temporary nick: its new device. */
    public static JSONObject account(MasServer mas, String phone) throws Exception {
        call(mas, "POST", "register/phone", new JSONObject().put("phone", phone), null);
        return call(mas, "POST", "register/confirm", new JSONObject().put("phone", phone).put("code", lastCode(mas)), null);
    }

    /** The app signed in and connected as a new account registered by phone (named Ana): its device. */
    public static JSONObject signIn(MasServer mas, String phone) throws Exception {
        JSONObject device = account(mas, phone);
        AppController app = AppController.getInstance();
        app.getAppSettings().setUserInfo(new UserInfo(device.getString("device_id"), device.getString("nick"), device.getString("device_password"), "Ana", "", true, true));
        app.restartSponsorController();
        app.reload();
        app.setCredentials();
        waitFor(app::isConnected);
        return device;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }
}
