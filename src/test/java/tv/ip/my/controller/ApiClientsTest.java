/*
 * Tests MyServicesController and RegistrationController against a local MasServer over HTTP. Each
 * test gets fresh settings pointing the API and file URLs at the server. Service replies go
 * through one ResponseListener into a blocking queue. The registration listener is a dynamic proxy
 * that records each callback as its method name followed by its arguments, so argument n sits at
 * index n. nextReply waits on the queue and nextCallback polls the list while idling the main
 * looper. registerPhone runs the SMS flow by reading the code from the server's log.
 */
package tv.ip.my.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationType;
import tv.ip.stubs.MasServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
    private MasServer server;
    private AppSettings settings;
    private MyServicesController services;
    private RegistrationController registration;
    /** Each registration callback as its method name followed by its arguments. */
    private final List<Object[]> callbacks = new ArrayList<>();
    /** Each ResponseListener reply: {type, response, error}. */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

    /**
     * Shared listener; tests with custom handling forward errors to it so every reply is checked
     * through nextReply.
     */
    private final ResponseListener<Object> listener = new ResponseListener<Object>() {
        @Override
        public void onSuccess(Object response, NotificationType type) {
            replies.add(new Object[]{type, response, null});
        }

        @Override
        public void onError(ResponseError error, Object response, NotificationType type) {
            replies.add(new Object[]{type, response, error});
        }
    };

    @Before
    public void start() throws Exception {
        server = new MasServer(0);
        settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.setDefaultServerHosts(new ServerHosts("127.0.0.1", 0, server.getUrl(), server.getUrl()));
        services = new MyServicesController(settings);
        // Each call on the proxy is recorded through prepend, so a callback's first argument lands
        // at index 1.
        registration = new RegistrationController(settings, (RegistrationController.RegistrationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RegistrationController.RegistrationListener.class},
                (proxy, method, args) -> callbacks.add(prepend(method.getName(), args))));
    }

    @After
    public void stop() {
        server.stop();
        MyDatabaseHelper.getInstance().unload();
    }

    /**
     * For example, prepend("onNickSet", {a, null}) gives {"onNickSet", a, null}.
     */
    private static Object[] prepend(String name, Object[] args) {
        Object[] all = new Object[args.length + 1];
        all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    private Object[] nextCallback() throws InterruptedException {
        // Waits up to 500 × 20 ms, about 10 s. It does not assert, so on timeout remove(0) on the
        // empty list throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && callbacks.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callbacks.remove(0);
    }

    private Object[] nextReply() throws InterruptedException {
        // Blocks up to 10 s; a null means no reply came and fails with "no reply".
        Object[] reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    /** Registers +55 phone with the code the stand-in's SMS gateway logged; returns the reply. */
    private Object[] registerPhone(String phone) throws InterruptedException {
        registration.registerPhone("+55 " + phone, "sms");
        Object[] identified = nextCallback();
        assertEquals("onRegistrationIdentify", identified[0]);
        // The identify callback's second argument is its error, null when the number was accepted.
        assertNull(identified[2]);
        List<String> log = server.getLog();
        // The code is the text after the last space of the server's last log entry, which must
        // read "SMS to +55 <phone>: code <code>".
        String sms = log.get(log.size() - 1);
        assertTrue(sms, sms.startsWith("SMS to +55 " + phone + ": code "));
        registration.confirmRegister(sms.substring(sms.lastIndexOf(' ') + 1));
        return nextCallback();
    }

    @Test
    public void aTwoHundredReplyReachesOnSuccessWithItsBody() throws Exception {
        services.getTerms(listener);
        Object[] reply = nextReply();
        assertEquals(NotificationType.NOTIFICATION_GET_TERMS, reply[0]);
        // The reply is the whole JSON response, with its payload under "body".
        JSONObject body = ((JSONObject) reply[1]).getJSONObject("body");
        assertEquals(server.getUrl() + "/terms.html", body.getString("url"));
        assertEquals("1", body.getString("revision"));
    }

    @Test
    public void aReplyOnSuccessCannotReadReachesOnError() throws Exception {
        services.getTerms(new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                ((JSONObject) response).getJSONObject("body").getString("missing");
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationType type) {
                listener.onError(error, response, type);
            }
        });
        Object[] reply = nextReply();
        assertEquals(NotificationType.NOTIFICATION_GET_TERMS, reply[0]);
        assertEquals(200, ((ResponseError) reply[2]).getCode());
    }

    @Test
    public void aNickCheckAnswered404ReadsAsAvailableAndATakenNickAsTaken() throws Exception {
        services.verifyNick("nobody", listener);
        Object[] reply = nextReply();
        ResponseError error = (ResponseError) reply[2];
        // A free nick is answered 404. The error's response is the raw body string, a JSON array
        // of field/cause entries, and the same object is passed as the response argument.
        assertEquals(404, error.getCode());
        // the raw body, a JSON array of {field, cause}
        assertEquals(error.getResponse(), reply[1]);
        assertEquals("nick", new org.json.JSONArray((String) error.getResponse()).getJSONObject(0).getString("field"));

        // After registration the account's nick is the number's digits, so checking that nick
        // answers without an error.
        registerPhone("11987654321");
        services.verifyNick("5511987654321", listener);
        assertNull(nextReply()[2]);
    }

    @Test
    public void noServerReachesOnErrorWithTheExceptionAsMessage() throws Exception {
        // With the server stopped the connection fails. The error has no response and its message
        // is the exception text, beginning with the ConnectException class name.
        server.stop();
        services.getTerms(listener);
        Object[] reply = nextReply();
        ResponseError error = (ResponseError) reply[2];
        assertEquals(NotificationType.NOTIFICATION_GET_TERMS, reply[0]);
        assertNull(error.getResponse());
        assertTrue(error.getMessage(), error.getMessage().startsWith("java.net.ConnectException"));
    }

    @Test
    public void registersByPhoneWithTheCodeTheServerSent() throws Exception {
        // "+55 11" is refused with 400, the error arriving as the callback's second argument.
        registration.registerPhone("+55 11", "sms");
        Object[] invalid = nextCallback();
        assertEquals(400, ((ResponseError) invalid[2]).getCode());

        Object[] completed = registerPhone("11987654321");
        assertEquals("onPhoneRegistrationCompleted", completed[0]);
        // In onPhoneRegistrationCompleted, index 5 is the error, indexes 1 and 2 are the device
        // credentials passed on to getUserDetails, and index 3 is the nick.
        assertNull(completed[5]);
        assertEquals("5511987654321", completed[3]);

        registration.getUserDetails((String) completed[1], (String) completed[2]);
        Object[] info = nextCallback();
        assertEquals("onGetUserInfo", info[0]);
        assertEquals("+55 11987654321", info[4]);
        assertEquals(true, info[8]);
    }

    @Test
    public void logsInWithAWrongPasswordThenTheRightOne() throws Exception {
        Object[] device = registerPhone("21987654321");
        // The device credentials from registration authorize setting the nick and password.
        registration.setUserDetailsComplete("ana_b", "Ana", null, "secret", (String) device[1], (String) device[2]);
        Object[] nickSet = nextCallback();
        assertEquals("onNickSet", nickSet[0]);
        assertNull(nickSet[2]);

        registration.activateUser("ana_b", "wrong");
        Object[] refused = nextCallback();
        // For activation, index 5 holds the error and index 1 is null on failure and set on
        // success.
        assertEquals(401, ((ResponseError) refused[5]).getCode());
        assertNull(refused[1]);

        registration.activateUser("ana_b", "secret");
        Object[] activated = nextCallback();
        assertEquals("onActivationRegistrationCompleted", activated[0]);
        assertNull(activated[5]);
        assertNotNull(activated[1]);
        assertEquals("ana_b", activated[3]);
        assertEquals("Ana", ((NotificationParams) activated[4]).getUserName());
    }

    @Test
    public void uploadsAFileAndDownloadsItBack() throws Exception {
        Object[] device = registerPhone("31987654321");
        // The upload needs a signed-in user, built from the registration's device id [1], nick [3]
        // and password [2].
        settings.setUserInfo(new UserInfo((String) device[1], (String) device[3], (String) device[2], "", "", true, true));
        File file = File.createTempFile("avatar", ".png");
        // The bytes include values above 0x7f, so any transfer that altered bytes fails the array
        // compare below.
        byte[] data = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        Files.write(file.toPath(), data);

        services.uploadFile(file, "image/png", listener);
        JSONObject stored = ((JSONObject) nextReply()[1]).getJSONObject("body");
        // The returned url must equal the avatar URI the settings build from the stored id.
        assertEquals(settings.getAvatarFullUri(stored.getString("id")), stored.getString("url"));

        File copy = File.createTempFile("copy", ".png");
        services.downloadFile(stored.getString("url"), copy, listener);
        Object[] reply = nextReply();
        assertEquals(NotificationType.NOTIFICATION_DOWNLOAD_FILE, reply[0]);
        // Byte-for-byte equality of the download with the uploaded data proves the round trip.
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }
}
