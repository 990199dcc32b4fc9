/*
 * Robolectric tests checking that AppSettings keeps the user and device settings in the
 * MyDatabaseHelper and LoginDatabaseHelper singletons. They also check that login rows stay one
 * per nick with at most one active account, and that server settings fall back to defaults. Each
 * test builds AppSettings on the Robolectric application, and the @After hook unloads the database
 * helper so no open helper carries into the next test.
 */
package tv.ip.my.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ip.my.database.LoginDatabaseHelper;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unload() {
        // Guarded because getInstance can return null here, and unload is only called on a helper
        // that exists.
        if (MyDatabaseHelper.getInstance() != null)
            MyDatabaseHelper.getInstance().unload();
    }

    @Test
    public void userAndSettingsAreKeptAcrossARestart() {
        AppSettings settings = new AppSettings(app);
        // On an empty store there is no registered, active user yet.
        assertFalse(settings.getUserInfo().isRegisteredAndActive());
        UserInfo user = new UserInfo("dev1", "ana", "pw1", "", "", false, true);
        settings.setUserInfo(user);
        // The user is changed after it is handed to settings, so the restart checks show these
        // setters store their values on their own rather than through setUserInfo.
        user.setActive(true, true);
        user.setDDI("55", true);
        user.setPhoneNumber("11987654321", true);
        settings.setHwDecoderEnabled(AppSettings.VideoCodec.H265, true);
        settings.setAudioInputType(AppSettings.AudioInputType.JAVA_AUDIO_INPUT);
        settings.setIrmServer("127.0.0.1", 7000);
        // Unloading the helper acts as a process restart: the next AppSettings has to read
        // everything back from storage.
        MyDatabaseHelper.getInstance().unload();

        AppSettings restarted = new AppSettings(app);
        assertTrue(restarted.getUserInfo().isRegisteredAndActive());
        assertEquals("ana", restarted.getUserInfo().getNick());
        assertEquals("pw1", restarted.getUserInfo().getDevicePassword());
        // The DDI "55" and the phone number are joined as "+55 11987654321".
        assertEquals("+55 11987654321", restarted.getUserInfo().getQualifiedNumber());
        // the raw keys the labs screen reads
        assertEquals(Boolean.TRUE, MyDatabaseHelper.getInstance().getConfigBooleanValue("hw_decoder_hevc_v3_key"));
        // Only the HEVC decoder was enabled, so the AVC key was never written and reads back as
        // null, not false.
        assertNull(MyDatabaseHelper.getInstance().getConfigBooleanValue("hw_decoder_avc_v3_key"));
        assertEquals(AppSettings.AudioInputType.JAVA_AUDIO_INPUT, restarted.getAudioInputType());
        assertEquals("127.0.0.1", restarted.getIrmServer());
        assertEquals(7000, restarted.getIrmServerPort());
    }

    @Test
    public void oneAccountIsActiveAndEachNickHasOneRow() {
        AppSettings settings = new AppSettings(app);
        UserInfo first = new UserInfo("dev1", "ana", "pw1", "", "", false, true);
        first.setActive(true, true);
        UserInfo second = new UserInfo("dev2", "bia", "pw2", "", "", false, true);
        second.setActive(true, true);
        // Activating the second account leaves it as the only active one.
        assertEquals("bia", LoginDatabaseHelper.getInstance().getActiveUserInfo().getNick());
        // Row 0 is ana's, and activating bia has switched it to inactive.
        assertFalse(LoginDatabaseHelper.getInstance().getAllUserInfo().get(0).isActive());

        // Clearing bia's login leaves no active account and unregisters her row (row 1).
        second.clearLogin();
        assertNull(LoginDatabaseHelper.getInstance().getActiveUserInfo());
        assertFalse(LoginDatabaseHelper.getInstance().getAllUserInfo().get(1).isRegistered());

        // signing in again to a stored account takes its row (and so its database)
        UserInfo again = new UserInfo("dev3", "ANA", "pw3", "", "", false, true);
        // The nick matches ignoring case, so "ANA" takes ana's stored row and id instead of adding
        // a third row.
        again.setActive(true, true);
        assertEquals(first.getId(), again.getId());
        assertEquals(2, LoginDatabaseHelper.getInstance().getAllUserInfo().size());
    }

    @Test
    public void serverSettingsFallBackToTheDefaults() {
        AppSettings settings = new AppSettings(app);
        // With nothing stored, the MAS URL is the built-in default.
        assertEquals("https://api.example", settings.getMasServerUrl());
        settings.setDefaultServerHosts(new ServerHosts("127.0.0.1", 7001, "http://127.0.0.1:8080", "http://127.0.0.1:8081"));
        // An empty host with port 0 leaves no IRM server of its own, so the getters fall back to
        // the default hosts set just above.
        settings.setIrmServer("", 0);
        assertEquals("127.0.0.1", settings.getIrmServer());
        assertEquals(7001, settings.getIrmServerPort());
        assertEquals("http://127.0.0.1:8080", settings.getMasServerUrl());
        // The thumbnail URI is the fourth ServerHosts URL followed by "/avatar/user/<nick>/thumb".
        assertEquals("http://127.0.0.1:8081/avatar/user/ana/thumb", settings.getUserAvatarThumbUri("ana"));
        // With the stored default removed, getMasServerUrl returns the built-in URL again.
        MyDatabaseHelper.getInstance().removeConfigValue("default_mas_server");
        assertEquals("https://api.example", settings.getMasServerUrl());
    }
}
