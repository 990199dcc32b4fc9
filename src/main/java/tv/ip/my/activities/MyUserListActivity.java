/*
 * Shows a list of users read from the local database, in a mode picked by intent extras: browse
 * profiles, pick one user or conversation to return, or pick several users to return. onCreate
 * reads the extras, wires the views and calls initList. initList builds a fresh master list
 * (listAll) and a fresh adapter list (listItems) through loadUsers, then reapplies the current
 * search text. Typing runs the adapter's Filter, which always rebuilds the rows from listAll. When
 * scrolling stops, stale profiles in the visible range are fetched, and every adapter refresh goes
 * through a one-second debounce in notifyAdapterDataSetChanged.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.NotificationParams;

public class MyUserListActivity extends MyBaseActivity {
    private static final String TAG = "MyUserListActivity";
    /**
     * Last search text; getView highlights matches in name and nick only while this is non-empty.
     */
    private String lastFilter;
    private ViewAnimator mViewAnimator;
    private boolean isActionChose;
    private boolean isMultipleChose;
    private int multipleChoseLimit = 0; // if 0 will allow to chose all users
    private boolean allowEmpty;
    /**
     * Nicks to preselect in multiple-choice mode; the extras lookup replaces this list and can
     * leave it null, which loadUsers checks for.
     */
    List<String> initialSelection = new ArrayList<String>();
    /**
     * Picks the data source and title: 0 followers, 1 following, 2 blocked, 4 friends, 5 forward;
     * any other value loads no rows.
     */
    private int mType;
    /**
     * Backing list of the adapter, so it holds the filtered rows; ArrayAdapter.clear and addAll
     * change it in place.
     */
    private ArrayList<MyUser> listItems;
    /**
     * Unfiltered master list; filtering reads only this list, so it must stay a separate object
     * from listItems.
     */
    private ArrayList<MyUser> listAll;
    private ListView listView;
    private UserAdapter adapter;
    private EditText editText;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Visible row range from onScroll; the end index is inclusive.
     */
    private int mListStartItem = 0;
    private int mListEndItem = 0;
    /**
     * Number of selected rows, checked against multipleChoseLimit when a limit is set.
     */
    private int numSelectedUsers = 0;
    private String multipleChoseLimitReachedMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default title, kept when there are no extras or the type has no case below.
        String title = "Usuários";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mType = extras.getInt("EXTRA_TYPE", 0);
            isActionChose = extras.getBoolean("ACTION_CHOSE", false);
            isMultipleChose = extras.getBoolean("ACTION_CHOSE_MULTIPLE", false);
            allowEmpty = extras.getBoolean("ACTION_CHOSE_MULTIPLE_ALLOW_EMPTY", false);
            multipleChoseLimit = extras.getInt("ACTION_CHOSE_MULTIPLE_LIMIT", 0);
            multipleChoseLimitReachedMessage = extras.getString("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE","");
            initialSelection = extras.getStringArrayList("USERLIST");
            String customTitle = extras.getString("EXTRA_TITLE", null);
            if(customTitle == null) {
                switch (mType) {
                    case 0: // followers
                        title = getString(R.string.followers);
                        break;
                    case 2: // blocked users
                        title = getString(R.string.blocked);
                        break;
                    case 4: // friends
                        title = getString(R.string.friends);
                        break;
                    case 1: // following
                        title = getString(R.string.following);
                        break;
                    case 5: // forward
                        title = getString(R.string.forward_to);
                        break;
                }
            } else {
                title = customTitle;
            }
        }
        setContentView(R.layout.activity_user_list);
        ((TextView) findViewById(R.id.txt_title)).setText(title);

        swipeContainer = findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting firstLoader makes loadUsers ask the server for relations again for
                // followers and friends.
                firstLoader = true;
                initList();
            }
        });


        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.accentColor);
        // The pull gesture is turned off here, so while it stays disabled the refresh listener
        // above does not fire from swipes.
        swipeContainer.setEnabled(false);

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the filtered adapter rows, not listAll, so the item matches what
                // was tapped.
                final MyUser user = adapter.getItem(position);
                if(user == null)
                    return;
                // In multiple-choice mode selection happens through the row buttons; a tap only
                // opens a profile, and never for groups.
                if(isMultipleChose) {
                    if(!user.isGroup())
                        showProfile(user.getNick());
                } else if(isActionChose) {
                    // Forward mode asks for confirmation before returning the chosen row.
                    if(mType == 5) {
                        // Conversation rows never pass through fixNames, so their name can be null
                        // and the nick is used instead.
                        String userName = user.getName() != null ? user.getName() : user.getNick();
                        mAlertDialog =  new AlertDialog.Builder(MyUserListActivity.this)
                                .setTitle(R.string.share_confirmation_dialog_title)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.share_confirmation_dialog_message), userName))
                                .setPositiveButton(R.string.forward, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        returnWithUser(user);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        returnWithUser(user);
                    }
                } else {
                    showProfile(user.getNick());
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Profile fetches wait until scrolling stops, so a fling through many rows sends
                // no requests.
                if(scrollState == SCROLL_STATE_IDLE)
                    loadVisibleUsersAvatars();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mListStartItem = firstVisibleItem;
                // Inclusive last index, e.g. first visible 10 with 8 visible rows gives 17.
                mListEndItem = (firstVisibleItem + visibleItemCount) - 1;

            }

        });

        mViewAnimator = findViewById(R.id.view_animator);
        ImageButton backButton = this.findViewById(R.id.btn_back);
        ImageButton clearButton = this.findViewById(R.id.btn_clear_search);
        ImageButton closeSearchButton = this.findViewById(R.id.btn_close_search);
        ImageButton openSearchButton = this.findViewById(R.id.btn_open_search);
        ImageButton okButton = this.findViewById(R.id.btn_ok);
        ImageButton okButton2 = this.findViewById(R.id.btn_ok2);
        FrameLayout frameLayout = findViewById(R.id.search_view_parent);
        // Multiple choice shows the OK buttons and moves the search box 56 dp from the right edge
        // to leave them room, e.g. 168 px at density 3.
        if(isMultipleChose) {
            okButton.setVisibility(View.VISIBLE);
            okButton2.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.rightMargin = (int) (56 * displayMetrics.density);
            frameLayout.setLayoutParams(layoutParams);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnWithUserList();
            }
        });
        okButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnWithUserList();
            }
        });
        openSearchButton.setOnClickListener(new OpenSearchBtnListener());
        closeSearchButton.setOnClickListener(new CloseSearchBtnListener());
        clearButton.setOnClickListener(new ClearSearch());
        backButton.setOnClickListener(new BackButtonListener());
        // editText is still null here, so this first initList skips its filter step; later reloads
        // reapply the typed text.
        initList();


        editText = findViewById(R.id.search_input);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filtering is asynchronous and publishResults runs later on the main thread, so
                // lastFilter is already updated when rows rebind with highlights.
                adapter.getFilter().filter(s);
                lastFilter = s.toString();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MyUserListActivity: onResume");
        // Closes this screen on resume when the controller reports a channel but also reports not
        // being inside it.
        if(mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
            Log.d(TAG, "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }
    private class OpenSearchBtnListener implements View.OnClickListener {
        public void onClick(View v) {
            // Child 1 of the animator holds the search input; closing the search shows child 0
            // again.
            mViewAnimator.setDisplayedChild(1);
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private class CloseSearchBtnListener implements View.OnClickListener {
        public void onClick(View v) {
            clearSearch();
            mViewAnimator.setDisplayedChild(0);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private class ClearSearch implements View.OnClickListener {
        public void onClick(View v) {
            // The first press empties the text; a press on an already empty box closes the search
            // bar and keyboard without clearing anything.
            if (editText.getText().length() > 0) {
                clearSearch();
            } else {
                mViewAnimator.setDisplayedChild(0);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }
    private class BackButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }
    @Override
    public void onProfileClose() {
        // Reloads after a profile closes, since relations may have changed; skipped for followers
        // and in multiple choice, where a reload would reset selections to initialSelection.
        if(mType != 0 && !isMultipleChose)
            initList();
    }

    @Override
    public void onBackPressed() {
        // A profile fragment on the back stack is closed first; the activity finishes only when
        // none is left.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            finish();
    }

    /**
     * Caches a row's child views and is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private static class Holder {
        SimpleDraweeView avatar;
        TextView name;
        TextView nick;
        ImageButton checked;
        ImageButton unchecked;
        ImageView imgOnlineBadge;

        ViewGroup header;
        ViewGroup headerMargin;
        TextView headerTitle;
    }

    private class UserAdapter extends ArrayAdapter<MyUser> implements Filterable {

        public UserAdapter(Context context, ArrayList<MyUser> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MyUser user = this.getItem(position);
            if (user == null) {
                // A null item gets no binding, and the recycled view is returned unchanged.
                return convertView;
            }
            final Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                holder = new Holder();
                holder.name = convertView.findViewById(R.id.listText);
                holder.nick = convertView.findViewById(R.id.listSubText);
                holder.avatar = convertView.findViewById(R.id.listIcon);
                holder.checked = convertView.findViewById(R.id.btn_mediarequest);
                holder.unchecked = convertView.findViewById(R.id.btn_removecolaboration);
                holder.imgOnlineBadge = convertView.findViewById(R.id.img_online_badge);

                holder.header = convertView.findViewById(R.id.header);
                holder.headerMargin = convertView.findViewById(R.id.margin);
                holder.headerTitle = convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // With no search text, plain text is shown; otherwise matching parts are tinted with
            // the accent color.
            if (lastFilter == null || lastFilter.isEmpty()) {
                if( user.getName() != null) {
                    holder.name.setText(user.getName());
                }
                holder.nick.setText(user.getNick());
            }else {
                if( user.getName() != null) {
                    holder.name.setText(ChatUtils.applyHighlight(user.getName(), lastFilter, AppController.getColor(getContext(),R.color.accentColor)));
                }
                holder.nick.setText(ChatUtils.applyHighlight(user.getNick(), lastFilter, AppController.getColor(getContext(),R.color.accentColor)));

            }
            holder.nick.setVisibility(View.VISIBLE);

            // Listeners are rebound on every bind because rows are recycled and each listener must
            // capture the current user.
            if(isMultipleChose) {
                holder.checked.setFocusable(false);
                holder.unchecked.setFocusable(false);
                holder.checked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a limit, e.g. 3 and 3 already selected, a tap shows the limit
                        // dialog and changes nothing; below the limit it counts and selects.
                        if (multipleChoseLimit>0){
                            if(numSelectedUsers>=multipleChoseLimit){
                                lockSelection();
                            }
                            else{
                                numSelectedUsers++;
                                user.setSelected(!user.isSelected());
                            }
                        }
                        else{
                            user.setSelected(!user.isSelected());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                holder.unchecked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (multipleChoseLimit>0){
                            // Removing a selection lowers the counter only when a limit is being
                            // tracked.
                            numSelectedUsers--;
                            unlockSelection();
                        }
                        user.setSelected(!user.isSelected());
                        adapter.notifyDataSetChanged();
                    }
                });
                // Unselected rows show the add button and selected rows the remove button, so each
                // button toggles in one direction.
                if(!user.isSelected()) {
                    holder.checked.setVisibility(View.VISIBLE);
                    holder.unchecked.setVisibility(View.GONE);
                }
                else {
                    holder.checked.setVisibility(View.GONE);
                    holder.unchecked.setVisibility(View.VISIBLE);
                }
            }

            // The badge is reset first because a recycled row may still show the previous user's
            // badge.
            holder.imgOnlineBadge.setVisibility(View.GONE);
            if(AppController.getInstance().isUserOnline(user.getNick())){
                holder.imgOnlineBadge.setVisibility(View.VISIBLE);
            }

            // Groups have no nick line and use the group avatar URI; users use the user avatar
            // URI.
            if(user.isGroup()) {
                holder.nick.setVisibility(View.GONE);
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(user.getNick())));
            } else {
                holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick())));
            }

            if(user.hasHeader()) {
                // Type 1 rows come from the following list and get the second label; conversation
                // rows are type 2 and get the first.
                String headerLabel = "Conversas";
                if(user.getType() == 1) {
                    headerLabel = "Outros contatos";
                }
                // The top margin is dropped for the first row so the first header sits flush with
                // the list top.
                if (position == 0) {
                    holder.headerMargin.setVisibility(View.GONE);
                }else {
                    holder.headerMargin.setVisibility(View.VISIBLE);
                }
                holder.headerTitle.setText(headerLabel);
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setClickable(true);
            }else {
                holder.header.setVisibility(View.GONE);
            }
            return convertView;
        }
        /**
         * performFiltering runs on a worker thread and keeps rows whose nick or name contains the
         * text, ignoring case, e.g. "an" matches name "Ana" and nick "jan"; empty text matches
         * every row.
         */
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d(TAG, "performFiltering: " + constraint);
                FilterResults filterResults = new FilterResults();
                ArrayList<MyUser> tempList = new ArrayList<MyUser>();
                Log.d(TAG, "performFiltering: " + "listItems.size(): " +  listItems.size());

                //constraint is the text to filter against, matched on nick or name
                if (constraint != null && listAll != null) {
                    int length = listAll.size();
                    int i = 0;
                    while (i < length) {
                        MyUser item = listAll.get(i);

                        boolean containsNick = false;
                        boolean containsName = false;
                        if(item.getNick() != null) {
                            containsNick = item.getNick().toLowerCase().contains(constraint.toString().toLowerCase());
                        }

                        if(item.getName() != null) {
                            containsName = item.getName().toLowerCase().contains(constraint.toString().toLowerCase());
                        }

                        if(containsNick || containsName) {
                            tempList.add(item);
                        }
                        i++;
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                    Log.d(TAG, "performFiltering: filterResults.count 1: " + filterResults.count);

                }
                else {
                    // A null constraint returns listAll itself rather than a copy.
                    filterResults.values = listAll;
                    filterResults.count = listAll.size();
                    Log.d(TAG, "performFiltering: filterResults.count 2: " + filterResults.count);
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                ArrayList<MyUser> list = (ArrayList<MyUser>) results.values;
                // Forward mode recomputes the section headers after filtering: the first row of
                // each run of a new type gets one, e.g. types [2,2,1,1] give headers at rows 0 and
                // 2; lastUserType starts at 0, so the first row always gets one.
                if(mType == 5 && list.size() > 0) {
                    int lastUserType = 0;
                    for (MyUser myUser : list) {
                        if(myUser.getType() != lastUserType) {
                            lastUserType = myUser.getType();
                            myUser.setHasHeader(true);
                        } else {
                            myUser.setHasHeader(false);
                        }
                    }
                }
                // clear empties listItems before addAll copies the results; if listAll were the
                // adapter's list, clearing it would also empty the results that are passed in
                // unfiltered.
                adapter.clear();
                adapter.addAll(list);
                Log.d(TAG, "performFiltering: results.values.count 2: " + ((ArrayList<MyUser>) results.values).size());

            }
        };

        @Override
        public Filter getFilter() {
            return myFilter;
        }

    }
    /**
     * True only for the first load and after a swipe refresh; initList resets it, so the relations
     * notification's reload does not send another request.
     */
    private boolean firstLoader = true;
    private void loadFollowers() {
        mAppController.getUserRelations();
    }
    /**
     * Replaces both lists and the adapter on each call, which drops any selection toggles not in
     * initialSelection.
     */
    private void initList() {
        listItems = new ArrayList<MyUser>();
        listAll = new ArrayList<MyUser>();
        adapter = new UserAdapter(MyUserListActivity.this, listItems);
        listView.setAdapter(adapter);
        loadUsers();
        firstLoader = false;

        if (editText != null) {
            adapter.getFilter().filter(editText.getText());
            lastFilter = editText.getText().toString();
        }
    }

    /**
     * Fills listAll from the database by type, then marks types, fills names, sorts, applies the
     * preselection, and in forward mode prepends conversations before copying into listItems.
     */
    private void loadUsers() {
        List<MyUser> listOfLocalUsers = new ArrayList<>();
        switch (mType) {
            case 0: // followers
                listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowerUsers());
                if (firstLoader) {
                    loadFollowers();
                }
                break;

            case 2: // blocked users
                listAll.addAll(MyDatabaseHelper.getInstance().getAllBlockedUsers());
                break;

            case 4: // friends
                listAll.addAll(MyDatabaseHelper.getInstance().getAllFriendUsers());
                if (firstLoader) {
                    loadFollowers();
                }
                break;
            case 1: // following
                listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowingUsers());
                break;
            case 5: // forward: conversations first, then other contacts
                // Forward mode mixes following users who have no chat with one row per existing
                // conversation.
                listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowingUsersWithoutChatting());
                List<Conversation> listAllConversations = MyDatabaseHelper.getInstance().getAllConversations();
                for (Conversation conversation : listAllConversations) {
                    try {
                        if(conversation.isGroup()) {
                            Group fetchedGroup = MyDatabaseHelper.getInstance().getGroup(conversation.getTargetUser());
                            // Conversations with locked groups are left out; a group missing from
                            // the database is still listed.
                            if(fetchedGroup != null)
                                if(fetchedGroup.isLocked())
                                    continue;
                        }
                        MyUser user = new MyUser();
                        user.setNick(conversation.getTargetUser());
                        user.setName(conversation.getName());
                        user.setTimestamp(conversation.getTimestamp());
                        user.setGroup(conversation.isGroup());
                        // Type 2 marks conversation rows; fixTypes below runs on listAll before
                        // these rows are merged, so they keep type 2 and loadUserInfo skips them.
                        user.setType(2);
                        listOfLocalUsers.add(user);
                    } catch (Exception ex) {
                        // A failing conversation is skipped and the rest are still listed.
                        ex.printStackTrace();
                    }
                }
                break;
        }
        // fixNames must run before sortList because the comparator calls getName().toLowerCase()
        // on every row.
        fixTypes(1);
        fixNames();
        sortList();
        for(final MyUser user : listAll) {
            // Rows whose nick is in initialSelection start selected; all others are set
            // unselected.
            if(isMultipleChose && initialSelection != null) {
                user.setSelected(initialSelection.contains(user.getNick()));
            }
        }
        // Conversations go on top in database order, unsorted; each section's first row gets a
        // header flag.
        if(mType == 5) {
            if(listAll.size() > 0) {
                listAll.get(0).setHasHeader(true);
            }
            if(listOfLocalUsers.size() > 0) {
                listOfLocalUsers.get(0).setHasHeader(true);
            }
            listAll.addAll(0, listOfLocalUsers);
        }
        listItems.addAll(listAll);
        // The counter restarts on every load from the rows preselected from initialSelection.
        numSelectedUsers = 0;
        for (MyUser user : listAll) {
            if (user.isSelected()) {
                numSelectedUsers++;
            }
        }
        setRefreshing(false);
        // The refresh is debounced, so this redraw happens about a second later.
        notifyAdapterDataSetChanged();

        // Before any scroll event has set the range, the first 12 rows are assumed visible, e.g. 5
        // rows give an end of 5, which the loop bounds by count.
        if(mListEndItem <= 0) {
            if(adapter.getCount()<=12) {
                mListEndItem = adapter.getCount();
            }
            else {
                mListEndItem = 12;
            }
        }
        loadVisibleUsersAvatars();
    }


    /**
     * A relations notification reloads the list from the database, and online or offline changes
     * redraw the rows so badges update; other events go to the base-class handlers.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            @Override
            public void onNotification(NotificationParams notification) {
                if(notification.getType() == NotificationParams.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM)
                    initList();
            }
            @Override
            public void onUserISOFF(String user){
                notifyAdapterDataSetChanged();

            }
            @Override
            public void onUserISON(String user){
                notifyAdapterDataSetChanged();
            }
            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                showSponsorInfo(showNotification, isSponsored, operator, true);
            }

            @Override
            public void onMASRequestStarted(NotificationParams notification) {
                appControllerEventsOnMASRequestStarted(notification);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams notification) {
                appControllerEventsOnMASRequestCompleted(notification);
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }
        };
    }

    /**
     * Shows the caller's limit message; an exception from showing the dialog is ignored.
     */
    private void lockSelection() {
        Log.d(TAG,"lockSelection");
        try {
            mAlertDialog =  new AlertDialog.Builder(MyUserListActivity.this)
                    .setMessage(multipleChoseLimitReachedMessage)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Only writes a log entry; the counter is changed by the caller.
     */
    private void unlockSelection() {
        Log.d(TAG,"lockSelection");
    }

    /**
     * Copies the nick into empty or null names so sorting and display always have a name.
     */
    private void fixNames() {
        for(final MyUser user : listAll) {
            if (user.getName() == null || user.getName().isEmpty())
                user.setName(user.getNick());
        }
    }

    /**
     * Gives every row currently in listAll the same type.
     */
    private void fixTypes(int type) {
        for(final MyUser user : listAll) {
            user.setType(type);
        }
    }
    /**
     * Sorts by name, ignoring case, and needs every name non-null, which fixNames provides.
     */
    private void sortList() {
        Collections.sort(listAll, new Comparator<MyUser>() {
            @Override
            public int compare(MyUser o1, MyUser o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
    }
    /**
     * Setting empty text fires the TextWatcher, whose empty filter shows every row again.
     */
    public void clearSearch() {
        if (editText.getText().length() > 0)
            editText.setText("");
    }


    public void showProfile(String nick) {
        // The profile is added over the list with a back-stack entry, so onBackPressed pops it
        // before finishing.
        getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(nick)).addToBackStack("profile_fragment").commit();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView().getRootView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * A row returns its nick, name and group flag with RESULT_OK; null returns RESULT_CANCELED
     * with no data.
     */
    private void returnWithUser(MyUser user) {
        Intent intent = new Intent();
        if(user != null) {
            intent.putExtra("nick", user.getNick());
            intent.putExtra("name", user.getName());
            intent.putExtra("IS_GROUP", user.isGroup());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void returnWithUserList() {
        JSONArray mJsonArray = new JSONArray();
        // Walks listAll rather than the filtered rows, so selections hidden by the search are
        // still returned; a selected group adds each member's nick, and a nick can appear twice.
        for(MyUser myUser : listAll) {
            if(myUser.isSelected()) {
                if(myUser.isGroup()) {
                    List<MyUser> myUserList = MyDatabaseHelper.getInstance().getAllGroupUsers(myUser.getNick());
                    for(MyUser user : myUserList ) {
                        mJsonArray.put(user.getNick());
                    }
                } else {
                    mJsonArray.put(myUser.getNick());
                }
            }
        }
        // An empty selection without allowEmpty shows a dialog and keeps the screen open.
        if(!allowEmpty && mJsonArray.length()==0){
            try {
                mAlertDialog = new AlertDialog.Builder(MyUserListActivity.this)
                        .setMessage(R.string.missing_selection_dialog_message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            return;
        }

        Intent intent = new Intent();
        // An allowed empty selection still returns RESULT_OK, only without the "users" extra.
        if(mJsonArray.length()>0) {
            intent.putExtra("users", mJsonArray.toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setRefreshing(boolean refreshing) {
        // The spinner is shown on the next frame and hidden again after 30 seconds if nothing
        // stops it sooner.
        if (refreshing) {
            swipeContainer.postInvalidate();
            swipeContainer.post(new Runnable() {
                @Override public void run() {
                    swipeContainer.setRefreshing(true);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable(){
                        public void run(){
                            swipeContainer.postInvalidate();
                            swipeContainer.setRefreshing(false);
                        }
                    }, 30000);
                }
            });
        } else {
            swipeContainer.postInvalidate();
            swipeContainer.setRefreshing(false);
        }
    }
    /**
     * Loads profile data for the rows from mListStartItem through mListEndItem that exist in the
     * adapter.
     */
    private void loadVisibleUsersAvatars() {

        // the end index may point past the adapter's last item
        for(int i = mListStartItem; i <= mListEndItem && i < adapter.getCount(); i++) {
            final MyUser user = adapter.getItem(i);
            loadUserInfo(user);
        }
    }
    private void loadUserInfo(final MyUser user) {

        if(user == null)
            return;
        // Only type 1 rows from the database are fetched; conversation rows are skipped.
        if(user.getType() != 1)
            return;
        // Stale profiles are fetched and the name, avatar id and timestamp copied onto this row
        // object; the callback posts the redraw to the UI thread.
        if(user.needUpdateProfile()) {
            ResponseListener responseListener = new ResponseListener(){

                @Override
                public void onSuccess(Object object, NotificationParams.NotificationType requestType) throws JSONException {
                    final JSONObject response = (JSONObject) object;
                    // The update runs only when "body" is a JSON object; any other body is
                    // ignored.
                    if(response.get("body").getClass() == JSONObject.class) {
                        JSONObject body = response.getJSONObject("body");
                        MyUser newUser = MyUser.saveBasicProfile(body);
                        user.setName(newUser.getName());
                        user.setAvatarId(newUser.getAvatarId());
                        user.setTimestamp(newUser.getTimestamp());
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                notifyAdapterDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onError(@Nullable ResponseError error, @Nullable Object responseBody, NotificationParams.NotificationType requestType) {
                    // Errors are passed to the controller together with this row.
                    mAppController.parseServicesErrorMessages(error, requestType, user);
                }
            };
            AppController.getInstance().getMyServicesController().getUserBasicProfile(user.getNick(), responseListener);
        } else {
            notifyAdapterDataSetChanged();
        }
    }
    /**
     * Debounce for list redraws: each call cancels the pending run and schedules a new one 1000 ms
     * later, e.g. calls at 0, 300 and 800 ms give one redraw at about 1800 ms.
     */
    Handler adapterDataSetChangedHandler = new Handler();
    Runnable adapterDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "adapterDataSetChangedRunnable run");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };


    private void notifyAdapterDataSetChanged(){
        Log.d(TAG, "notifyAdapterDataSetChanged");
        adapterDataSetChangedHandler.removeCallbacks(adapterDataSetChangedRunnable);
        adapterDataSetChangedHandler.postDelayed(adapterDataSetChangedRunnable, 1000);
    }

}
