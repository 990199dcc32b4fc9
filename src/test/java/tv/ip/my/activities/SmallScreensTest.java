/*
 * Drives several screens under Robolectric against a local MasServer, one test per screen. Before
 * each test the settings hold a signed-in, active user, and the API and file URLs point at that
 * server. After each test the server stops and the database helper is unloaded. Each test builds
 * an activity and acts on its views or on the controller. It then checks dialogs, started intents,
 * result codes or stored values through Robolectric shadows, idling the main looper where work is
 * posted back to it.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartJni;
import tv.ip.stubs.MasServer;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * Created anew before each test and stopped after it.
     */
    private MasServer server;

    @Before
    public void signIn() throws Exception {
        server = new MasServer(0);
        AppSettings settings = AppController.getInstance().getAppSettings();
        // the realtime server: a closed port on this machine
        settings.setDefaultServerHosts(new ServerHosts("127.0.0.1", 1, server.getUrl(), server.getUrl()));
        UserInfo user = new UserInfo("dev1", "ana", "pw1", "", "", false, true);
        settings.setUserInfo(user);
        // The user is activated after setUserInfo, on the same object the settings now hold.
        user.setActive(true, true);
    }

    @After
    public void stop() {
        server.stop();
        MyDatabaseHelper.getInstance().unload();
    }

    @Test
    public void aScreenHearsTheAppEventsWhileItLives() {
        // setup runs create, start and resume, so the screen is live and listening before the
        // error is raised.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // A 401 for the user-info request makes the controller show an alert on the live screen,
        // with the failed-authentication message checked below.
        ResponseError refused = new ResponseError(401, "Unauthorized", "");
        AppController.getInstance().parseServicesErrorMessages(refused, NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO, (String) null);
        assertEquals("Falha na autenticação.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Once destroyed, the screen no longer hears the controller, so the same error shows no
        // dialog. The reset drops the first dialog so the null check sees only new ones.
        about.destroy();
        ShadowAlertDialog.reset();
        AppController.getInstance().parseServicesErrorMessages(refused, NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO, (String) null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theConversationListKeepsOneListWhenTurned() {
        ActivityController<MyConversationListActivity> screen = Robolectric.buildActivity(MyConversationListActivity.class).setup();
        // recreate runs the destroy and create path a rotation takes. A count of one shows that
        // restored fragment state is not added beside a fresh fragment.
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anUnsupportedPlatformIsNamed() {
        // platform is a static field, so it is saved here and restored in the finally block, or
        // later tests would still see "x86".
        String platform = MyHeartJni.platform;
        MyHeartJni.platform = "x86";
        try {
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // loadMissingPlatform starts an intent rather than changing the view. That intent is
            // handed to a new MissingPlatform screen so its extras reach it.
            about.loadMissingPlatform();
            Intent started = shadowOf(about).getNextStartedActivity();
            Activity missing = Robolectric.buildActivity(MissingPlatform.class, started).setup().get();
            assertEquals("Plataforma x86 não suportada.", ((TextView) missing.findViewById(R.id.txt_message)).getText().toString());
        } finally {
            MyHeartJni.platform = platform;
        }
    }

    @Test
    public void termsReadAndAgreedAreStored() throws Exception {
        MyAcceptTerms terms = Robolectric.buildActivity(MyAcceptTerms.class).setup().get();
        // The terms screen shows a dialog on start. This waits up to 250 × 20 ms, about 5 s, for
        // it to stop showing, idling the main looper so the server's answer is delivered.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        terms.findViewById(R.id.terms_link).performClick();
        Intent viewTerms = shadowOf(terms).getNextStartedActivity();
        // The url extra is the terms address built from the server's URL.
        assertEquals(server.getUrl() + "/terms.html", viewTerms.getStringExtra("url"));

        MyViewTerms view = Robolectric.buildActivity(MyViewTerms.class, viewTerms).setup().get();
        view.findViewById(R.id.btn_terms_agree).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        // Robolectric does not pass the child's result back by itself. receiveResult delivers it,
        // after which the accepted revision "1" is stored and the terms screen finishes.
        shadowOf(terms).receiveResult(viewTerms, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());

        assertEquals("1", MyDatabaseHelper.getInstance().getConfigStringValue("accepted_terms_version"));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void backOffersToQuitTheApp() {
        MyAcceptTerms terms = Robolectric.buildActivity(MyAcceptTerms.class).setup().get();
        terms.onBackPressed();
        // The negative button of the quit dialog; idling the looper lets its posted work set
        // result code 999 and finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(999, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void theTutorialClosesAsViewed() {
        MyTutorial tutorial = Robolectric.buildActivity(MyTutorial.class).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(3);
        Button close = (Button) tutorial.findViewById(R.id.btn_close);
        // On page index 3 the close button reads "Começar".
        assertEquals("Começar", close.getText().toString());
        close.performClick();
        // The flag is read from the named private preferences file through the same activity's
        // context.
        assertTrue(tutorial.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getBoolean("tutorial_viewed", false));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aLabsSwitchIsSavedAndShownAgain() {
        // Registers one AVC video decoder with flexible YUV output in the shadow codec list, so
        // the Labs screen has a hardware AVC decoder to offer.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        LabsActivity labs = Robolectric.buildActivity(LabsActivity.class).setup().get();
        SwitchCompat decoder = (SwitchCompat) labs.findViewById(R.id.switch_hw_decoder_avc);
        assertFalse(decoder.isChecked());
        decoder.performClick();

        // A second, separate instance reads the saved choice, showing the click stored it rather
        // than only toggling the view.
        LabsActivity again = Robolectric.buildActivity(LabsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_hw_decoder_avc)).isChecked());
    }

    @Test
    public void theLogIsShownAndCleared() {
        // Logged before the screen is built, so the line is in the text loaded on create, as tag,
        // colon and text.
        Logger.log("TEST", "first line");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView text = (TextView) log.findViewById(R.id.logTxtView);
        assertTrue(text.getText().toString().contains("TEST: first line"));
        // clickMenuItem runs the options-menu handler; clearing also empties the shown text view.
        shadowOf(log).clickMenuItem(R.id.action_clear_log);
        assertEquals("", text.getText().toString());
    }
}
