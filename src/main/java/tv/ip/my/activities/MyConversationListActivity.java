/*
 * Hosts the conversation list fragment under an app bar that can be swapped for a search bar,
 * whose text filters the list as it changes. Local broadcasts carrying an EXTRA_ACTION code show,
 * hide or clear the search, and every resume resets it through showAppBar. App-controller events
 * are routed to the fragment, covering new private messages, delivery and read acknowledgements,
 * typing, recording and presence changes, while the remaining events go to base-class handlers.
 * showUserListToResult and onActivityResult together let the user pick a contact and then open a
 * private conversation with them.
 */
package tv.ip.my.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import tv.ip.my.R;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.fragments.ConversationListFragment;
import tv.ip.my.util.NotificationParams;

public class MyConversationListActivity extends MyBaseActivity {

    private static final String TAG = "MyConversationList";

    /**
     * Request code that onActivityResult matches to recognise the user-picker result.
     */
    private static final int ACTION_CHOSE_USER=1;
    private ConversationListFragment mConversationListFragment;
    private Toolbar appBar;
    private EditText mSearchInput;
    private ViewGroup mSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        mKeepAppEventsOnBackground = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);

        // Registered here and unregistered in onDestroy; local broadcasts reach it while the
        // activity is in the background too.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSearchReceiver,
                new IntentFilter("SEARCH_BAR_ACTIONS"));

        // A list restored after a configuration change is kept; only a first start adds one.
        mConversationListFragment = (ConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mConversationListFragment == null) {
            mConversationListFragment = new ConversationListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    mConversationListFragment).commit();
        }

        mSearchBar = findViewById(R.id.search_bar);
        mSearchInput = findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the full current text to the fragment, so filtering runs on
                // every character and also when clearSearch empties the field.
                mConversationListFragment.setFilter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        appBar = findViewById(R.id.app_bar);
        // The navigation icon is a close icon whose click finishes the activity.
        if (appBar != null) {
            appBar.setTitle("Conversas");
            appBar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(appBar);
            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageButton closeSearchButton = findViewById(R.id.btn_close_search);
        if (closeSearchButton != null) {
            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppBar();
                }
            });
        }
        ImageButton clearSearchButton = findViewById(R.id.btn_clear_search);
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearch();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume returns to the app bar, which also empties the search field and resets the
        // fragment's filter.
        showAppBar();

        Log.d("CALLLOG", "MyUserListActivity: onResume");
        //CHECK CHANNEL PRES
        if(mAppController.getChannel()!=null && !mAppController.isInsideChannel()){
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSearchReceiver);
    }

    @Override
    protected AppControllerEvents createAppEventsHandler()
    {
        return new AppControllerEvents(this) {
            @Override
            public void onNotification(NotificationParams notificationParams)
            {
                // Only private chats reach the fragment; a message with a conference id returns
                // without any update.
                if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {
                    if(notificationParams.getConferenceId()!=null){
                        //Conference messages are not handled here
                        return;
                    }else{
                        updatePrivateMessages(notificationParams);
                    }
                } else if (notificationParams.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
                    // The three acknowledgement markers are checked before TYPING and RECORDING,
                    // so text containing an ack marker and one of those words counts as a status
                    // update; CTCP text matching none of them is ignored.
                    if (notificationParams.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgAck()) ||
                            notificationParams.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadAck())||
                            notificationParams.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadRangeAck())) {

                        updatePrivateMessagesStatus(notificationParams);
                    }else if (notificationParams.getText().contains("TYPING") ) {
                        updatePrivateMessagesTyping(notificationParams);
                    }else if (notificationParams.getText().contains("RECORDING") ) {
                        updatePrivateMessagesRecording(notificationParams);
                    }
                }
            }

            @Override
            public void onPrivateMessageStatusChange(long localMessageId, NotificationParams.NotificationStatus status, boolean isPrivateMsgAck)
            {
                // The status enum is passed as its ordinal, so the fragment's int value follows
                // the declaration order of NotificationStatus.
                updatePrivateMessagesStatus(localMessageId, status.ordinal(), isPrivateMsgAck);
            }

            @Override
            public void onUserISON(final String nick) {
                updatePrivateMessagesOnline(nick);
            }
            @Override
            public void onUserISOFF(final String nick) {
                updatePrivateMessagesOffline(nick);
            }

            @Override
            public void onDisconnected()
            {
                // The remaining events are handed unchanged to the base-class handlers.
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams notificationParams) {
                appControllerEventsOnMASRequestStarted(notificationParams);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams notificationParams) {
                appControllerEventsOnMASRequestCompleted(notificationParams);
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                showSponsorInfo(showNotification, isSponsored, operator, true);
            }
        };
    }

    /**
     * Hides the toolbar, focuses the input and asks for the soft keyboard with SHOW_IMPLICIT,
     * which the system may decline.
     */
    private void showSearchBar() {
        appBar.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.VISIBLE);
        mSearchInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the query and hides the keyboard using the input's window token, so a search never
     * carries over once the bar closes.
     */
    private void showAppBar() {
        mSearchBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);

        clearSearch();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(),0);
    }

    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Codes 1 to 3 select show, hide and clear; a missing extra reads as 0 and, like any
            // other code, does nothing.
            int action = intent.getIntExtra("EXTRA_ACTION", 0);
            switch (action) {
                case 1: //show search
                    showSearchBar();
                    break;

                case 2: //hide search
                    showAppBar();
                    break;

                case 3: //clear search
                    clearSearch();
                    break;
            }
        }
    };

    private void clearSearch() {
        // Empty text is set only when there is some, which avoids an extra watcher callback; the
        // setFilter call then resets the fragment even if the field was already empty. With text
        // ab, setText fires the watcher with an empty filter and the line below sends an empty
        // filter again.
        if (mSearchInput.getText().length() > 0) {
            mSearchInput.setText("");
        }
        mConversationListFragment.setFilter("");
    }

    /**
     * Each forwarding helper checks the fragment for null before calling it.
     */
    private void updatePrivateMessages(NotificationParams notificationParams) {
        if ( mConversationListFragment != null)
            mConversationListFragment.updateConversation(notificationParams);
    }

    private void updatePrivateMessagesStatus(NotificationParams notificationParams)  {
        if ( mConversationListFragment != null)
            mConversationListFragment.updateConversationStatus(notificationParams);
    }

    private void updatePrivateMessagesStatus(long conversationId, int status, boolean showWarning)  {
        if ( mConversationListFragment != null)
            mConversationListFragment.updateConversationStatus(conversationId,status,showWarning);
    }


    /**
     * Typing, recording and presence changes all redraw the whole list instead of one
     * conversation, whatever the params or nick.
     */
    private void updatePrivateMessagesTyping(NotificationParams notificationParams) {
        //TODO: Optimize this
        if ( mConversationListFragment != null)
            mConversationListFragment.refreshView();
    }

    private void updatePrivateMessagesRecording(NotificationParams notificationParams) {
        //TODO: Optimize this
        if ( mConversationListFragment != null)
            mConversationListFragment.refreshView();
    }

    private void updatePrivateMessagesOffline(final String nick)  {
        //TODO: Optimize this
        if ( mConversationListFragment != null)
            mConversationListFragment.refreshView();
    }


    private void updatePrivateMessagesOnline(final String nick) {
        //TODO: Optimize this
        if ( mConversationListFragment != null)
            mConversationListFragment.refreshView();
    }


    /**
     * Opens the user list in chooser mode; the chosen user comes back through onActivityResult
     * under ACTION_CHOSE_USER.
     */
    public void showUserListToResult() {
        Intent intent = new Intent(MyConversationListActivity.this,MyUserListActivity.class);
        intent.putExtra("ACTION_CHOSE",true);
        startActivityForResult(intent,ACTION_CHOSE_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, and a null or empty nick also
        // returns without opening a conversation.
        if (requestCode == ACTION_CHOSE_USER && resultCode == RESULT_OK) {
            final String nick = data.getStringExtra("nick");
            if (nick == null || nick.isEmpty()) return;

            // The picked nick becomes EXTRA_TARGET_USER for the private message screen.
            Intent intent = new Intent(MyConversationListActivity.this, MyPrivateMessageActivity.class);
            intent.putExtra("EXTRA_TARGET_USER", nick);
            startActivity(intent);
        }
    }

}
