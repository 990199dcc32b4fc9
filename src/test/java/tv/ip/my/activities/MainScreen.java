package tv.ip.my.activities;

import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.activities.MasClient.waitFor;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.chatAttachments.ChannelCategory;

/** The main screen as the signed-in user goes through it: the channel list's cards, the category screen and go live. */
final class MainScreen {
    private MainScreen() {
    }

    /** The main screen of the signed-in user, who accepted the terms and saw the first-run tutorial. */
    static ActivityController<MyMainActivity> open() {
        MyDatabaseHelper.getInstance().setConfigValue("accepted_terms_version", "1");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyIPTVPrefsFile", 0).edit().putBoolean("tutorial_viewed", true).apply();
        return Robolectric.buildActivity(MyMainActivity.class).setup();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The card of the channel the list shows under this name (its own, less the user channel suffix), once it shows it. */
    static View card(MyMainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.list_view);
        View[] card = new View[1];
        waitFor(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.listSubText)).getText().toString().equals(name))
                    card[0] = list.getChildAt(i);
            return card[0] != null;
        });
        return card[0];
    }

    /** Taps the channel's card: the channel screen that the main screen opens. */
    static Intent enter(MyMainActivity main, String name) throws Exception {
        card(main, name).findViewById(R.id.click_view).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the category's row in the category screen and confirms it. */
    static void pick(MyChannelCategoryFilterActivity categories, String category) {
        ListView rows = categories.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((ChannelCategory) rows.getAdapter().getItem(i)).getId().equals(category))
                rows.performItemClick(null, i, i);
        shadowOf(categories).clickMenuItem(R.id.menu_confirm);
    }

    /** Goes live from the action button with the topic, in the category picked from the category screen: the channel screen that opens. */
    static Intent goLive(MyMainActivity main, String topic, String category) throws Exception {
        waitFor(() -> AppController.getInstance().getChannelCategories().size() > 2);
        main.findViewById(R.id.btn_live).performClick();
        MyCreateChannelActivity create = Robolectric.buildActivity(MyCreateChannelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) create.findViewById(R.id.edit_topic)).setText(topic);
        create.findViewById(R.id.txt_category).performClick();
        Intent chooser = shadowOf(create).getNextStartedActivity();
        MyChannelCategoryFilterActivity categories = Robolectric.buildActivity(MyChannelCategoryFilterActivity.class, chooser).setup().get();
        pick(categories, category);
        shadowOf(create).receiveResult(chooser, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        create.findViewById(R.id.btn_go_live).performClick();
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        return shadowOf(create).getNextStartedActivity();
    }
}
