package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.activities.MasClient.account;
import static tv.ip.my.activities.MasClient.call;
import static tv.ip.my.activities.MasClient.lastCode;
import static tv.ip.my.activities.MasClient.waitFor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/**
 * Registration and the launcher, against the API and realtime stand-ins. This build is a TV box
 * (BuildConfig.BOX_MODE): registration opens on the TV login, and the phone steps, which it never
 * switches to, are driven through their own views; a box goes to the main screen without asking
 * for a name.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private MasServer mas;
    private RealtimeServer irm;

    @Before
    public void start() throws Exception {
        mas = new MasServer(0);
        irm = new RealtimeServer(0);
        AppController.getInstance().getAppSettings()
                .setDefaultServerHosts(new ServerHosts("127.0.0.1", irm.getPort(), mas.getUrl(), mas.getUrl()));
    }

    @After
    public void stop() {
        // AppController and MyDatabaseHelper are singletons that outlive the activities, so their
        // state is reset before the next test.
        AppController.getInstance().terminateEngine(false);
        mas.stop();
        irm.close();
        MyDatabaseHelper.getInstance().unload();
    }

    /**
     * The displayed child index, compared with ViewIndex values such as SMS_CONFIRM.getValue().
     */
    private static int step(MyRegistrationActivity activity) {
        return ((ViewAnimator) activity.findViewById(R.id.loginViewAnimator)).getDisplayedChild();
    }

    private static void type(MyRegistrationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the last alert shown, "" before any. */
    private static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A missing alert or one without a message gives "", so waitFor conditions stay false
        // instead of throwing.
        return alert == null || shadowOf(alert).getMessage() == null ? "" : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void aNewUserRegistersByPhoneAndReachesTheMainScreen() throws Exception {
        MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        // Typing the dialling code 55 alone makes the screen fill in the country, Brazil.
        type(activity, R.id.phoneDDIInput, "55");
        assertEquals("Brazil", ((EditText) activity.findViewById(R.id.phoneCountrySelector)).getText().toString());
        type(activity, R.id.phoneRegisterInput, "(11) 98765-4321");
        activity.findViewById(R.id.phoneRegisterBtn).performClick();
        waitFor(() -> step(activity) == MyRegistrationActivity.ViewIndex.SMS_CONFIRM.getValue());
        // The formatted "(11) 98765-4321" is shown as "+55 11987654321", with its punctuation
        // dropped.
        assertEquals("+55 11987654321", ((TextView) activity.findViewById(R.id.label_phone_number)).getText().toString());

        type(activity, R.id.smsConfirmInput, lastCode(mas));
        activity.findViewById(R.id.smsConfirmBtn).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MyMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserInfo user = AppController.getInstance().getAppSettings().getUserInfo();
        assertTrue(user.isRegisteredAndActive());
        // A new phone account takes its digits as nick: "+55 11987654321" becomes "5511987654321".
        assertEquals("5511987654321", user.getNick());
    }

    @Test
    public void aNickLoginRefusesAWrongPasswordThenSignsIn() throws Exception {
        JSONObject device = account(mas, "+55 21987654321");
        // Gives the phone account a nick and password, so it can sign in by nick on the TV login.
        call(mas, "PUT", "me", new JSONObject().put("nick", "ana_b").put("name", "Ana").put("password", "secret"), device);
        MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        assertEquals(MyRegistrationActivity.ViewIndex.TV_LOGIN.getValue(), step(activity));
        type(activity, R.id.loginTvUser, "ana_b");
        type(activity, R.id.loginTvPassword, "wrong");
        // A port that is not a number; the refusal at 590 is checked with no waiting, so it comes
        // before any request is sent.
        type(activity, R.id.loginTvServer, "127.0.0.1:porta");
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_data_economy)).isChecked());
        View submit = activity.findViewById(R.id.loginTvSubmit);
        submit.performClick();
        assertEquals(activity.getString(R.string.dialog_server_short), alert());
        type(activity, R.id.loginTvServer, "127.0.0.1:" + irm.getPort());
        submit.performClick();

        // A wrong password leaves the screen usable: the alert shows, submit is enabled again and
        // nothing is started.
        waitFor(() -> alert().equals(activity.getString(R.string.dialog_invalid_user)));
        assertTrue(submit.isEnabled());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(activity, R.id.loginTvPassword, "secret");
        submit.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MyMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The name comes from the profile set on the server, not from anything typed here.
        assertEquals("Ana", AppController.getInstance().getAppSettings().getUserInfo().getUserName());
        // the data-economy switch, left off, is what the box keeps
        assertFalse(AppController.getInstance().getAppSettings().optimizedForSatelliteNetwork());
    }

    @Test
    public void anInvalidNickIsRefusedThenTheAccountAndItsProfileAreCreated() throws Exception {
        JSONObject device = account(mas, "+55 31987654321");
        // The stored user has an empty name, which is why registration opens on account creation
        // below.
        UserInfo user = new UserInfo(device.getString("device_id"), device.getString("nick"), device.getString("device_password"), "", "", true, true);
        // as the user details the main screen loads mark the server's nick
        user.setTemporaryNick(true, true);
        AppController.getInstance().getAppSettings().setUserInfo(user);
        MyRegistrationActivity activity = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        // With this stored user registration opens on CREATE_ACCOUNT instead of the TV login.
        assertEquals(MyRegistrationActivity.ViewIndex.CREATE_ACCOUNT.getValue(), step(activity));

        // "ab" is refused as an invalid nick, and the step stays on CREATE_ACCOUNT.
        type(activity, R.id.registerNick, "ab");
        type(activity, R.id.registerName, "Maria Silva");
        type(activity, R.id.registerPassword, "segredo1");
        activity.findViewById(R.id.registerNext).performClick();
        waitFor(() -> alert().equals(activity.getString(R.string.invalid_nick_message)));
        assertEquals(MyRegistrationActivity.ViewIndex.CREATE_ACCOUNT.getValue(), step(activity));

        type(activity, R.id.registerNick, "maria_s");
        // Advances the main looper's clock by a second so tasks posted with a delay run before the
        // availability hint is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView hint = activity.findViewById(R.id.error_profile_nickname);
        waitFor(() -> hint.getText().toString().equals(activity.getString(R.string.nick_hint_available)));
        activity.findViewById(R.id.registerNext).performClick();
        waitFor(() -> step(activity) == MyRegistrationActivity.ViewIndex.CREATE_PROFILE.getValue());

        activity.findViewById(R.id.txt_profile_birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 sets 17 May 1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the picker's positive button posted before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        ((AppCompatSpinner) activity.findViewById(R.id.spinner_profile_gender)).setSelection(2);
        activity.findViewById(R.id.registerNext2).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MyMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The nick and name chosen in the form are now those of the stored user.
        assertEquals("maria_s", AppController.getInstance().getAppSettings().getUserInfo().getNick());
        assertEquals("Maria Silva", AppController.getInstance().getAppSettings().getUserInfo().getUserName());
    }

    @Test
    public void theLauncherSendsARegisteredUserToTheMainScreenAndOneWithoutANameToRegistration() {
        UserInfo user = new UserInfo("device", "ana_b", "password", "Ana", "", true, true);
        // Saved as well as set, so the launcher finds a registered user with a name.
        user.save();
        AppController.getInstance().getAppSettings().setUserInfo(user);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class, launch).setup().get();
        // A registered user with a name goes straight to the main screen, and the launcher
        // finishes.
        assertEquals(MyMainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        assertTrue(init.isFinishing());

        // With the name emptied, the same launch goes to registration and must carry the
        // SIP_CHANNEL extra along.
        user.setUserName("", true);
        launch.putExtra("SINGLE_AUTH_EXTRA", true).putExtra("SIP_CHANNEL", "news-p");
        init = Robolectric.buildActivity(MyInitActivity.class, launch).setup().get();
        Intent registration = shadowOf(init).getNextStartedActivity();
        assertEquals(MyRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("news-p", registration.getStringExtra("SIP_CHANNEL"));
    }

    @Test
    public void aWatchLinkOpensTheAppOnItsChannel() throws Exception {
        RealtimePeer news = new RealtimePeer(irm, "news", "news-p");
        // Gives news-p the k mode with 1234, the value the link's last segment supplies and that
        // is then kept as the last password.
        news.send(new JSONObject().put("cmd", "requestSetChannelMode").put("mode", "k").put("panel_name", "1234").put("state", "on"));
        news.await("srv_channel_modes");
        MasClient.signIn(mas, "+55 11987654321");
        AppController app = AppController.getInstance();
        MainScreen.open();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.appsite.example/news/1234"));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        // The manifest resolves this link to MyUriActivity ahead of any other handler.
        assertEquals(MyUriActivity.class.getName(), handlers.get(0).activityInfo.name);

        // The link sets the channel and its password, then hands over to the launcher and
        // finishes.
        MyUriActivity uri = Robolectric.buildActivity(MyUriActivity.class, link).setup().get();
        assertEquals("news-p", AppController.getInstance().getChannel());
        assertEquals("1234", uri.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null));
        assertTrue(uri.isFinishing());
        // Follows the chain of started activities, link to launcher to main screen to channel
        // screen, each built from the previous one's next intent.
        MyInitActivity init = Robolectric.buildActivity(MyInitActivity.class, shadowOf(uri).getNextStartedActivity()).setup().get();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MyVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(app::isInsideChannel);
        assertEquals("news-p", app.getChannel());
        // The main screen starts the channel screen once; no second start is queued.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
