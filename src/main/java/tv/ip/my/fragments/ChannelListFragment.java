/*
 * Shows the channel list held by the channel list controller's model in a RecyclerView. Above it
 * sits a horizontal strip of channel categories, or a header naming a category chosen in the
 * filter activity. The app controller loads pages, and onChannelListLoaded then copies the model's
 * list into channelList, sizes the grid columns, marks section headers and notifies the adapter.
 * The adapter binds simple or card rows, and binding the last row asks for the next page. Opening
 * the search bar stashes the shown list and switches the selected category to "search"; closing it
 * restores both. The selected category and the filter text live on the shared app controller.
 */
package tv.ip.my.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyChannelCategoryFilterActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.channelLists.ChannelListController;
import tv.ip.my.channelLists.ChannelListModel;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.channelFragment.ChannelCategoryAdapter;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.Invite;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;

/**
 * Implements MainFragmentsInterface so the main activity can pass load results, filter text and
 * search bar events into the list.
 */
public class ChannelListFragment extends MyBaseFragment implements MyMainActivity.MainFragmentsInterface {

    private static final String TAG = "ChannelListFragment";
    /**
     * Read from the "IS_FAVORITE" argument; when true the refresh spinner is shown as soon as the
     * view is built.
     */
    private boolean isFavorite = false;
    /**
     * True after a category was picked in the filter activity. loadChannelList and searchBarClosed
     * use it to show the named category header instead of the horizontal selector.
     */
    private boolean showCategoryFilter = false;
    /**
     * Set by searchBarOpened and cleared by searchBarClosed. While true, loadChannelList skips an
     * empty filter and leaves the header and selector as they are.
     */
    private boolean isSearchBarOpened = false;

    /**
     * The ChannelListAdapter; the span size lookup asks it for each position's view type.
     */
    private RecyclerView.Adapter adp;
    private GridLayoutManager mLayoutManager;
    private ProgressBar mProgressBottom;
    private RecyclerView listView;
    private SwipeRefreshLayout swipeContainer;

    private RecyclerView categoryRecyclerView;
    private LinearLayoutManager categoryLayoutManager;
    private RecyclerView.Adapter categoryAdapter;

    private View categoryHeader;
    private View categorySelector;
    private ImageButton btnCloseCategory;
    private TextView txtCategoryName;

    /**
     * Backs ChannelCategoryAdapter. It is filled from the app controller only once more than two
     * categories are known.
     */
    private List<ChannelCategory> categoryList = new ArrayList<>();
    /**
     * Category id that was selected when the filter activity was opened; closeCategoryFilter
     * selects it again.
     */
    private String lastCategory = "";
    /**
     * The category selected when the search bar opened, selected again when it closes.
     */
    private String categoryBeforeSearch = "";

    /**
     * The position last passed to onBottom. A second bind of the same last position asks for no
     * new page. Refresh, search and refreshView reset it to 0.
     */
    private int preLast = 0;
    /**
     * Grid span count. It starts at 1 and only setColumnSize, which acts on TV alone, raises it to
     * at most 2.
     */
    private int columnCount = 1;

    /**
     * Pixel size given to featured images in card rows; recomputed whenever the column count is
     * set.
     */
    private int featuredImageHeight;
    private int featuredImageWidth;

    Menu mMenu = null;
    /**
     * The list shown before the search bar opened; searchBarClosed puts it back and clears it.
     */
    List<ChannelDescription> listBeforeSearch = new ArrayList<>();

    /**
     * Set when a search request starts and cleared by channelListLoaded. While it is true,
     * onBottom asks for no next page.
     */
    private boolean loadingChannels = false;

    private ChannelListController channelListController;

    /**
     * Current search text, passed to every home, next page and search load.
     */
    private String searchFilter = "";
    /**
     * Bound to the thread that builds the fragment; setFilter posts searchRunnable on it.
     */
    private Handler searchHandler = new Handler();
    private Handler loadCategoryHandler;
    private Runnable loadCategoryRunnable;
    /**
     * Bound to the activity's main looper. It stays null if no activity existed at onCreate, and
     * then postAndNotifyAdapter does nothing.
     */
    private Handler notifyAdapterHandler;

    private RecyclerView.OnScrollListener onScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        if (AppController.DEBUG) Log.d(TAG, "onCreate");

        if(getArguments() != null && getArguments().containsKey("IS_FAVORITE"))
            isFavorite = getArguments().getBoolean("IS_FAVORITE");
        else
            isFavorite = false;

        // The same controller whose model supplies the rows and stores the last scroll position.
        channelListController = mAppController.getChannelListController();

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, across view rebuilds.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(openChannelCategoryFilterActivity, new IntentFilter("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));

        loadCategoryHandler = new Handler();
        // Polls every 300 ms until the app controller holds more than two categories. It then
        // copies them into the strip and starts a home load. With two categories it posts itself
        // again; with three it copies and stops.
        loadCategoryRunnable = new Runnable() {
            @Override
            public void run() {
                // Removing first keeps at most one pending poll, even when onResume has posted one
                // too.
                loadCategoryHandler.removeCallbacks(loadCategoryRunnable);
                if(mAppController.getChannelCategories().size() > 2) {
                    categoryList.clear();
                    categoryList.addAll(mAppController.getChannelCategories());
                    postAndNotifyAdapter(notifyAdapterHandler, categoryRecyclerView, categoryAdapter);
                    mAppController.loadChannelListHome();
                } else {
                    loadCategoryHandler.postDelayed(loadCategoryRunnable, 300);
                }
            }
        };

        if(getActivity() != null)
            notifyAdapterHandler = new Handler(getActivity().getMainLooper());
        // The filter is emptied at creation so the first load is not narrowed by text left over on
        // the shared controller.
        searchFilter = "";
        mAppController.setChannelFilter(searchFilter);

        // The featured category is the starting selection; setColumnSize and the row binders
        // compare the selection against other category ids.
        mAppController.setSelectedChannelCategoryId(mAppController.getFeaturedChannelCategoryId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);

        listView = rootView.findViewById(R.id.list_view);
        mProgressBottom = rootView.findViewById(R.id.progress_bottom);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);

        // Pull-to-refresh resets paging, drops the controller's list for the selected category and
        // reloads. If loadChannelListHome starts no request, the spinner is hidden at once;
        // otherwise loadChannelList hides it when data arrives.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                preLast = 0;
                mAppController.getChannelListController().clearChannelList(mAppController.getSelectedChannelCategoryId());
                if(!mAppController.loadChannelListHome(searchFilter)) {
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        categoryLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        categoryRecyclerView = rootView.findViewById(R.id.category_recycler);

        // The adapter gets the categoryList object itself, so later clear and addAll calls show up
        // after a notify.
        categoryAdapter = new ChannelCategoryAdapter(getContext(), categoryList);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);

        categoryHeader = rootView.findViewById(R.id.category_header);
        categorySelector = rootView.findViewById(R.id.category_selector);
        btnCloseCategory = rootView.findViewById(R.id.btn_category_close);
        txtCategoryName = rootView.findViewById(R.id.txt_category_name);

        btnCloseCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCategoryFilter();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.accentColor);

        // Starts empty so the adapter has a list before any load; loadChannelList replaces it with
        // a copy of the model's list.
        channelList = new ArrayList<>();

        mLayoutManager = new GridLayoutManager(getContext(), columnCount);

        // Simple rows (type 0) span the full width and cards (type 1) take one column. With
        // columnCount 2, two cards share a row while a simple row fills both spans.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adp.getItemViewType(position)) {
                    case 0:
                        return columnCount;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        listView.setLayoutManager(mLayoutManager);

        adp = new ChannelListAdapter();

        listView.setAdapter(adp);

        // On TV, nested scrolling is turned off for the list.
        if(AppSettings.IsTv())
            listView.setNestedScrollingEnabled(false);

        // Each time scrolling stops, the first fully visible position is stored in the model, and
        // applyRefreshing scrolls back to it. The listener is added in onResume and removed in
        // onPause.
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@android.support.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    channelListController.getChannelListModel().setLastPosition(mLayoutManager.findFirstCompletelyVisibleItemPosition());
                }
            }
        };

        if(isFavorite)
            swipeContainer.setRefreshing(true);

        // Width is the screen width minus a card margin on each side, split over the columns;
        // height is that width over 3.2143. With 1080 px and a 16 px margin in one column: w =
        // 1048, width 1048, height 326.
        float margin = getResources().getDimension(R.dimen.card_margin);
        float w = getResources().getDisplayMetrics().widthPixels - margin * 2;
        w = w / columnCount;
        featuredImageHeight = Math.round(w / 3.2143f);
        featuredImageWidth = Math.round(w);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (AppController.DEBUG) Log.d(TAG, "onAttach");

        // If the host is not a MyBaseActivity, the ClassCastException is printed and attaching
        // goes on without registering.
        try{
            ((MyBaseActivity) context).onChannelFragmentAttach(this);
        }catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.DEBUG) Log.d(TAG, "onResume");

        // Added on each resume because onPause clears every scroll listener on the list.
        listView.addOnScrollListener(onScrollListener);

        // Resets paging, then shows whatever the model already holds before any new load is
        // started.
        refreshView();
        loadChannelList();

        // With more than two categories known, the strip is filled once and scrolled to the
        // selection; otherwise the category poll is started again.
        if(mAppController.getChannelCategories().size() > 2) {
            if(categoryList.isEmpty()) {
                categoryList.addAll(mAppController.getChannelCategories());
                postAndNotifyAdapter(notifyAdapterHandler, categoryRecyclerView, categoryAdapter);
            }
            scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        } else {
            loadCategoryHandler.removeCallbacks(loadCategoryRunnable);
            loadCategoryHandler.postDelayed(loadCategoryRunnable, 300);
        }

        // Reloads unless the search pseudo-category is selected with an empty filter, so an open
        // but empty search stays empty. If a request starts, the spinner is shown.
        if(!mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("search") || !searchFilter.isEmpty()) {
            if (mAppController.loadChannelListHome(searchFilter))
                swipeContainer.setRefreshing(true);
        }
        // In satellite-optimized mode the selector is disabled and hidden and the refresh item is
        // shown. Before onCreateOptionsMenu has run, mMenu is null and the exception is swallowed.
        if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            categorySelector.setEnabled(false);
            hideCategorySelector();
            try {
                mMenu.findItem(R.id.menu_refresh).setVisible(true);
            } catch(Exception e) {}

        } else {
            // Otherwise the selector shows only when the search bar is closed and no category
            // header is visible. Its enabled flag is what other methods check before showing it.
            if(isSearchBarOpened) {
                hideCategorySelector();
            } else if(categoryHeader.getVisibility() == View.VISIBLE) {
                hideCategorySelector();
            } else {
                showCategorySelector();
            }
            categorySelector.setEnabled(true);
            try {
                mMenu.findItem(R.id.menu_refresh).setVisible(false);
            } catch(Exception e) {}
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every scroll listener on the list, including the one added in onResume.
        listView.clearOnScrollListeners();
        // The category poll is started again by onResume.
        loadCategoryHandler.removeCallbacks(loadCategoryRunnable);
        // Stores the scroll position so applyRefreshing can return to it later.
        channelListController.getChannelListModel().setLastPosition(mLayoutManager.findFirstCompletelyVisibleItemPosition());
    }

    private void showCategorySelector() {
        categorySelector.setVisibility(View.VISIBLE);
    }

    private void hideCategorySelector() {
        categorySelector.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(openChannelCategoryFilterActivity);
    }

    /**
     * A new ArrayList copy of the model's list. It holds the same ChannelDescription objects, so
     * the hasHeader flags set by updateHeaders also land on the model's items.
     */
    private List<ChannelDescription> getChannelList() {
        return new ArrayList<>(channelListController.getChannelListModel().getChannelList());
    }

    /**
     * The list the adapter reads. loadChannelList and applyRefreshing reassign it; search and
     * clear change it in place.
     */
    private List<ChannelDescription> channelList;

    /**
     * Empties only the shown list, not the model, and returns the header area to the selector
     * state.
     */
    public void clearChannelList() {
        channelList.clear();
        mProgressBottom.setVisibility(View.GONE);
        categoryHeader.setVisibility(View.GONE);
        if(categorySelector.isEnabled())
            showCategorySelector();
        showCategoryFilter = false;
        postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
    }

    private void loadChannelList() {
        // An open search bar with no text keeps the empty list that searchBarOpened left.
        if(isSearchBarOpened && searchFilter.isEmpty())
            return;

        try {
            channelList = getChannelList();

            // Counts only the leading run of channels with a featured image and stops at the first
            // one without. With images on items 1, 2 and 4, the count is 2.
            int featuredCount = 0;
            for(ChannelDescription ch : channelList) {
                if(ch.getFeaturedImageUrl() == null || ch.getFeaturedImageUrl().isEmpty())
                    break;
                ++featuredCount;
            }
            // The column count and image size are set before headers and notify, so rebound rows
            // use the new layout.
            setColumnSize(featuredCount);

            updateHeaders();
            postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
            swipeContainer.setRefreshing(false);

            // While searching, the header and selector are left as searchBarOpened set them.
            if(!isSearchBarOpened) {
                if (showCategoryFilter) {
                    categoryHeader.setVisibility(View.VISIBLE);
                    hideCategorySelector();
                    txtCategoryName.setText(mAppController.getSelectedChannelCategory().getLocalizedName(getContext()));
                } else {
                    categoryHeader.setVisibility(View.GONE);
                    if (categorySelector.isEnabled())
                        showCategorySelector();
                }
            }

            mProgressBottom.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check lets this be called before onCreateView has run.
     */
    public void setRefreshing(boolean show) {
        if(swipeContainer != null)
            swipeContainer.setRefreshing(show);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_list_fragment, menu);

        if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }

        // Kept so onResume can switch the refresh item as the satellite setting changes.
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search is only requested here, by a local broadcast with action 1; the receiver of
        // SEARCH_BAR_ACTIONS opens the bar.
        if (id == R.id.menu_search) {
            Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }else if (id == R.id.menu_refresh) {
            mAppController.getChannelListController().clearChannelList(mAppController.getSelectedChannelCategoryId());
            if(!mAppController.loadChannelListHome(searchFilter)) {
                swipeContainer.setRefreshing(false);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the filter activity started by openChannelCategoryFilterActivity. On OK
        // the list is cleared. A non-empty selected id shows the named header and sets
        // showCategoryFilter; an empty id returns to the selector.
        if(requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                clearChannelList();
                if(!mAppController.getSelectedChannelCategoryId().isEmpty()) {
                    categoryHeader.setVisibility(View.VISIBLE);
                    hideCategorySelector();
                    showCategoryFilter = true;
                    txtCategoryName.setText(mAppController.getSelectedChannelCategory().getLocalizedName(getContext()));
                } else {
                    categoryHeader.setVisibility(View.GONE);
                    if(categorySelector.isEnabled())
                        showCategorySelector();
                    showCategoryFilter = false;
                }
            }
        }
    }

    /**
     * Remembers the current selection before the filter activity can change it, so
     * closeCategoryFilter can restore it.
     */
    private BroadcastReceiver openChannelCategoryFilterActivity = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            lastCategory = mAppController.getSelectedChannelCategoryId();
            Intent i = new Intent(getContext(), MyChannelCategoryFilterActivity.class);
            startActivityForResult(i, 100);
        }
    };

    /**
     * Conversation and friend updates from the main activity need no action in this list, so this
     * method and the three below are empty.
     */
    @Override
    public void updateConversation(NotificationParams event) {

    }

    @Override
    public void updateConversationStatus(long conversationId, int status, boolean showWarning) {

    }

    @Override
    public void updateConversationStatus(NotificationParams event) {

    }

    @Override
    public void updateFriends(NotificationParams event) {

    }

    @Override
    public void onChannelListLoaded(final boolean scrollToTop) {
        // Results can arrive after the fragment is detached, and then they are dropped. Off the
        // main thread, the work is moved to the UI thread.
        if(getActivity() == null)
            return;
        if(Looper.myLooper() == Looper.getMainLooper()) {

            channelListLoaded(scrollToTop);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channelListLoaded(scrollToTop);
                }
            });
        }
    }

    private void channelListLoaded(boolean scrollToTop) {
        // Clearing the flag first lets onBottom ask for pages again once these rows bind.
        loadingChannels = false;
        loadChannelList();
        if(scrollToTop && !channelList.isEmpty() && listView != null)
            listView.scrollToPosition(0);
    }

    @Override
    public void scrollTop() {
        // Checks both the list and the view, since this can be called before the view exists.
        if(channelList != null && !channelList.isEmpty() && listView != null)
            listView.scrollToPosition(0);
    }

    @Override
    public void applyFilter(CharSequence s, boolean doneTyping) {
        // Text changes from the search bar are routed to setFilter.
        setFilter(s, doneTyping);
    }

    /**
     * Sets the spinner. With refreshList it rebuilds the list from the model like loadChannelList,
     * but it restores the saved scroll position and leaves the header and selector alone.
     */
    @Override
    public void applyRefreshing(boolean refreshing, boolean refreshList) {
        setRefreshing(refreshing);
        if(refreshList) {

            final ChannelListModel model = channelListController.getChannelListModel();

            try {

                channelList = getChannelList();

                int featuredCount = 0;
                for(ChannelDescription ch : channelList) {
                    if(ch.getFeaturedImageUrl() == null || ch.getFeaturedImageUrl().isEmpty())
                        break;
                    ++featuredCount;
                }
                setColumnSize(featuredCount);

                updateHeaders();
                postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
                listView.scrollToPosition(model.getLastPosition());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshView() {
        // Only resets paging, so the next bind of the last row always asks for a page.
        preLast = 0;
    }

    @Override
    public void searchBarOpened() {
        // Current list is stashed in listBeforeSearch and an empty list is shown. The selection
        // switches to the "search" pseudo-category that onResume and searchRunnable check.
        isSearchBarOpened = true;
        // The current list is copied into the stash before channelList is emptied, since both are
        // the same kind of list and clear empties it in place.
        listBeforeSearch.clear();
        listBeforeSearch.addAll(channelList);
        channelList.clear();
        postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
        hideCategorySelector();
        categoryHeader.setVisibility(View.GONE);
        // Saved before the switch so searchBarClosed can return to the real category.
        categoryBeforeSearch = mAppController.getSelectedChannelCategoryId();
        mAppController.setSelectedChannelCategoryId("search");
    }

    @Override
    public void searchBarClosed() {
        // The category is restored only if the bar was really open, so a close without an open
        // leaves the selection as it is.
        if (isSearchBarOpened) {
            mAppController.setSelectedChannelCategoryId(categoryBeforeSearch);
        }
        isSearchBarOpened = false;
        searchFilter = "";
        mAppController.clearChannelFilter();
        if(showCategoryFilter) {
            hideCategorySelector();
            categoryHeader.setVisibility(View.VISIBLE);
        } else {
            if(categorySelector.isEnabled())
                showCategorySelector();
            categoryHeader.setVisibility(View.GONE);
            scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        }

        // The stashed list is put back and the column count recomputed for it, since search
        // results may have changed it.
        channelList.clear();
        channelList.addAll(listBeforeSearch);

        int featuredCount = 0;
        for(ChannelDescription ch : channelList) {
            if(ch.getFeaturedImageUrl() == null || ch.getFeaturedImageUrl().isEmpty())
                break;
            ++featuredCount;
        }
        setColumnSize(featuredCount);
        listBeforeSearch.clear();
        postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
        // The list is hidden and shown again 50 ms later on a Handler of the calling thread.
        listView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    @Override
    public void onSelected() {
        // Brings the selected category into view in the strip when this page is selected.
        scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
    }

    @Override
    public void clearSearch() {
        // Empties the filter and the shown list and cancels any pending search; the app
        // controller's filter is not touched.
        searchFilter = "";
        channelList.clear();
        postAndNotifyAdapter(notifyAdapterHandler, listView, adp);
        searchHandler.removeCallbacks(searchRunnable);
    }

    /**
     * Each change stores the text and cancels any pending search; a search is posted only when
     * typing is done. Typing "abc" with doneTyping false on each letter and true at the end runs
     * one search for "abc".
     */
    private void setFilter(CharSequence text, boolean doneTyping) {
        searchFilter = text.toString();
        searchHandler.removeCallbacks(searchRunnable);
        if(doneTyping)
            searchHandler.post(searchRunnable);
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            preLast = 0;
            // Loads with the "search" category. If a request starts, the shown list is rebuilt
            // from the model with the spinner on, and paging stops until onChannelListLoaded.
            if(mAppController.loadChannelListHome(searchFilter, "search")) {
                applyRefreshing(true, true);
                loadingChannels = true;
            }
        }
    };

    /**
     * Marks the first item of each run of equal sections. Sections 1,1,0,0,2 give headers at
     * indexes 0, 2 and 4. Starting from -1, the first item always gets a header unless its section
     * is -1.
     */
    private void updateHeaders() {
        if(channelList.size() > 0) {
            int lastSection = -1;
            for(int i = 0; i < channelList.size(); i++) {
                ChannelDescription ch = channelList.get(i);
                if(ch.getSection() != lastSection) {
                    lastSection = ch.getSection();
                    ch.setHasHeader(true);
                } else
                    ch.setHasHeader(false);
            }
        }
    }

    @Override
    public void closeCategoryFilter() {
        // Goes back to the category saved when the filter activity opened, clears and reloads. The
        // strip adapter is notified so it redraws with the restored selection.
        mAppController.setSelectedChannelCategoryId(lastCategory);
        scrollCategoryRecyclerViewToPosition(mAppController.getSelectedChannelCategoryIndex());
        clearChannelList();
        if(mAppController.loadChannelListHome(searchFilter)) {
            swipeContainer.setRefreshing(true);
        }
        postAndNotifyAdapter(notifyAdapterHandler, categoryRecyclerView, categoryAdapter);
    }

    /**
     * Scrolls the strip only when the target category is not already fully inside the visible
     * range. Before layout, the visible positions are -1 and the call retries every 100 ms.
     */
    private void scrollCategoryRecyclerViewToPosition(final int index) {
        if(categoryLayoutManager == null)
            return;

        int firstVisiblePosition = categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = categoryLayoutManager.findLastCompletelyVisibleItemPosition();

        if(notifyAdapterHandler != null && (firstVisiblePosition == -1 || lastVisiblePosition == -1)) {
            notifyAdapterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollCategoryRecyclerViewToPosition(index);
                }
            }, 100);
            return;
        }

        // Visible items 8 to 12 with 20 items give visibles 4. Index 10 is inside, so nothing
        // scrolls. Index 3 is below 4, so the target is 0. Index 19 is above 18, so the target is
        // 20. Index 5 gives 5 - 2 = 3, and index 15 gives 15 + 2 = 17.
        int visibles = lastVisiblePosition - firstVisiblePosition;

        int to = 0;// top
        int count = categoryLayoutManager.getItemCount();

        if(index > firstVisiblePosition && index < lastVisiblePosition)
            return;
        else if(index < visibles)
            to = 0;// top
        else if(index > count - visibles / 2)
            to = count; // bottom
        else if(index <= firstVisiblePosition)
            to = index - visibles / 2;
        else
            to = index + visibles / 2;

        // Scrolling during a layout pass is deferred and retried 100 ms later.
        if(categoryRecyclerView != null && categoryRecyclerView.isComputingLayout()) {
            notifyAdapterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollCategoryRecyclerViewToPosition(index);
                }
            }, 100);
            return;
        }

        // Exceptions from the scroll call are ignored.
        try {
            if (categoryRecyclerView != null)
                categoryRecyclerView.smoothScrollToPosition(to);
        } catch(Exception e) {
        }
    }

    /**
     * Called with the position of the last bound row. It pages once per distinct position and not
     * while a search is loading. In satellite mode, only the bottom padding changes.
     */
    public void onBottom(int count) {
        if(preLast != count && !loadingChannels) {
            preLast = count;
            listView.setPadding(0, 0, 0, (int)(16 * getResources().getDisplayMetrics().density));
            if(!mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                // The bottom progress shows only when a next page request really starts;
                // loadChannelList hides it again.
                if (mAppController.loadChannelListNextPage(searchFilter)) {
                    mProgressBottom.setVisibility(View.VISIBLE);
                }
                listView.setPadding(0, 0, 0, (int) (AppSettings.IsTv() ? 120 : 60 * getResources().getDisplayMetrics().density));
            }
        }
    }

    /**
     * Acts only on TV. The activity category and "all_cats" use one column; any other category
     * uses the featured count, capped at 2 and at least 1, so 0 gives 1, 1 gives 1 and 5 gives 2.
     * Image size is then recomputed as in onCreateView.
     */
    private void setColumnSize(int featuredCount) {

        if(!AppSettings.IsTv()) return;

        try {
            if (mAppController.getSelectedChannelCategoryId().equalsIgnoreCase(mAppController.getActivityChannelCategoryId()) || mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("all_cats")) {
                columnCount = 1;
            } else {
                columnCount = AppSettings.IsTv() ? Math.min(featuredCount, 2) : 1;
                columnCount = Math.max(columnCount, 1);
            }

            mLayoutManager.setSpanCount(columnCount);

            float margin = getResources().getDimension(R.dimen.card_margin);
            float w = getResources().getDisplayMetrics().widthPixels - margin * 2;
            w = w / columnCount;
            featuredImageHeight = Math.round(w / 3.2143f);
            featuredImageWidth = Math.round(w);
        } catch(Exception e) {
        }
    }

    /**
     * The adapter is told at once, so no scroll binds a row of the changed list by its old count.
     * notifyDataSetChanged is not allowed while the RecyclerView is computing layout, so then it is
     * posted, and the post repeated until it is not. A null handler makes this a no-op.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        if(handler == null)
            return;
        if (!recyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Reads the fragment's channelList field on each call, so after the field is reassigned the
     * new list is shown once notified.
     */
    public class ChannelListAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            if(channelList != null)
                return channelList.size();
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Type 1 inflates the card layout; every other type inflates the simple row.
            if(viewType != 1)
                view = LayoutInflater.from(getContext()).inflate(R.layout.channel_list_simple_row, parent, false);
            else
                view = LayoutInflater.from(getContext()).inflate(R.layout.channel_list_card_row, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if(holder.getItemViewType() != 1) {
                getSimpleRow((Holder) holder, position);
            } else {
                getCardRow((Holder) holder, position);
            }

            ((Holder)holder).clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        final ChannelDescription channel = channelList.get(position);

                        if(channel.getSection() == 4) {
                            List<Invite> invites = MyDatabaseHelper.getInstance().getInvitesToChannel(channel.getName());
                            for (Invite inv : invites) {
                                MyDatabaseHelper.getInstance().setInviteStatus(inv.getId(), Invite.STATUS_OPENED);
                                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(inv.getId().hashCode());
                            }
                        }

                        final Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
                        intent.putExtra("EXTRA_CHANNEL", channel.getName());

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } catch(Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            // Binding the last row is what triggers loading of the next page.
            if(position == channelList.size() -1)
                onBottom(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A card needs every one of these: section 1, no satellite mode, a non-empty featured
            // image, and a category other than the activity one and "all_cats". Any other item is
            // a simple row.
            ChannelDescription channel = channelList.get(position);
            if(channel.getSection() == 1
                    && !mAppController.getAppSettings().optimizedForSatelliteNetwork()
                    && channel.getFeaturedImageUrl() != null
                    && !channel.getFeaturedImageUrl().isEmpty()
                    && !mAppController.getSelectedChannelCategoryId().equalsIgnoreCase(mAppController.getActivityChannelCategoryId())
                    && !mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("all_cats")) {
                return 1;
            }
            return 0;
        }

        private void getCardRow(final Holder holder, final int position) {
            // Load channel name and topic
            final ChannelDescription channel = channelList.get(position);

            String channelName = channel.getName();
            // Drops the user channel suffix from the end of the name, so a name made of "news"
            // plus the suffix shows as "news".
            String displayName = channelName.endsWith(mAppController.getAppSettings().getUserChannelSuffix()) ? channelName.substring(0, channelName.length() - mAppController.getAppSettings().getUserChannelSuffix().length())
                    : channelName;

            // With a filter set, matching text in the name and topic is highlighted in the accent
            // color; an empty topic falls back to the display name.
            if(mAppController.getChannelFilter() != null && !mAppController.getChannelFilter().isEmpty()) {

                holder.channel.setText(ChatUtils.applyHighlight(displayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));

                if(!channel.getTopic().isEmpty())
                    holder.topic.setText(ChatUtils.applyHighlight(channel.getTopic(), mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));
                else
                    holder.topic.setText(ChatUtils.applyHighlight(displayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));

            } else {
                holder.channel.setText(displayName);

                if(!channel.getTopic().isEmpty())
                    holder.topic.setText(channel.getTopic());
                else
                    holder.topic.setText(displayName);
            }

            // Load count data
            if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                holder.countIcon.setVisibility(View.VISIBLE);
                holder.followersIcon.setVisibility(View.GONE);
                holder.count.setText(String.valueOf(channel.getTotalUsers()));
            } else {
                holder.countIcon.setVisibility(View.GONE);
                if(channel.getFollowers() >= 10) {
                    holder.count.setText(AppController.formatNumber(channel.getFollowers()));
                    holder.count.setVisibility(View.VISIBLE);
                    holder.followersIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                    holder.followersIcon.setVisibility(View.GONE);
                }
            }

            holder.footer.setVisibility(View.GONE);

            // A section title appears only in the activity category or "all_cats", on the first
            // item of a section, and with one column. Sections outside 0 to 4 get an empty title.
            if((mAppController.getSelectedChannelCategoryId().equalsIgnoreCase(mAppController.getActivityChannelCategoryId()) || mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("all_cats"))
                    && channel.hasHeader() && columnCount == 1) {
                String title = "";

                if(channel.getSection() == 1)
                    title = "Recomendado";
                else if(channel.getSection() == 0)
                    title = "Recentes";
                else if(channel.getSection() == 2)
                    title = "Favoritos";
                else if(channel.getSection() == 3)
                    title = "Meu canal";
                else if(channel.getSection() == 4)
                    title = "Outros";

                // The margin above a header is hidden at position 0 and after an item of section
                // 1.
                if(position != 0 && channelList.get(position - 1).getSection() != 1) {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                } else {
                    holder.headerMargin.setVisibility(View.GONE);
                }

                holder.headerTitle.setText(title);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else
                holder.header.setVisibility(View.GONE);

            // Satellite mode always uses the channel thumbnail by lowercased name. Otherwise a
            // non-empty avatar URL wins, then the owner's thumbnail if a user is set, then the
            // channel thumbnail.
            String avatarUrl;
            if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                avatarUrl = AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(channel.getName().toLowerCase());
            } else {
                avatarUrl = !channel.getAvatarUrl().isEmpty() ? channel.getAvatarUrl() : channel.getUser() != null ? AppController.getInstance().getAppSettings().getUserAvatarThumbUri(channel.getUser().toLowerCase()) : AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(channel.getName().toLowerCase());
            }
            holder.avatar.setImageURI(Uri.parse(avatarUrl));

            // INVISIBLE rather than GONE keeps the circle's space, so rows line up whether or not
            // there is news.
            if(channel.hasNews())
                holder.newsCircle.setVisibility(View.VISIBLE);
            else
                holder.newsCircle.setVisibility(View.INVISIBLE);

            if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                holder.categoryRow.setVisibility(View.GONE);
            } else {
                holder.categoryRow.setVisibility(View.VISIBLE);
                // The default label is set first, so a recycled row never keeps another channel's
                // category when lookup fails.
                holder.category.setText(getString(R.string.other_category)); // default
                if(channel.getCategory() != null) {
                    ChannelCategory cat = mAppController.getChannelCategory(channel.getCategory());
                    if(cat != null) {
                        holder.category.setText(cat.getLocalizedName(getContext()));
                    }
                }
            }

            holder.featuredImage.setVisibility(View.VISIBLE);
            holder.featuredImage.setImageURI(Uri.parse(channel.getFeaturedImageUrl()));

            // The size computed for the current column count is applied on every bind, since a
            // recycled view may carry a size from an earlier span count.
            ViewGroup.LayoutParams p = holder.featuredImage.getLayoutParams();
            p.height = featuredImageHeight;
            p.width = featuredImageWidth;

            holder.featuredImage.setLayoutParams(p);

            // Only items in the first grid row get the top separator; with two columns that means
            // positions 0 and 1.
            if(position < columnCount)
                holder.featTopSeparator.setVisibility(View.VISIBLE);
            else
                holder.featTopSeparator.setVisibility(View.GONE);
        }

        /**
         * Binds a simple row the same way as a card, minus the featured image and separator, and
         * then gives the header a white background.
         */
        private void getSimpleRow(final Holder holder, final int position) {
            // Load channel name and topic
            final ChannelDescription channel = channelList.get(position);

            String channelName = channel.getName();
            String displayName = channelName.endsWith(mAppController.getAppSettings().getUserChannelSuffix()) ? channelName.substring(0, channelName.length() - mAppController.getAppSettings().getUserChannelSuffix().length())
                    : channelName;

            if(mAppController.getChannelFilter() != null && !mAppController.getChannelFilter().isEmpty()) {

                holder.channel.setText(ChatUtils.applyHighlight(displayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));

                if(!channel.getTopic().isEmpty())
                    holder.topic.setText(ChatUtils.applyHighlight(channel.getTopic(), mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));
                else
                    holder.topic.setText(ChatUtils.applyHighlight(displayName, mAppController.getChannelFilter(), AppController.getColor(getActivity(), R.color.accentColor)));

            } else {
                holder.channel.setText(displayName);

                if(!channel.getTopic().isEmpty())
                    holder.topic.setText(channel.getTopic());
                else
                    holder.topic.setText(displayName);
            }

            // Load count data
            if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                holder.countIcon.setVisibility(View.VISIBLE);
                holder.followersIcon.setVisibility(View.GONE);
                holder.count.setText(String.valueOf(channel.getTotalUsers()));
            } else {
                holder.countIcon.setVisibility(View.GONE);
                if(channel.getFollowers() >= 10) {
                    holder.count.setText(AppController.formatNumber(channel.getFollowers()));
                    holder.count.setVisibility(View.VISIBLE);
                    holder.followersIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                    holder.followersIcon.setVisibility(View.GONE);
                }
            }

            holder.footer.setVisibility(View.GONE);

            if((mAppController.getSelectedChannelCategoryId().equalsIgnoreCase(mAppController.getActivityChannelCategoryId()) || mAppController.getSelectedChannelCategoryId().equalsIgnoreCase("all_cats"))
                    && channel.hasHeader() && columnCount == 1) {
                String title = "";

                if(channel.getSection() == 1)
                    title = "Recomendado";
                else if(channel.getSection() == 0)
                    title = "Recentes";
                else if(channel.getSection() == 2)
                    title = "Favoritos";
                else if(channel.getSection() == 3)
                    title = "Meu canal";
                else if(channel.getSection() == 4)
                    title = "Outros";

                if(position != 0 && channelList.get(position - 1).getSection() != 1) {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                } else {
                    holder.headerMargin.setVisibility(View.GONE);
                }

                holder.headerTitle.setText(title);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            } else
                holder.header.setVisibility(View.GONE);

            String avatarUrl;
            if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                avatarUrl = AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(channel.getName().toLowerCase());
            } else {
                avatarUrl = !channel.getAvatarUrl().isEmpty() ? channel.getAvatarUrl() : channel.getUser() != null ? AppController.getInstance().getAppSettings().getUserAvatarThumbUri(channel.getUser().toLowerCase()) : AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(channel.getName().toLowerCase());
            }
            holder.avatar.setImageURI(Uri.parse(avatarUrl));

            if(channel.hasNews())
                holder.newsCircle.setVisibility(View.VISIBLE);
            else
                holder.newsCircle.setVisibility(View.INVISIBLE);

            if(mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
                holder.categoryRow.setVisibility(View.GONE);
            } else {
                holder.categoryRow.setVisibility(View.VISIBLE);
                holder.category.setText(getString(R.string.other_category)); // default
                if(channel.getCategory() != null) {
                    ChannelCategory cat = mAppController.getChannelCategory(channel.getCategory());
                    if(cat != null) {
                        holder.category.setText(cat.getLocalizedName(getContext()));
                    }
                }
            }

            int color = AppController.getColor(getContext(), R.color.white);
            holder.header.setBackgroundColor(color);
        }

    }

    /**
     * One holder serves both layouts. getSimpleRow touches neither featuredImage nor
     * featTopSeparator, and btnAllFavorites is looked up but used by no bind method.
     */
    private static class Holder extends RecyclerView.ViewHolder {

        final View clickView;
        final TextView topic;
        final TextView channel;
        final TextView category;
        final TextView count;
        final SimpleDraweeView avatar;
        final ImageView newsCircle;
        final SimpleDraweeView featuredImage;
        final ViewGroup header;
        final ViewGroup headerMargin;
        final View featTopSeparator;
        final TextView headerTitle;
        final ViewGroup footer;
        final Button btnAllFavorites;
        final ViewGroup categoryRow;
        final ImageView countIcon;
        final ImageView followersIcon;

        public Holder(@NonNull View itemView) {
            super(itemView);

            clickView = itemView.findViewById(R.id.click_view);
            topic = itemView.findViewById(R.id.listText);
            channel = itemView.findViewById(R.id.listSubText);
            count = itemView.findViewById(R.id.listCount);
            avatar = itemView.findViewById(R.id.listIcon);
            featuredImage = itemView.findViewById(R.id.featured_image);
            header = itemView.findViewById(R.id.header);
            footer = itemView.findViewById(R.id.footer);
            btnAllFavorites = itemView.findViewById(R.id.btn_all_favorites);
            headerMargin = itemView.findViewById(R.id.margin);
            headerTitle = itemView.findViewById(R.id.title);
            newsCircle = itemView.findViewById(R.id.news_circle);
            category = itemView.findViewById(R.id.listCat);
            categoryRow = itemView.findViewById(R.id.category_row);
            countIcon = itemView.findViewById(R.id.count_icon);
            followersIcon = itemView.findViewById(R.id.count_followers);

            featTopSeparator = itemView.findViewById(R.id.list_featured_top_separator);
        }
    }
}
