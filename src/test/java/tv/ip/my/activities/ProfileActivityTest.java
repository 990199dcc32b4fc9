package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.RegistrationController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.NotificationParams;
import tv.ip.stubs.MasServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private MasServer server;
    private AppSettings settings;
    /**
     * Written by listener callbacks and read by the test thread, hence a blocking, thread-safe
     * queue.
     */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

    /** Signs up ana_b on the stand-in API server with the code its SMS gateway logged. */
    @Before
    public void signUp() throws Exception {
        server = new MasServer(0);
        settings = AppController.getInstance().getAppSettings();
        settings.setDefaultServerHosts(new ServerHosts("127.0.0.1", 0, server.getUrl(), server.getUrl()));
        // Whichever listener method is called, only its arguments are kept; the test relies on the
        // order of replies, not on which callback sent them.
        RegistrationController registration = new RegistrationController(settings, (RegistrationController.RegistrationListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RegistrationController.RegistrationListener.class},
                        (proxy, method, args) -> replies.add(args)));
        registration.registerPhone("+55 11987654321", "sms");
        // The reply is discarded; waiting for it ensures the registration request has completed
        // before lastCode reads the issued code.
        nextReply();
        registration.confirmRegister(MasClient.lastCode(server));
        // device[0] and device[1] are used as the device id and device password, as the UserInfo
        // built below shows.
        Object[] device = nextReply();
        registration.setUserDetailsComplete("ana_b", "Ana", null, "secret", (String) device[0], (String) device[1]);
        nextReply();
        // Stores the signed-in user directly in the settings, so ProfileActivity opens as ana_b.
        settings.setUserInfo(new UserInfo((String) device[0], "ana_b", (String) device[1], "Ana", "", true, true));
    }

    @After
    public void stop() {
        server.stop();
    }

    private Object[] nextReply() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; idling the main looper each round runs
        // callbacks posted to it. If nothing arrives, remove throws and fails the setup.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.remove();
    }

    @Test
    public void anEditedProfileIsKeptOnTheServerAndShownAgain() throws Exception {
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_profile_name)).setText("Ana Maria");
        ((EditText) screen.findViewById(R.id.txt_profile_email)).setText("ana@example.com");
        ((AppCompatSpinner) screen.findViewById(R.id.spinner_profile_gender)).setSelection(2);

        screen.findViewById(R.id.btn_save).performClick();
        // Same ten-second poll as nextReply, ending as soon as the save finishes the screen.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals("F", settings.getUserInfo().getGender());

        // Asks the server itself, not the local settings, so the name is proven to have been
        // stored remotely.
        AppController.getInstance().getMyServicesController().getUserBasicProfile("ana_b", new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                replies.add(new Object[]{response});
            }
        });
        // poll returns null after ten seconds, and indexing it then fails the test.
        assertEquals("Ana Maria", ((JSONObject) replies.poll(10, TimeUnit.SECONDS)[0]).getJSONObject("body").getString("name"));

        // A fresh screen must load the saved name and email back into its fields.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ana Maria", ((EditText) again.findViewById(R.id.txt_profile_name)).getText().toString());
        assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.txt_profile_email)).getText().toString());
    }
}
