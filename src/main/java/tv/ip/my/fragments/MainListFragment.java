package tv.ip.my.fragments;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.util.NotificationParams;

/**
 * A list tab of the main screen (conversations, people): rows read from the database (load, on
 * each resume) and shown when they hold the search bar's text (show), with a text when none is
 * shown. The events a tab has no use for do nothing.
 */
public abstract class MainListFragment extends MyBaseFragment implements MyMainActivity.MainFragmentsInterface {

    String filter = "";

    RecyclerView listView;
    TextView txtEmpty;

    /**
     * Controller events may come from any thread: the list is reloaded on the main one.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /** Reads the rows from the database, then shows them; nothing while there is no view. */
    abstract void load();

    /** Shows the rows that hold the filter; nothing while there is no view. */
    abstract void show();

    /** The tab's view: the list, with its adapter, and the text shown when it is empty. */
    View inflateList(LayoutInflater inflater, ViewGroup container, int emptyText, RecyclerView.Adapter<?> adapter) {
        View rootView = inflater.inflate(R.layout.fragment_people_list, container, false);
        listView = rootView.findViewById(R.id.list_view);
        txtEmpty = rootView.findViewById(R.id.txt_empty);
        txtEmpty.setText(emptyText);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacksAndMessages(null);
        listView = null;
    }

    void reload() {
        mainHandler.removeCallbacks(reloadRunnable);
        mainHandler.post(reloadRunnable);
    }

    /**
     * Shows the rows that hold the text, ignoring case; "" shows all.
     */
    public void setFilter(CharSequence text) {
        filter = text.toString();
        show();
    }

    @Override
    public void applyFilter(CharSequence query, boolean submit) {
        setFilter(query);
    }

    @Override
    public void clearSearch() {
        setFilter("");
    }

    @Override
    public void searchBarOpened() {
    }

    @Override
    public void searchBarClosed() {
        setFilter("");
    }

    @Override
    public void onSelected() {
        load();
    }

    @Override
    public void closeCategoryFilter() {
    }

    @Override
    public void updateFriends(NotificationParams data) {
    }

    @Override
    public void updateConversation(NotificationParams data) {
    }

    @Override
    public void updateConversationStatus(long conversationId, int status, boolean showWarning) {
    }

    @Override
    public void updateConversationStatus(NotificationParams data) {
    }

    @Override
    public void onChannelListLoaded(boolean animate) {
    }

    @Override
    public void applyRefreshing(boolean refresh, boolean animate) {
    }

    @Override
    public void scrollTop() {
        if (listView != null) listView.scrollToPosition(0);
    }
}
