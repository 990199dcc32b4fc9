/*
 * Runs the app's main screen, which has three tabs (channels, conversations, friends). Each tab is
 * a fragment in one container, and navigateTo shows or hides it, holding back the switch until the
 * activity is resumed. The activity finds each fragment only through the reference the fragment
 * hands back in its attach callback. Through that reference it forwards search text, controller
 * events, local broadcasts and tab selection to the fragment of the selected tab. A floating
 * action menu changes its buttons per tab and asks for permissions before starting calls, channel
 * creation or the nearby-user list. onCreate first passes several registration gates, and each one
 * can finish the activity before any view exists.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ChannelListFragment;
import tv.ip.my.fragments.ConversationListFragment;
import tv.ip.my.fragments.FriendsListFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.util.BottomNavigationButton;
import tv.ip.my.util.NotificationParams;
import tv.ip.myheart.MyHeartJni;
import tv.ip.permission.PermissionListener;

/**
 * Implements PhoneStatePermissionListener so the phone-state explanation fragment can report its
 * closing, which triggers the real READ_PHONE_STATE request.
 */
public class MyMainActivity extends MyBaseActivity implements PhoneStatePermissionFragment.PhoneStatePermissionListener {
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MyMainActivity";
    /**
     * Request codes for showUserListToResult, matched again in onActivityResult: the chat one
     * picks a single user, the call one picks several.
     */
    private static final int ACTION_CHOSE_USER_TO_CHAT = 1;
    private static final int ACTION_CHOSE_USER_TO_CALL = 2;
    /**
     * Created in the constructor, registered with LocalBroadcastManager in onCreate under fixed
     * action names, and unregistered in onDestroy.
     */
    private BroadcastReceiver mRequestEnterChannelReceiver, mSearchReceiver, mSetLocationReceiver, mSetCurrentTabReceiver, mCloseDrawerReceiver;
    private Toolbar appBar;
    private Menu mMenu;
    private View mConnectionInfo;
    private TextView mTxtConnectionInfo;
    private ViewGroup mSearchBar;
    private EditText mSearchInput;
    private DrawerLayout drawerLayout;
    private ProfileNavigationMenu profileNavigationMenu;
    private SimpleDraweeView imgMenuAvatar;
    private FloatingActionMenu mBtnFloatActionMenu;
    private FloatingActionButton mBtnLive;
    private FloatingActionButton mBtnVideoConference;
    private FloatingActionButton mBtnAudioConference;
    private FloatingActionButton mBtnSearchPeople;
    private FloatingActionButton mBtnLookAround;
    private FloatingActionButton mBtnInvitePeople;
    private FloatingActionButton mBtnNewConversation;
    private FloatingActionButton mBtnNewBroadcast;
    private FloatingActionButton mBtnNewGroup;
    private BottomNavigationButton navChannelsBtn;
    private BottomNavigationButton navPeopleBtn;
    private BottomNavigationButton navConversationBtn;
    /**
     * Set by the live and video-conference buttons just before they request camera and microphone.
     * mAudioAndVideoPermissionListener reads it on grant to choose between createChannel and
     * createConference(false), so it must be written before requestPermission runs.
     */
    private boolean mRequestForLiveStream = false;

    /**
     * Tab shown now. navigateTo reads it to hide the previous fragment before overwriting it, and
     * the search and menu code use it to pick which fragment gets the call.
     */
    private TabIndex selectedTab = TabIndex.CHANNELS;
    /**
     * Tab that navigateTo recorded while the activity was not resumed. onResume replays it once
     * and then resets it to null.
     */
    private TabIndex needNavigateToOnResume = null;

    /**
     * Null until the channel fragment attaches and calls onChannelFragmentAttach; every forward to
     * it checks for null first, and the tag finds it in the FragmentManager.
     */
    private MainFragmentsInterface channelFragment;
    private final String CHANNEL_TAG = "CHANNEL_LIST_TAG";

    private MainFragmentsInterface conversationFragment;
    private final String CHAT_TAG = "CONVERSATION_LIST_TAG";

    private MainFragmentsInterface friendsFragment;
    private final String FRIEND_TAG = "FRIEND_LIST_TAG";

    /**
     * Handler and runnable that debounce the unread-conversation badge. new Handler() with no
     * argument binds to the looper of the thread that constructs the activity.
     */
    private Handler updateConversationBadgeHandler;
    private Runnable updateConversationBadgeRunnable;

    private PermissionListener mLocationPermissionListener;
    private PermissionListener mAudioPermissionListener;
    private PermissionListener mAudioAndVideoPermissionListener;

    /**
     * Builds every listener and receiver up front. Their bodies read views that onCreate assigns
     * later, such as the badge button, the drawer and the action menu.
     */
    public MyMainActivity() {
        updateConversationBadgeHandler = new Handler();
        updateConversationBadgeRunnable = new Runnable() {
            @Override
            public void run() {
                // Drops any other queued copy of this runnable, so one burst of requests
                // recomputes the badge only once.
                updateConversationBadgeHandler.removeCallbacks(updateConversationBadgeRunnable);

                int unreadCount = MyDatabaseHelper.getInstance().getUnreadConversationsCount();

                // The badge shows at most two digits: 150 unread conversations display as 99.
                if (unreadCount > 99) {
                    unreadCount = 99;
                }

                navConversationBtn.setBadgeValue(unreadCount);

                // Refreshes the launcher icon badge whenever the in-app badge changes.
                mAppController.updateIconBadgeCounter();
            }
        };

        mRequestEnterChannelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing extra yields null, and the exception from isEmpty is caught below,
                    // so such a broadcast is only logged and ignored. An empty name is skipped.
                    String channel = intent.getStringExtra("EXTRA_CHANNEL");
                    if (!channel.isEmpty()) {
                        requestEnterChannel(channel, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mSetLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Missing extras default to 0.0. Note the argument order: setLocation takes
                    // latitude first, then longitude.
                    double longitude = intent.getDoubleExtra("EXTRA_LONGITUDE", 0.0);
                    double latitude = intent.getDoubleExtra("EXTRA_LATITUDE", 0.0);
                    mAppController.setLocation(latitude, longitude);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mSetCurrentTabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_TAB is a TabIndex ordinal: 0 is CHANNELS, 1 is CHAT and 2 is FRIENDS. A
                // missing extra gives CHANNELS, and the value must stay within 0–2.
                int tab = intent.getIntExtra("EXTRA_TAB", 0);
                navigateTo(TabIndex.values()[tab]);
                // Reloads the conversation list with null params and schedules the badge refresh
                // one second later.
                if (conversationFragment != null) {
                    conversationFragment.updateConversation(null);
                }
                setupConversationBadge();
            }
        };

        mCloseDrawerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The false argument closes the drawer without animation.
                drawerLayout.closeDrawer(GravityCompat.START, false);
            }
        };

        mSearchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_ACTION codes: 1 opens the search bar, but only while resumed; 2 closes it
                // and restores the app bar; 3 empties the query. A missing extra (0) and any other
                // value do nothing.
                switch (intent.getIntExtra("EXTRA_ACTION", 0)) {
                    case 1:
                        if (isResumed) {
                            showSearchBar();
                        }
                        break;
                    case 2:
                        showAppBar();
                        break;
                    case 3:
                        clearSearch();
                        break;
                }
            }
        };

        // On grant, a user who already shares location goes straight to the nearby-user list;
        // otherwise showLocationDialog asks first. Denial does nothing.
        mLocationPermissionListener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                if (mAppController.getAppSettings().getUserInfo().isSharingLocation()) {
                    Intent intent = new Intent(MyMainActivity.this, MyNearbyUserList.class);
                    startActivity(intent);

                    mBtnFloatActionMenu.close(true);
                } else {
                    showLocationDialog();
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        };

        // Microphone-only grant starts an audio-only conference. Denial does nothing.
        mAudioPermissionListener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                createConference(true);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        };

        // Shared by the live and video-conference buttons, because both need the camera and the
        // microphone; mRequestForLiveStream tells them apart.
        mAudioAndVideoPermissionListener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                if (mRequestForLiveStream)
                    createChannel();
                else
                    createConference(false);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        // The sponsor controller restarts whether the phone-state permission is granted or denied,
        // so the request never blocks it.
        permissionPhoneStateListener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                mAppController.restartSponsorController();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                mAppController.restartSponsorController();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LOGTIMEEXEC", " MainActivity onCreate start " + System.currentTimeMillis());


        // Passing null stops the framework from restoring saved fragments, so navigateTo adds the
        // tab fragments afresh; savedInstanceState itself is still checked further down.
        super.onCreate(null);

        // Each gate below launches another screen, finishes, and returns before setContentView.
        // After such an exit no view is assigned and no receiver is registered.
        if (MyHeartJni.global_failure == 1) {
            redirectToMissingPlatform();
            return;
        }

        if (!mAppController.isRegistered()) {
            redirectToRegistration();
            return;
        }

        // Outside TV mode, a missing accepted-terms record sends the user back to registration.
        if (!AppSettings.IsTv()) {
            String acceptedTermsVersion = MyDatabaseHelper.getInstance().getConfigStringValue("accepted_terms_version");
            if (acceptedTermsVersion == null) {
                redirectToRegistration();
                return;
            }
        }

        mAppController.setCredentials();

        // Non-guest users need a non-empty user name; a null or empty one means registration is
        // incomplete.
        if (!mAppController.getAppSettings().isTv()) {
            if (!mAppController.isGuest() && (mAppController.getAppSettings().getUserInfo().getUserName() == null || mAppController.getAppSettings().getUserInfo().getUserName().isEmpty())) {
                redirectToRegistration();
                return;
            }
        }

        // Only a fresh creation sets the state here; onResume sets MAIN again on every resume.
        if (savedInstanceState == null)
            mAppController.setCurrentState(AppController.AppState.MAIN);

        // The tutorial opens on top when its flag is unset, while this activity keeps building its
        // UI underneath. The flag is not written here.
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
        boolean tutorialViewed = prefs.getBoolean("tutorial_viewed", false);
        if (!tutorialViewed) {
            Intent intent = new Intent(this, MyTutorial.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_my_main);

        // Lets the screen show over the lock screen, dismiss the keyguard and turn the display on.
        // onResume later keeps or clears these flags depending on whether a channel is set.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Senders must broadcast exactly these action strings through LocalBroadcastManager to
        // reach the receivers built in the constructor.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestEnterChannelReceiver, new IntentFilter("REQUEST_ENTER_CHANNEL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSearchReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetLocationReceiver, new IntentFilter("SET_LOCATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetCurrentTabReceiver, new IntentFilter("SET_CONVERSATION_TAB"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseDrawerReceiver, new IntentFilter("CLOSE_DRAWER_VIEW"));

        // The push token is checked only when Play services are usable. checkPlayServices may also
        // finish the activity, and onCreate still runs to the end after that.
        if (checkPlayServices()) {
            checkPushToken();
        }

        mSearchBar = findViewById(R.id.search_bar);

        mConnectionInfo = findViewById(R.id.connecting_info);
        mTxtConnectionInfo = findViewById(R.id.connecting_info_txt);

        mSearchInput = findViewById(R.id.search_input);

        // Acts on the key-up of center or enter. A non-empty query goes to the selected tab's
        // fragment with submit=true and the keyboard hides; an empty query clears the search.
        // Returning false lets the EditText handle the key as well.
        mSearchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        if (mSearchInput.length() > 0) {
                            if (channelFragment != null && selectedTab == TabIndex.CHANNELS) {
                                channelFragment.applyFilter(mSearchInput.getText().toString(), true);
                            } else if (conversationFragment != null && selectedTab == TabIndex.CHAT) {
                                conversationFragment.applyFilter(mSearchInput.getText().toString(), true);
                            } else if (friendsFragment != null && selectedTab == TabIndex.FRIENDS) {
                                friendsFragment.applyFilter(mSearchInput.getText().toString(), true);
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                        } else {
                            clearSearch();
                        }
                    }
                }
                return false;
            }
        });

        // The same submit logic for the IME Done action; other actions fall through untouched.
        // Returning false keeps the default editor handling.
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (mSearchInput.length() > 0) {
                            if (channelFragment != null && selectedTab == TabIndex.CHANNELS) {
                                channelFragment.applyFilter(mSearchInput.getText().toString(), true);
                            } else if (conversationFragment != null && selectedTab == TabIndex.CHAT) {
                                conversationFragment.applyFilter(mSearchInput.getText().toString(), true);
                            } else if (friendsFragment != null && selectedTab == TabIndex.FRIENDS) {
                                friendsFragment.applyFilter(mSearchInput.getText().toString(), true);
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                        } else {
                            clearSearch();
                        }
                }
                return false;
            }
        });

        // Filters live as the user types, with submit=false. When the text becomes empty it calls
        // clearSearch, whose length check keeps the setText("") inside it from looping back here.
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
                if (text.length() > 0 && channelFragment != null && selectedTab == TabIndex.CHANNELS) {
                    channelFragment.applyFilter(text, false);
                } else if (text.length() > 0 && conversationFragment != null && selectedTab == TabIndex.CHAT) {
                    conversationFragment.applyFilter(text, false);
                } else if (text.length() > 0 && friendsFragment != null && selectedTab == TabIndex.FRIENDS) {
                    friendsFragment.applyFilter(text, false);
                } else if (text.length() == 0) {
                    clearSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // The title is blanked and the toolbar becomes the support action bar, so
        // onCreateOptionsMenu inflates menu_main into it.
        appBar = findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setTitle("");
            setSupportActionBar(appBar);
        }

        ImageButton btnCloseSearch = findViewById(R.id.btn_close_search);
        if (btnCloseSearch != null) {
            // The close button leaves search mode entirely through showAppBar.
            btnCloseSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppBar();
                }
            });
        }

        ImageButton btnClearSearch = findViewById(R.id.btn_clear_search);
        if (btnClearSearch != null) {
            // The first press empties a non-empty query; a press on an already empty field closes
            // the search bar.
            btnClearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchInput.getText().length() > 0) {
                        clearSearch();
                    } else {
                        showAppBar();
                    }
                }
            });
        }

        drawerLayout = findViewById(R.id.root);

        profileNavigationMenu = findViewById(R.id.profile_navigation_menu);

        imgMenuAvatar = findViewById(R.id.avatar);

        // Tapping the avatar opens the profile drawer from the start edge.
        imgMenuAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        mBtnFloatActionMenu = findViewById(R.id.btn_floating_action_menu);
        mBtnLive = findViewById(R.id.btn_live);
        mBtnVideoConference = findViewById(R.id.btn_video_conference);
        mBtnAudioConference = findViewById(R.id.btn_audio_conference);
        mBtnSearchPeople = findViewById(R.id.btn_search_people);
        mBtnLookAround = findViewById(R.id.btn_look_around);
        mBtnInvitePeople = findViewById(R.id.btn_invite_people);
        mBtnNewConversation = findViewById(R.id.btn_new_chat);
        mBtnNewBroadcast = findViewById(R.id.btn_new_broadcast);
        mBtnNewGroup = findViewById(R.id.btn_new_group);

        // While the menu is open its backdrop is clickable, and a tap anywhere on it closes the
        // menu. Once closed, it stops being clickable so touches reach the content below. The
        // click listener is set again on every open.
        mBtnFloatActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    mBtnFloatActionMenu.setClickable(true);
                    mBtnFloatActionMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBtnFloatActionMenu.close(true);
                        }
                    });
                } else {
                    mBtnFloatActionMenu.setClickable(false);
                }
            }
        });

        // The flag must be true before the permission request, because the grant callback reads
        // it.
        mBtnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestForLiveStream = true;
                requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
                mBtnFloatActionMenu.close(true);
            }
        });

        // Uses the microphone-only listener and leaves mRequestForLiveStream untouched.
        mBtnAudioConference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
                mBtnFloatActionMenu.close(true);
            }
        });

        mBtnVideoConference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestForLiveStream = false;
                requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
                mBtnFloatActionMenu.close(true);
            }
        });

        // Opens the single-choice user picker; the chosen user reaches onActivityResult under
        // ACTION_CHOSE_USER_TO_CHAT.
        mBtnNewConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserListToResult(ACTION_CHOSE_USER_TO_CHAT);
                mBtnFloatActionMenu.close(true);
            }
        });

        // Broadcast and group creation use the same activity; only EXTRA_IS_BROADCAST set to true
        // marks a broadcast.
        mBtnNewBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyMainActivity.this, MyGroupProfileActivity.class);
                intent.putExtra("EXTRA_IS_BROADCAST", true);
                startActivity(intent);
                mBtnFloatActionMenu.close(true);
            }
        });

        mBtnNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyMainActivity.this, MyGroupProfileActivity.class);
                startActivity(intent);
                mBtnFloatActionMenu.close(true);
            }
        });

        // Asks for coarse and fine location together; the outcome is handled by
        // mLocationPermissionListener.
        mBtnLookAround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(mLocationPermissionListener, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                mBtnFloatActionMenu.close(true);
            }
        });

        mBtnSearchPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyMainActivity.this, MySearchUserList.class);
                startActivity(intent);
                mBtnFloatActionMenu.close(true);
            }
        });

        mBtnInvitePeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.onInviteToFriendClick(MyMainActivity.this);
                mBtnFloatActionMenu.close(true);
            }
        });

        navChannelsBtn = findViewById(R.id.nav_channels_btn);
        navConversationBtn = findViewById(R.id.nav_conversation_btn);
        navPeopleBtn = findViewById(R.id.nav_people_btn);

        navChannelsBtn.setIcon(R.drawable.ic_list_24dp);
        navChannelsBtn.setLabel(getString(R.string.nav_channels_label));

        navConversationBtn.setIcon(R.drawable.ic_chat_white_24dp);
        navConversationBtn.setLabel(getString(R.string.nav_conversation_label));

        navPeopleBtn.setIcon(R.drawable.ic_people_black_24dp);
        navPeopleBtn.setLabel(getString(R.string.nav_people_label));


        // canChangeTab ignores taps until the fragment of the current tab has attached.
        navChannelsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canChangeTab()) {
                    navigateTo(TabIndex.CHANNELS);
                }
            }
        });

        navConversationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canChangeTab()) {
                    navigateTo(TabIndex.CHAT);
                }
            }
        });

        navPeopleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canChangeTab()) {
                    navigateTo(TabIndex.FRIENDS);
                }
            }
        });

        // Called explicitly because navigateTo may only record the tab if the activity is not yet
        // resumed, and would then skip setFloatButtons.
        navigateTo(TabIndex.CHANNELS);
        setFloatButtons(TabIndex.CHANNELS);

        // Clears read notice messages and channel media temp files on every creation of the main
        // screen.
        mAppController.getUserDetails();

        MyDatabaseHelper.getInstance().removeReadNoticeMessages();
        mAppController.deleteAllChannelsMediaTempFiles();

        // Starts in app-bar mode: search bar hidden, query cleared, keyboard hidden.
        showAppBar();

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            // Opening the drawer pops one back-stack entry, for example a profile added by
            // showProfile, so no overlay stays on top of the tabs.
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                profileNavigationMenu.onOpened();
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                profileNavigationMenu.onClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                profileNavigationMenu.onStateChanged(newState);
            }
        });

        Log.d("LOGTIMEEXEC", " MainActivity onCreate end " + System.currentTimeMillis());

    }

    @Override
    public void onResume() {

        Log.d("LOGTIMEEXEC", " MainActivity onResume start " + System.currentTimeMillis());

        // The open_conversations preference asks for the chat tab to open. It is removed below
        // only once that request is honored.
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
        boolean openConversations = prefs.getBoolean("open_conversations", false);

        Log.d("LOGTIMEEXEC", " MainActivity onResume before super " + System.currentTimeMillis());

        super.onResume();

        Log.d("LOGTIMEEXEC", " MainActivity onResume after super " + System.currentTimeMillis());

        // mMenu is null until onCreateOptionsMenu runs, which can come after the first resume;
        // that method applies the same rules itself. The options item shows for any role past the
        // first UserRole constant.
        if (mMenu != null) {
            if (mAppController.getUserRole().ordinal() > 0) {
                mMenu.findItem(R.id.menu_options).setVisible(true);
            } else {
                mMenu.findItem(R.id.menu_options).setVisible(false);
            }

            MenuItem itemNotification = mMenu.findItem(R.id.menu_notifications);
            if (MyDatabaseHelper.getInstance().hasNewInvites()) {
                itemNotification.setIcon(R.drawable.ic_notifications_active_white_24px);
            } else {
                itemNotification.setIcon(R.drawable.ic_notifications_white_24px);
            }
        }

        // The connection banner is used only in DEBUG builds.
        if (mAppController.isConnected()) {
            if (AppController.DEBUG) {
                mConnectionInfo.setVisibility(View.GONE);
            }
        } else {
            if (AppController.DEBUG) {
                mConnectionInfo.setVisibility(View.VISIBLE);
                // Locale.ENGLISH keeps the port in ASCII digits, so port 6667 prints as "6667"
                // whatever the device locale.
                mTxtConnectionInfo.setText(String.format(Locale.ENGLISH, "%s %s:%d", getString(R.string.connecting), mAppController.getDefaultIrmServer(), mAppController.getDefaultIrmServerPort()));
            }
        }

        // The wake and lock-screen flags stay on only while the controller holds a non-empty
        // channel.
        if (mAppController.getChannel() != null && !mAppController.getChannel().isEmpty()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }


        mAppController.setCurrentState(AppController.AppState.MAIN);

        // Honored only when the controller's current activity is this class, compared by canonical
        // name ignoring case; otherwise the preference stays for a later resume.
        if (openConversations) {
            if (
                    mAppController.getCurrentActivity() != null
                            && mAppController.getCurrentActivity().getClass().getCanonicalName().equalsIgnoreCase(MyMainActivity.class.getCanonicalName())
                    ) {

                // Replayed below in place of a tab still pending from onCreate, so the chat tab
                // is the one that shows.
                needNavigateToOnResume = TabIndex.CHAT;
                if (conversationFragment != null) {
                    conversationFragment.updateConversation(null);
                }

                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("open_conversations");
                ed.apply();
            }
        }
        // Updates the badge right away on resume instead of waiting one second.
        setupConversationBadge(true);

        // Resetting to null afterwards stops a later resume from navigating again.
        if (needNavigateToOnResume != null) {
            navigateTo(needNavigateToOnResume);
            needNavigateToOnResume = null;
        }

        mAppController.loadServicesPendingMessages(false);

        // Satellite-optimized mode hides the people tab and the action menu; showActionMenu checks
        // the same setting again.
        if (mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            navPeopleBtn.setVisibility(View.GONE);
            hideActionMenu();
        } else {
            navPeopleBtn.setVisibility(View.VISIBLE);
            showActionMenu();
        }

        // The explanation fragment is shown first; the real permission request follows when it
        // closes.
        if (mAppController.needRestartSponsorController()) {
            requestPhoneStatePermission();
        }

        // The avatar is reloaded on each resume so profile changes made elsewhere appear.
        imgMenuAvatar.setImageURI(mAppController.getAppSettings().getUserAvatarThumbUri(mAppController.getAppSettings().getUserInfo().getNick()));
        profileNavigationMenu.updateAvatar();


        Log.d("LOGTIMEEXEC", " MainActivity onResume end " + System.currentTimeMillis());

    }

    /**
     * Default path: the badge is refreshed after a one-second delay.
     */
    public void setupConversationBadge() {
        setupConversationBadge(false);
    }

    /**
     * Cancels any pending refresh and then posts a new one. Calls at 0, 0.4 and 0.9 s collapse
     * into a single database count near 1.9 s. showInstantly still posts to the queue instead of
     * running inline.
     */
    public void setupConversationBadge(boolean showInstantly) {
        updateConversationBadgeHandler.removeCallbacks(updateConversationBadgeRunnable);

        if (showInstantly) {
            updateConversationBadgeHandler.post(updateConversationBadgeRunnable);
        } else {
            updateConversationBadgeHandler.postDelayed(updateConversationBadgeRunnable, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestEnterChannelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSearchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetLocationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetCurrentTabReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseDrawerReceiver);
    }

    /**
     * Stores the menu so that onResume and the event handler can later change the bell icon and
     * the options item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;

        MenuItem itemNotification = mMenu.findItem(R.id.menu_notifications);
        if (mMenu != null && MyDatabaseHelper.getInstance().hasNewInvites()) {
            itemNotification.setIcon(R.drawable.ic_notifications_active_white_24px);
        } else {
            itemNotification.setIcon(R.drawable.ic_notifications_white_24px);
        }

        if (mAppController.getUserRole().ordinal() > 0) {
            menu.findItem(R.id.menu_options).setVisible(true);
        } else {
            menu.findItem(R.id.menu_options).setVisible(false);
        }

        return true;
    }

    /**
     * The chosen action runs first, and the superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_change_environment) {
            changeServers();
        } else if (id == R.id.menu_notifications) {
            startActivity(new Intent(this, MyNotificationListActivity.class));
        } else if (id == R.id.menu_about) {
            // versionCode stays 0 if the package lookup fails. With app version "A" and code 42
            // the text reads "<version label>: A revision: 42", then " [DEBUG]" in debug builds,
            // then " [X264]" in every build.
            int versionCode = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pInfo.versionCode;

            } catch (Exception e) {
                e.printStackTrace();
            }
            String version = String.format("%s: %s revision: %d", getResources().getString(R.string.version), mAppController.getAppSettings().getAppVersion(), versionCode);

            if (AppController.DEBUG) {
                version += " [DEBUG]";
            }

            version += " [X264]";

            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setMessage(version)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } else if (id == R.id.menu_log) {
            startActivity(new Intent(this, LogActivity.class));
        } else if (id == R.id.menu_clear_cache) {
            // Clears both the on-disk cache and the image cache.
            AppController.deleteCache(this);
            AppController.clearImageCache();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both redirect helpers finish this activity after launching the next screen, so it is not
     * left on the back stack.
     */
    private void redirectToRegistration() {
        loadRegistrationActivity();
        finish();
    }

    private void redirectToMissingPlatform() {
        loadMissingPlatform();
        finish();
    }

    /**
     * Enable turns location sharing on, raises the inherited mOpenLookAround flag and calls
     * updateLocation. Cancel leaves sharing off and the nearby list closed.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enable_location));

        builder.setMessage(getString(R.string.enable_location_message));
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAppController.getAppSettings().getUserInfo().setIsSharingLocation(true, true);
                mOpenLookAround = true;
                updateLocation();

                mBtnFloatActionMenu.close(true);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Relays AppController callbacks to this screen's views and fragments. Several callbacks touch
     * views that onCreate assigns.
     */
    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this) {
            @Override
            public void onStartingEngine() {
                // Connection progress text appears only in DEBUG builds.
                if (AppController.DEBUG) {
                    mConnectionInfo.setVisibility(View.VISIBLE);
                    mTxtConnectionInfo.setText(String.format("%s %s:%d", getString(R.string.connecting), mAppController.getDefaultIrmServer(), mAppController.getDefaultIrmServerPort()));
                }
            }

            @Override
            public void onStartingSignedIn() {

                if (AppController.DEBUG) {
                    mConnectionInfo.setVisibility(View.VISIBLE);
                    mTxtConnectionInfo.setText(String.format("%s %s:%d", getString(R.string.authenticating), mAppController.getDefaultIrmServer(), mAppController.getDefaultIrmServerPort()));
                }
            }

            // The debug banner hides 15 s after sign-in. A channel the controller still holds is
            // then requested again, with the same value in both arguments; the broadcast path
            // passes null as the second.
            @Override
            public void onUserSignedIn(long elapsedTime) {
                super.onUserSignedIn(elapsedTime);

                if (AppController.DEBUG) {
                    mTxtConnectionInfo.setText(String.format("connected %s:%d in: %dms", mAppController.getDefaultIrmServer(), mAppController.getDefaultIrmServerPort(), elapsedTime));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionInfo.setVisibility(View.GONE);
                        }
                    }, 15000);
                }

                String pendingChannel = mAppController.getChannel();
                if (pendingChannel != null) {
                    requestEnterChannel(pendingChannel, pendingChannel);
                }
            }

            // Channel-list events reach the fragment only after it has attached; earlier events
            // are dropped.
            @Override
            public void onStartChannelListLoad(boolean refresh) {
                if (channelFragment != null) {
                    channelFragment.applyRefreshing(refresh, true);
                }
            }

            @Override
            public void onChannelList(boolean animate) {
                if (channelFragment != null) {
                    channelFragment.onChannelListLoaded(animate);
                }
            }

            // Chat without a conference id updates the conversation list and the badge, while
            // conference chat is ignored here. Invites refresh the bell icon. For CTCP, the ack
            // strings are checked before TYPING and RECORDING, so text that contains an ack counts
            // as a status update. Relation results go to the friends fragment.
            @Override
            public void onNotification(NotificationParams data) {
                if (data.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT) {

                    if (data.getConferenceId() == null) {
                        updatePrivateMessages(data);
                    }
                } else if (data.getType() == NotificationParams.NotificationType.N0TIFICATION_INVITE) {
                    if (mMenu != null) {
                        MenuItem itemInvite = mMenu.findItem(R.id.menu_notifications);
                        if (MyDatabaseHelper.getInstance().hasNewInvites()) {
                            itemInvite.setIcon(R.drawable.ic_notifications_active_white_24px);
                        } else {
                            itemInvite.setIcon(R.drawable.ic_notifications_white_24px);
                        }
                    }
                } else if (data.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP) {
                    if (data.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgAck()) || data.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadAck()) || data.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadRangeAck())) {
                        updatePrivateMessagesStatus(data);
                    } else if (data.getText().contains("TYPING")) {
                        updatePrivateMessagesTyping(data);
                    } else if (data.getText().contains("RECORDING")) {
                        updatePrivateMessagesRecording(data);
                    }

                } else if (data.getType() == NotificationParams.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM) {
                    updateFriendsView(data);
                }
            }

            // The fragment receives the status as its NotificationStatus ordinal.
            @Override
            public void onPrivateMessageStatusChange(long conversationId, NotificationParams.NotificationStatus status, boolean showWarning) {
                updatePrivateMessagesStatus(conversationId, status.ordinal(), showWarning);
            }

            @Override
            public void onGroupListUpdated() {
                updatePrivateMessages(null);
            }

            // A user's presence change refreshes the conversation and friends fragments.
            @Override
            public void onUserISOFF(String nick) {
                updatePrivateMessagesOffline(nick);
                updateFriends();
            }

            @Override
            public void onUserISON(String nick) {
                updatePrivateMessagesOnline(nick);
                updateFriends();
            }

            // These callbacks delegate to helpers inherited from the base activity.
            @Override
            public void onOffline() {
                MyMainActivity.this.appControllerEventsOnOffline();
            }

            @Override
            public void onDisconnected() {
                MyMainActivity.this.appControllerEventsOnDisconnected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams data) {
                MyMainActivity.this.appControllerEventsOnMASRequestStarted(data);
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                MyMainActivity.this.deprecatedAppVersionDetected();
            }

            // The base handler runs first. For user-info results, any role other than "user"
            // (case-insensitive) becomes ADMIN and shows the options item, and the raw role is
            // saved as "user_role". A missing "role" changes nothing, and parse or cast errors are
            // caught and logged.
            @Override
            public void onMASRequestCompleted(NotificationParams data) {
                MyMainActivity.this.appControllerEventsOnMASRequestCompleted(data);

                if (data.getType() == NotificationParams.NotificationType.NOTIFICATION_GET_USER_INFO) {
                    try {
                        JSONObject userData = (JSONObject) data.getData();
                        if (userData.has("role")) {
                            String role = userData.getString("role");
                            MyDatabaseHelper.getInstance().setConfigValue("user_role", role);
                            if (!role.equalsIgnoreCase("user")) {
                                mAppController.setUserRole(AppController.UserRole.ADMIN);
                                if (mMenu != null) {
                                    mMenu.findItem(R.id.menu_options).setVisible(true);
                                }
                            } else {
                                mAppController.setUserRole(AppController.UserRole.USER);
                                if (mMenu != null) {
                                    mMenu.findItem(R.id.menu_options).setVisible(false);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                MyMainActivity.this.showSponsorInfo(showNotification, isSponsored, operator, true);
            }


            // The restart need is checked again before the explanation fragment is shown.
            @Override
            public void needRestartSponsor() {
                if (mAppController.needRestartSponsorController()) {
                    MyMainActivity.this.requestPhoneStatePermission();
                }
            }

            // Repeats the Play services and push token check once user info arrives.
            @Override
            public void onGetUserInfo() {
                if (MyMainActivity.this.checkPlayServices()) {
                    MyMainActivity.this.checkPushToken();
                }
            }
        };
    }

    /**
     * Enters search mode: hides the action menu and the app bar, focuses the input with an
     * implicit keyboard, and tells the selected fragment.
     */
    private void showSearchBar() {
        mBtnFloatActionMenu.setVisibility(View.GONE);
        appBar.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.VISIBLE);
        mSearchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);

        if (selectedTab == TabIndex.CHANNELS) {
            if (channelFragment != null) channelFragment.searchBarOpened();
        } else if (selectedTab == TabIndex.CHAT) {
            if (conversationFragment != null) conversationFragment.searchBarOpened();
        } else if (selectedTab == TabIndex.FRIENDS) {
            if (friendsFragment != null) friendsFragment.searchBarOpened();
        }
    }

    /**
     * Leaves search mode. clearSearch runs before searchBarClosed, so the fragment already sees an
     * empty query when it is told the bar closed.
     */
    private void showAppBar() {
        mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        mSearchBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);

        clearSearch();

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);

        if (selectedTab == TabIndex.CHANNELS) {
            if (channelFragment != null) channelFragment.searchBarClosed();
        } else if (selectedTab == TabIndex.CHAT) {
            if (conversationFragment != null) conversationFragment.searchBarClosed();
        } else if (selectedTab == TabIndex.FRIENDS) {
            if (friendsFragment != null) friendsFragment.searchBarClosed();
        }
    }

    /**
     * Calls setText only when text exists. The text watcher reacts to the emptying by calling this
     * again, and the guard ends that second pass.
     */
    private void clearSearch() {
        if (mSearchInput.getText().length() > 0) {
            mSearchInput.setText("");
        }
        if (selectedTab == TabIndex.CHANNELS) {
            if (channelFragment != null) channelFragment.clearSearch();
        } else if (selectedTab == TabIndex.CHAT) {
            if (conversationFragment != null) conversationFragment.clearSearch();
        } else if (selectedTab == TabIndex.FRIENDS) {
            if (friendsFragment != null) friendsFragment.clearSearch();
        }
    }

    private void updateFriends() {
    }

    private void updateFriendsView(NotificationParams data) {
        if (friendsFragment != null) {
            friendsFragment.updateFriends(data);
        }
    }

    /**
     * Each conversation update also schedules the debounced badge refresh.
     */
    private void updatePrivateMessages(NotificationParams data) {
        if (conversationFragment != null) {
            conversationFragment.updateConversation(data);
        }
        setupConversationBadge();
    }

    private void updatePrivateMessagesStatus(NotificationParams data) {
        if (conversationFragment != null) {
            conversationFragment.updateConversationStatus(data);
        }
        setupConversationBadge();
    }

    private void updatePrivateMessagesStatus(long conversationId, int status, boolean showWarning) {
        if (conversationFragment != null) {
            conversationFragment.updateConversationStatus(conversationId, status, showWarning);
        }
        setupConversationBadge();
    }

    /**
     * Typing and recording indicators need only a redraw of the conversation list.
     */
    private void updatePrivateMessagesTyping(NotificationParams data) {
        if (conversationFragment != null) {
            conversationFragment.refreshView();
        }
    }

    private void updatePrivateMessagesRecording(NotificationParams data) {
        if (conversationFragment != null) {
            conversationFragment.refreshView();
        }
    }

    private void updatePrivateMessagesOffline(String nick) {
        if (conversationFragment != null) {
            conversationFragment.refreshView();
        }
        if (friendsFragment != null) {
            friendsFragment.refreshView();
        }
    }

    private void updatePrivateMessagesOnline(String nick) {
        if (conversationFragment != null) {
            conversationFragment.refreshView();
        }
        if (friendsFragment != null) {
            friendsFragment.refreshView();
        }
    }

    /**
     * EXTRA_TYPE is fixed at 1. Calls allow several users and an empty selection; chat allows
     * exactly one. The action doubles as the request code.
     */
    private void showUserListToResult(int action) {
        Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 1);

        if (action == ACTION_CHOSE_USER_TO_CALL) {
            intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
            intent.putExtra("ACTION_CHOSE_MULTIPLE_ALLOW_EMPTY", true);
        } else {
            intent.putExtra("ACTION_CHOSE", true);
        }
        startActivityForResult(intent, action);
    }

    /**
     * Chat results need a non-empty nick before a private message screen opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ACTION_CHOSE_USER_TO_CHAT && resultCode == Activity.RESULT_OK) {
            String targetUserNick = intent.getStringExtra("nick");
            String targetUserNameTxt = intent.getStringExtra("name");

            if (targetUserNick != null && !targetUserNick.isEmpty()) {
                Intent i = new Intent(MyMainActivity.this, MyPrivateMessageActivity.class);
                i.putExtra("EXTRA_TARGET_USER", targetUserNick);
                startActivity(i);
            }
        } else if (requestCode == ACTION_CHOSE_USER_TO_CALL && resultCode == Activity.RESULT_OK) {
            // "users" holds a JSON array of strings: ["a","b"] yields the list [a, b]. Entries
            // parsed before a JSON error stay in the list, and a missing extra leaves it empty;
            // the call starts in every case.
            List<String> users = new ArrayList<>();
            String tmpUsers = intent.getStringExtra("users");
            // This braceless if governs the whole try block that follows.
            if (tmpUsers != null)
            try {
                JSONArray jsonArray = new JSONArray(tmpUsers);
                for (int i = 0; i < jsonArray.length(); i++) {
                    users.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mAppController.createAndStartCall(this, users);

        }
    }

    /**
     * TV and Glass return false without checking. A resolvable problem shows the Play services
     * dialog, an unresolvable one finishes the activity, and only SUCCESS returns true.
     */
    private boolean checkPlayServices() {
        if (mAppController.getAppSettings().isTv() || mAppController.getAppSettings().isGlass()) {
            return false;
        }
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Skipped while finishing. The profile covers the whole root layout and gets a back-stack
     * entry, which opening the drawer or requestPhoneStatePermission pops; commitAllowingStateLoss
     * lets it run even after state is saved.
     */
    public void showProfile(String nick) {
        if (isFinishing()) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(nick))
                .addToBackStack("profile_fragment")
                .commitAllowingStateLoss();

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
    }

    /**
     * Back handles one thing at a time, in order: close the action menu, close search, close the
     * drawer, switch accounts when multi-login allows it, or else run the default back and shut
     * down the engine.
     */
    @Override
    public void onBackPressed() {
        if (mBtnFloatActionMenu.isOpened()) {
            mBtnFloatActionMenu.close(true);
        } else if (mSearchBar.getVisibility() == View.VISIBLE) {
            showAppBar();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (AppSettings.IsMultiLoginEnabled() && AppSettings.IsChangeAccountEnabled()) {
            mAppController.getAppSettings().setPushToken("");
            mAppController.getAppSettings().getUserInfo().setActive(false, true);
            mAppController.stopEngine();
            AppController.clearImageCache();
            MyDatabaseHelper.getInstance().setConfigValue("sip_server", mAppController.getDefaultIrmServer());
            MyDatabaseHelper.getInstance().setConfigValue("mas_server", mAppController.getDefaultMasServer());
            try {
                Intent mRegIntent;
                if (mAppController.getAppSettings().isGlass()) {
                    mRegIntent = new Intent(this, Class.forName("tv.ip.my.activities.GlassRegistrationActivity"));
                } else {
                    mRegIntent = new Intent(this, MyRegistrationActivity.class);
                }
                mRegIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mRegIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            try {
                finish();
            } catch (Exception e) {
            }
        } else {

            // Runs the default back first, then terminateEngine(true).
            super.onBackPressed();

            mAppController.terminateEngine(true);
        }
    }

    @Override
    public void onProfileClose() {
        if (friendsFragment != null) {
            friendsFragment.refreshView();
        }
    }

    /**
     * Hides all nine buttons and the menu, then shows the three that belong to the given tab
     * together with the menu; an unknown tab leaves everything hidden.
     */
    private void setFloatButtons(TabIndex page) {
        mBtnLive.setVisibility(View.GONE);
        mBtnAudioConference.setVisibility(View.GONE);
        mBtnVideoConference.setVisibility(View.GONE);

        mBtnSearchPeople.setVisibility(View.GONE);
        mBtnLookAround.setVisibility(View.GONE);
        mBtnInvitePeople.setVisibility(View.GONE);

        mBtnNewConversation.setVisibility(View.GONE);
        mBtnNewGroup.setVisibility(View.GONE);
        mBtnNewBroadcast.setVisibility(View.GONE);

        mBtnFloatActionMenu.setVisibility(View.GONE);

        if (page == TabIndex.CHANNELS) {
            mBtnLive.setVisibility(View.VISIBLE);
            mBtnAudioConference.setVisibility(View.VISIBLE);
            mBtnVideoConference.setVisibility(View.VISIBLE);

            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else if (page == TabIndex.FRIENDS) {
            mBtnSearchPeople.setVisibility(View.VISIBLE);
            mBtnLookAround.setVisibility(View.VISIBLE);
            mBtnInvitePeople.setVisibility(View.VISIBLE);

            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        } else if (page == TabIndex.CHAT) {
            mBtnNewBroadcast.setVisibility(View.VISIBLE);
            mBtnNewGroup.setVisibility(View.VISIBLE);
            mBtnNewConversation.setVisibility(View.VISIBLE);

            mBtnFloatActionMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the menu button with animation, whatever the mode.
     */
    public void hideActionMenu() {
        mBtnFloatActionMenu.hideMenuButton(true);
    }

    /**
     * Never shows the menu in satellite-optimized mode, so navigateTo cannot undo the hiding that
     * onResume does.
     */
    public void showActionMenu() {
        if (!mAppController.getAppSettings().optimizedForSatelliteNetwork()) {
            mBtnFloatActionMenu.showMenuButton(true);
        }
    }

    /**
     * Guests get the register dialog. Other users open the multi-user picker, and the audio-only
     * choice is stored before the picker returns.
     */
    private void createConference(boolean audioOnly) {
        if (mAppController.getAppSettings().getUserInfo().isGuest()) {
            dismissDialogs();
            mAppController.showRegisterDialog(this, getString(R.string.need_register_account_dialog_title));
        } else {
            showUserListToResult(ACTION_CHOSE_USER_TO_CALL);
            mAppController.setAudioOnly(audioOnly);
        }
    }

    /**
     * Guests get the register dialog instead of the channel creation screen.
     */
    private void createChannel() {
        if (mAppController.getAppSettings().getUserInfo().isGuest()) {
            dismissDialogs();
            mAppController.showRegisterDialog(this, getString(R.string.need_register_account_dialog_title));
        } else {
            startActivity(new Intent(this, MyCreateChannelActivity.class));
        }
    }


    /**
     * Before resume, only the last requested tab is kept. After resume a single transaction hides
     * the old tab's fragment and shows the new one, or adds it under its tag. onSelected and
     * scrollTop reach only a fragment that has already attached; one added by this commit attaches
     * later, because commits run asynchronously.
     */
    private void navigateTo(TabIndex tabResult) {
        if (!isResumed) {
            needNavigateToOnResume = tabResult;
            return;
        }
        Log.d(TAG, "navigateTo");
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment f;

        switch (selectedTab) {
            case CHANNELS:
                navChannelsBtn.setSelected(false);
                f = getSupportFragmentManager().findFragmentByTag(CHANNEL_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.hide(f);
                }
                break;
            case CHAT:
                navConversationBtn.setSelected(false);
                f = getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.hide(f);
                }
                break;

            case FRIENDS:
                navPeopleBtn.setSelected(false);
                f = getSupportFragmentManager().findFragmentByTag(FRIEND_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.hide(f);
                }
                break;
        }

        switch (tabResult) {
            case CHANNELS:
                navChannelsBtn.setSelected(true);
                f = getSupportFragmentManager().findFragmentByTag(CHANNEL_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.show(f);
                } else {
                    mFragmentTransaction.add(R.id.fragment_container, new ChannelListFragment(), CHANNEL_TAG);
                }
                if (channelFragment != null) {
                    channelFragment.onSelected();

                    // selectedTab still holds the old tab here, so this fires only when the
                    // current tab is tapped again and scrolls it to the top.
                    if (selectedTab == tabResult) channelFragment.scrollTop();
                }
                break;
            case CHAT:
                navConversationBtn.setSelected(true);
                f = getSupportFragmentManager().findFragmentByTag(CHAT_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.show(f);
                } else {
                    mFragmentTransaction.add(R.id.fragment_container, new ConversationListFragment(), CHAT_TAG);
                }
                if (conversationFragment != null) {
                    conversationFragment.onSelected();

                    if (selectedTab == tabResult) conversationFragment.scrollTop();
                }
                break;
            case FRIENDS:
                navPeopleBtn.setSelected(true);
                f = getSupportFragmentManager().findFragmentByTag(FRIEND_TAG);
                if (f != null && f.isAdded()) {
                    mFragmentTransaction.show(f);
                } else {
                    mFragmentTransaction.add(R.id.fragment_container, new FriendsListFragment(), FRIEND_TAG);
                }
                if (friendsFragment != null) {
                    friendsFragment.onSelected();

                    if (selectedTab == tabResult) friendsFragment.scrollTop();
                }
                break;
        }
        mFragmentTransaction.commitAllowingStateLoss();

        // Switching tabs while the search bar is open closes it.
        if (appBar.getVisibility() == View.GONE) {
            showAppBar();
        }
        setFloatButtons(tabResult);
        // Updated only after both switches, because the hide step needs the previous tab.
        selectedTab = tabResult;

        showActionMenu();
    }

    /**
     * Returns false while the current tab's fragment has not attached, so a tab switch cannot race
     * a fragment that is still being added.
     */
    private boolean canChangeTab() {
        if (selectedTab == TabIndex.CHANNELS && channelFragment == null) {
            return false;
        }

        if (selectedTab == TabIndex.CHAT && conversationFragment == null) {
            return false;
        }

        if (selectedTab == TabIndex.FRIENDS && friendsFragment == null) {
            return false;
        }

        return true;
    }

    /**
     * The attach callbacks are the only place these references are set; the fragments call them.
     */
    @Override
    public void onChannelFragmentAttach(MainFragmentsInterface channelFragment) {
        this.channelFragment = channelFragment;
    }

    public void onFriendsFragmentAttach(MainFragmentsInterface friendsFragment) {
        this.friendsFragment = friendsFragment;
    }

    public void onConversationFragmentAttach(MainFragmentsInterface conversationFragment) {
        this.conversationFragment = conversationFragment;
    }


    /**
     * The ordinals are part of the SET_CONVERSATION_TAB broadcast contract, so reordering these
     * constants changes which tab each number opens.
     */
    public enum TabIndex {
        CHANNELS,
        CHAT,
        FRIENDS
    }

    /**
     * Assigned in the constructor; both outcomes restart the sponsor controller.
     */
    PermissionListener permissionPhoneStateListener;


    /**
     * Pops one existing back-stack entry, such as a profile, so the explanation fragment does not
     * stack on top of it. It then adds the fragment over the root layout with its own back-stack
     * entry.
     */
    private void requestPhoneStatePermission() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment")
                .commitAllowingStateLoss();
    }

    /**
     * Requested only after the explanation fragment closes.
     */
    @Override
    public void onPhoneStatePermissionFragmentClose() {
        requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Every tab fragment implements the whole interface, but the activity calls each method only
     * where it applies: channel-list loading on channelFragment, friend updates on friendsFragment
     * and conversation updates on conversationFragment.
     */
    public interface MainFragmentsInterface {
        /**
         * submit is false for each keystroke and true on Enter or Done.
         */
        void applyFilter(CharSequence query, boolean submit);

        void clearSearch();

        void searchBarOpened();

        void searchBarClosed();

        void onSelected();

        void closeCategoryFilter();

        void updateFriends(NotificationParams data);

        void updateConversation(NotificationParams data);

        /**
         * status is the ordinal of NotificationParams.NotificationStatus.
         */
        void updateConversationStatus(long conversationId, int status, boolean showWarning);

        void updateConversationStatus(NotificationParams data);

        void refreshView();

        void onChannelListLoaded(boolean animate);

        /**
         * refresh comes from onStartChannelListLoad; animate is always true on the calls made
         * here.
         */
        void applyRefreshing(boolean refresh, boolean animate);

        /**
         * Called when the user taps the tab that is already selected.
         */
        void scrollTop();
    }
}
