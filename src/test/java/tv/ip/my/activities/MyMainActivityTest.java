package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.activities.MasClient.call;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ConversationListFragment;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationDirection;
import tv.ip.my.util.NotificationParams.NotificationStatus;
import tv.ip.stubs.MasServer;
import tv.ip.stubs.RealtimeServer;

/**
 * The main screen signed in as joao against the stand-in servers, where maria and pedro have
 * accounts and channels of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
    private MasServer mas;
    private RealtimeServer realtime;
    private AppController appController;
    /**
     * category is where maria's channel lives and other is where pedro's lives; both are ids
     * picked in signIn.
     */
    private String category, other;
    /**
     * Signs the test's own API calls as joao, such as following maria or reading back his channel.
     */
    private JSONObject joaoDevice;

    @Before
    public void signIn() throws Exception {
        mas = new MasServer(0);
        realtime = new RealtimeServer(0);
        joaoDevice = account("+55 11900000001", "joao");
        JSONObject maria = account("+55 11900000002", "maria");
        JSONObject pedro = account("+55 11900000003", "pedro");

        appController = AppController.getInstance();
        appController.getAppSettings().setDefaultServerHosts(new ServerHosts("127.0.0.1", realtime.getPort(), mas.getUrl(), mas.getUrl()));
        UserInfo user = new UserInfo(joaoDevice.getString("device_id"), "joao", joaoDevice.getString("device_password"), "Joao", "", true, true);
        user.save();
        appController.getAppSettings().setUserInfo(user);
        MyDatabaseHelper.createInstance(RuntimeEnvironment.getApplication());
        // reload runs only once the hosts, the user and the database are in place.
        appController.reload();

        // maria went live in the first category a channel can have, pedro in the second.
        List<String> ordinary = new ArrayList<>();
        // waitFor keeps polling while the app has two categories or fewer, because the lambda
        // returns null until then. The filter keeps only ordinary ids, dropping featured,
        // activity, "more" and the all-channels category.
        for (ChannelCategory c : waitFor(() -> appController.getChannelCategories().size() > 2 ? appController.getChannelCategories() : null)) {
            if (!c.isFeatured() && !c.isActivity() && !c.getId().equalsIgnoreCase("more") && !c.getId().equals(ChannelCategory.ALL_ID))
                ordinary.add(c.getId());
        }
        category = ordinary.get(0);
        // Throws IndexOutOfBoundsException if fewer than two ordinary categories come back.
        other = ordinary.get(1);
        setupChannel(maria, "maria-u", "Show da Maria", category);
        setupChannel(pedro, "pedro-u", "Aula do Pedro", other);
    }

    @After
    public void stop() throws Exception {
        mas.stop();
        realtime.close();
    }

    /** A new account with its nick and name: its device. */
    private JSONObject account(String phone, String nick) throws Exception {
        JSONObject device = MasClient.account(mas, phone);
        // The same word becomes both nick and name, signed by the new device, so the list's
        // subtext and the API agree, e.g. "maria".
        call(mas, "PUT", "me", new JSONObject().put("nick", nick).put("name", nick), device);
        return device;
    }

    /** Another user's go live, through the app's own client. */
    private void setupChannel(JSONObject device, String channel, String topic, String category) throws Exception {
        final List<Object> reply = new ArrayList<>();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        // This settings object is separate from the app controller's and carries only the other
        // user's device id and password, with an empty nick and name.
        settings.setUserInfo(new UserInfo(device.getString("device_id"), "", device.getString("device_password"), "", "", true, true));
        // Only onSuccess is handled; on failure reply stays empty and the wait below fails with
        // "timed out".
        new MyServicesController(settings).setupChannel(channel, topic, category, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                reply.add(response);
            }
        });
        waitFor(() -> reply.isEmpty() ? null : reply);
    }

    /** Runs the main looper until the value is there (10 s at most). */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        // 200 rounds with a 50 ms sleep make the 10 s. The looper is idled before each check, so
        // work posted to the main thread runs first. null means not there yet, which is why
        // boolean checks elsewhere map false to null.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The channel names the list shows, once it shows count of them. */
    private List<String> shownChannels(final MyMainActivity main, final int count) throws Exception {
        // Only an exact count is accepted. Calling it with 2 therefore also waits for both
        // channels to load before a filter is tried.
        return waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.list_view);
            // The list is laid out on each try, so its children are the rows currently bound.
            MainScreen.layout(list);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.listSubText)).getText().toString());
            return names.size() == count ? names : null;
        });
    }

    /** Taps the category's chip in the strip over the list. */
    private void tapCategory(final MyMainActivity main, final String id) throws Exception {
        final RecyclerView strip = main.findViewById(R.id.category_recycler);
        View chip = waitFor(() -> {
            MainScreen.layout(strip);
            for (int i = 0; i < strip.getChildCount(); i++) {
                // Each chip's adapter position is used as an index into the app's category list,
                // so the strip's order has to match getChannelCategories.
                ChannelCategory c = appController.getChannelCategories().get(strip.getChildAdapterPosition(strip.getChildAt(i)));
                if (c.getId().equals(id)) return strip.getChildAt(i);
            }
            return null;
        });
        chip.performClick();
    }

    @Test
    public void aCategoryShowsItsChannelsAndATapEntersOne() throws Exception {
        MyMainActivity main = MainScreen.open().get();
        tapCategory(main, category);
        // Only maria's channel is in category, so the list shrinks to her.
        assertEquals(Collections.singletonList("maria"), shownChannels(main, 1));

        Intent video = MainScreen.enter(main, "maria");
        assertEquals(MyVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("maria-u", video.getStringExtra("EXTRA_CHANNEL"));
    }

    @Test
    public void theMoreCategoryOpensTheCategoryScreenWhosePickFiltersTheList() throws Exception {
        ActivityController<MyMainActivity> controller = MainScreen.open();
        MyMainActivity main = controller.get();
        // Waits until both channels show before switching, so the later single result really comes
        // from the filter.
        shownChannels(main, 2);
        tapCategory(main, "more");
        shadowOf(Looper.getMainLooper()).idle();
        Intent filter = shadowOf(main).getNextStartedActivityForResult().intent;
        // main is paused while the category screen is up, gets its result fed back through
        // receiveResult, then resumes, as a real result round trip would go.
        controller.pause();
        MyChannelCategoryFilterActivity categories = Robolectric.buildActivity(MyChannelCategoryFilterActivity.class, filter).setup().get();
        MainScreen.pick(categories, other);
        shadowOf(main).receiveResult(filter, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        controller.resume();
        assertEquals(Collections.singletonList("pedro"), shownChannels(main, 1));
    }

    @Test
    public void aFollowedOwnersChannelShowsUnderFavoritesInTheActivity() throws Exception {
        call(mas, "PUT", "users/maria/follow", new JSONObject().put("follow", true).put("block", false), joaoDevice);
        MyMainActivity main = MainScreen.open().get();
        tapCategory(main, appController.getActivityChannelCategoryId());
        assertEquals(Collections.singletonList("maria"), shownChannels(main, 1));
        assertEquals("Favoritos", ((TextView) MainScreen.card(main, "maria").findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        MyMainActivity main = MainScreen.open().get();
        shownChannels(main, 2);
        // the search bar opens while the list scrolls, in a window one card high
        RecyclerView list = main.findViewById(R.id.list_view);
        // A window 100 px high holds at most one card, which is what the scroll below needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        // Action 1 is sent synchronously, so the bar's handler has run before the scroll.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1));
        list.scrollBy(0, 500);
        EditText search = main.findViewById(R.id.search_input);
        search.setText("ped");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Collections.singletonList("pedro"), shownChannels(main, 1));
    }

    @Test
    public void theConversationsSearchItemOpensTheSearchBarWhichFiltersThem() throws Exception {
        // Messages store the direction as the enum's ordinal.
        int received = NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal();
        message("maria", received, NotificationStatus.NOTIFICATION_STATUS_READ);
        // Two read messages from two senders give two conversations.
        message("pedro", received, NotificationStatus.NOTIFICATION_STATUS_READ);
        MyMainActivity main = MainScreen.open().get();
        main.findViewById(R.id.nav_conversation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.app_bar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        menu.performIdentifierAction(R.id.menu_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_bar).getVisibility());

        // list stays null, and the asserts below throw, if no ConversationListFragment is
        // attached.
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ConversationListFragment) list = f.getView().findViewById(R.id.list_view);
        EditText search = main.findViewById(R.id.search_input);
        search.setText("mar");
        // The counts are checked right after setText with no looper idle, so the filter must react
        // to the text change itself. "mar" keeps maria's conversation only, and clearing the text
        // restores both.
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void newChatPickedFromTheUserListOpensThePrivateChat() throws Exception {
        // Following maria locally gives the user list an entry to pick; the wait below holds until
        // it has at least one row.
        MyDatabaseHelper.getInstance().setFollowing("maria", true);
        MyMainActivity main = MainScreen.open().get();
        main.findViewById(R.id.nav_conversation_btn).performClick();
        main.findViewById(R.id.btn_new_chat).performClick();

        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        final MyUserListActivity users = Robolectric.buildActivity(MyUserListActivity.class, pick).setup().get();
        final ListView list = users.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
        MainScreen.layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The user list's result goes back to main, which then starts the private chat.
        shadowOf(main).receiveResult(pick, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());

        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("maria", chat.getStringExtra("EXTRA_TARGET_USER"));
    }

    @Test
    public void goLiveCreatesAChannel() throws Exception {
        // Microphone and camera are granted before go live starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent video = MainScreen.goLive(MainScreen.open().get(), "Hoje ao vivo", category);
        // The channel name is the nick plus "-u": joao gives joao-u, the same form as maria-u and
        // pedro-u.
        assertEquals("joao-u", video.getStringExtra("EXTRA_CHANNEL"));
        assertEquals("Hoje ao vivo", video.getStringExtra("EXTRA_CHANNEL_TOPIC"));
        JSONObject profile = call(mas, "GET", "channels/joao-u", null, joaoDevice);
        assertEquals(category, profile.getString("category"));
    }

    @Test
    public void theDrawersGlassButtonShowsForAnAccountGrantedGlassPrivilegesOnly() throws Exception {
        // The first screen is opened before any grant, so the button is hidden.
        assertEquals(View.GONE, MainScreen.open().get().findViewById(R.id.btn_create_glass_user).getVisibility());
        mas.grantGlassPrivileges("joao");
        // Details are fetched again so the grant reaches the app settings; the wait holds until
        // hasGlassPrivileges is true.
        appController.getUserDetails();
        waitFor(() -> appController.getAppSettings().hasGlassPrivileges() ? true : null);

        // A new screen is opened because only a screen created after the grant is checked.
        MyMainActivity main = MainScreen.open().get();
        View button = main.findViewById(R.id.btn_create_glass_user);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent glass = shadowOf(main).getNextStartedActivity();
        TextView message = Robolectric.buildActivity(CreateGlassSessionActivity.class, glass).setup().get().findViewById(R.id.txt_message);
        // The glass screen's message must name both the nick and the host the app uses.
        assertTrue(message.getText().toString().contains("joao") && message.getText().toString().contains("127.0.0.1"));
    }

    @Test
    public void conversationBadgeCountsUnreadConversations() throws Exception {
        int received = NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal();
        message("maria", received, NotificationStatus.NOTIFICATION_STATUS_RECEIVED);
        message("maria", received, NotificationStatus.NOTIFICATION_STATUS_RECEIVED);
        message("pedro", received, NotificationStatus.NOTIFICATION_STATUS_RECEIVED);
        message("ana", received, NotificationStatus.NOTIFICATION_STATUS_READ);

        MyMainActivity main = MainScreen.open().get();
        TextView badge = main.findViewById(R.id.nav_conversation_btn).findViewById(R.id.badge_count);
        // Three unread messages come from two senders, and ana's message is already read, so the
        // badge counts conversations, 2, not messages, 3. The wait holds while the badge text is
        // empty.
        assertEquals("2", waitFor(() -> badge.getText().length() > 0 ? badge.getText().toString() : null));
    }

    private static void message(String from, int direction, NotificationStatus status) {
        ChatMessage message = ChatMessage.parse("oi");
        // The sender is both target and sender, so the message is stored in that user's
        // conversation.
        message.setTargetUser(from);
        message.setSender(from);
        message.setDirection(direction);
        message.setStatus(status.ordinal());
        message.setTimestamp(System.currentTimeMillis());
        MyDatabaseHelper.getInstance().addPrivateMessage(message);
    }
}
