/*
 * Builds a side drawer that shows the signed-in user's profile (avatar, nick, name, phone, email
 * and life count) and a set of buttons that each open another screen or run an account action. The
 * constructors inflate the layout and wire every listener once through initLayout, reading the
 * shared AppController singleton for settings and user info. The public onOpened method refreshes
 * the drawer each time it is opened. It fetches the life count from the server, reloads follower
 * counts and contact rows from the local database and settings, and rechecks the phone-state
 * permission button. Several handlers cast mContext to Activity or AppCompatActivity, so the view
 * must be created with such a context.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

public class ProfileNavigationMenu extends NavigationView {

    private Context mContext;
    private LayoutInflater mInflater;
    private ImageButton btnEditProfile;
    private Button btnGetExtraLife;

    private TextView btnFollowersCount;
    private TextView btnFollowingCount;
    private Button btnPhoneStatePermission;

    private View phoneView;
    private View emailView;
    private TextView mLivesTxt;
    private View mLivesView;

    private AlertDialog mAlertDialog;
    private ScrollView mScrollView;

    private TextView mPhoneInput;
    private TextView mNickInput;
    private TextView mNameInput;
    private TextView mEmailInput;
    private TextView mPasswordInput;

    private boolean isEditingProfile = false;
    private DialogInfo mProgressDialog;
    private SimpleDraweeView mAvatar;
    private String mAvatarId = null;
    private AppController mAppController;

    /**
     * Both outcomes restart the sponsor controller, so it reinitialises under whatever permission
     * state the user left it in, whether granted or denied.
     */
    PermissionListener permissionPhoneStateListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            mAppController.restartSponsorController();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            mAppController.restartSponsorController();
        }

    };

    /**
     * Each constructor stores the context and inflater before initLayout, because initLayout and
     * every click handler depend on both fields.
     */
    public ProfileNavigationMenu(Context context) {
        super(context);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initLayout();

        setData();
    }

    public ProfileNavigationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initLayout();

        setData();
    }

    public ProfileNavigationMenu(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initLayout();

        setData();
    }

    // -----------------------------------------------------------------------
    //   Initial setup
    // -----------------------------------------------------------------------
    private void initLayout() {
        // Passing this as the root attaches the inflated children directly to the drawer, so the
        // findViewById calls below search those children.
        mInflater.inflate(R.layout.profile_navigation_menu, this);

        mAppController = AppController.getInstance();

        mScrollView =  findViewById(R.id.scroll_view);
        mPhoneInput =  findViewById(R.id.txt_profile_phone);
        mNickInput =  findViewById(R.id.txt_profile_nickname);
        mNameInput =  findViewById(R.id.txt_profile_name);
        mEmailInput =  findViewById(R.id.txt_profile_email);
        mPasswordInput =  findViewById(R.id.txt_profile_password);

        mAvatar =  findViewById(R.id.imgAvatar);
        // Copies the nickname field's typeface so the password row renders in the same font as the
        // other profile rows.
        mPasswordInput.setTypeface(mNickInput.getTypeface());

        phoneView = findViewById(R.id.view_profile_phone);
        emailView = findViewById(R.id.view_profile_email);

        btnEditProfile =  findViewById(R.id.btn_edit_profile);

        View btnFollowers =  findViewById(R.id.btn_followers);
        View btnFollowing = findViewById(R.id.btn_following);
        btnFollowersCount =  findViewById(R.id.btn_followers_count);
        btnFollowingCount =  findViewById(R.id.btn_following_count);
        Button btnBlocked =  findViewById(R.id.btn_blocked);
        Button btnPrivacy =  findViewById(R.id.btn_privacy);
        Button btnChatSettings =  findViewById(R.id.btn_chat_settings);
        Button btnCreateGlassUser =  findViewById(R.id.btn_create_glass_user);
        btnPhoneStatePermission =  findViewById(R.id.btn_phone_state_permission);
        Button btnWebchat =  findViewById(R.id.btn_webchat);

        Button btnChangeServer = findViewById(R.id.btn_change_server);
        Button btnChangeLogin =  findViewById(R.id.btn_change_login);
        Button btnAbout =  findViewById(R.id.btn_about);
        ImageButton btnUpload = findViewById(R.id.btn_upload);
        Button btnViewPublicProfile = findViewById(R.id.btn_view_public_profile);
        Button btnLabs = findViewById(R.id.btn_labs);

        View profileButtonsView = findViewById(R.id.profile_buttons_view);
        View lifeView = findViewById(R.id.life_view);
        lifeView.setVisibility(View.GONE);

        mLivesView = findViewById(R.id.life_count_view);
        mLivesTxt = findViewById(R.id.life_count_txt);

        // Optional buttons are null-checked so the same code works with a layout that lacks some
        // of them. Each handler calls close() first so the drawer is dismissed before the next
        // screen starts.
        if(btnEditProfile!=null){
            btnEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("EXTRA_EDIT_PROFILE", true);
                    mContext.startActivity(intent);
                }
            });
        }
        btnGetExtraLife = findViewById(R.id.btn_get_extra_life);
        btnGetExtraLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                Intent intent = new Intent(mContext, GetExtraLifeActivity.class);
                mContext.startActivity(intent);
            }
        });

        if (btnFollowers != null) {
            btnFollowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, MyUserListActivity.class);
                    // MyUserListActivity is reused for three lists chosen by EXTRA_TYPE: 0 from
                    // the followers button, 1 from the following button and 2 from the blocked
                    // button.
                    intent.putExtra("EXTRA_TYPE", 0);
                    mContext.startActivity(intent);
                }
            });
        }

        if (btnFollowing != null) {
            btnFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", 1);
                    mContext.startActivity(intent);
                }
            });
        }

        if (btnChatSettings != null) {
            btnChatSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, ChatSettingsActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        if (btnPrivacy != null) {
            btnPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, MyPrivacySettingsActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        if (btnCreateGlassUser != null) {
            // The listener is attached only when glass privileges are present; otherwise the
            // button is hidden and stays inert.
            if (mAppController.getAppSettings().hasGlassPrivileges()) {
                btnCreateGlassUser.setVisibility(View.VISIBLE);
                btnCreateGlassUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                        Intent intent = new Intent(mContext, CreateGlassSessionActivity.class);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                btnCreateGlassUser.setVisibility(View.GONE);
            }
        }

        if (btnWebchat != null) {
            btnWebchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, WebChatSettingsActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        // On non-TV devices nothing is done here, so the change-server button keeps whatever
        // visibility the layout gives it.
        if (mAppController.getAppSettings().isTv()) {
            if (btnChangeServer != null) {
                btnChangeServer.setVisibility(View.VISIBLE);
                btnChangeServer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                        mAppController.changeIrmServer(mContext);
                    }
                });
            }
        }

        // Account switching is offered only when both the multi-login flag and the change-account
        // flag are on.
        if (AppSettings.IsMultiLoginEnabled() && AppSettings.IsChangeAccountEnabled()) {
            if (btnChangeLogin != null) {
                btnChangeLogin.setVisibility(View.VISIBLE);
                btnChangeLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                        // Tears the current session down in order: it clears the push token, marks
                        // the user inactive, stops the engine and drops cached images. It then
                        // resets the stored sip and mas servers to their defaults, so the next
                        // login starts against the default servers.
                        mAppController.getAppSettings().setPushToken("");
                        mAppController.getAppSettings().getUserInfo().setActive(false, true);
                        mAppController.stopEngine();
                        AppController.clearImageCache();
                        MyDatabaseHelper.getInstance().setConfigValue("sip_server", mAppController.getDefaultIrmServer());
                        MyDatabaseHelper.getInstance().setConfigValue("mas_server", mAppController.getDefaultMasServer());

                        try {
                            Intent intent;
                            if(mAppController.getAppSettings().isGlass()) {
                                // The glass registration screen is looked up by class name at run
                                // time. If that class is absent, ClassNotFoundException is only
                                // printed and no registration screen is started, but the activity
                                // below is still finished.
                                intent = new Intent(getContext(), Class.forName("tv.ip.my.activities.GlassRegistrationActivity"));
                            }
                            else {
                                intent = new Intent(getContext(), MyRegistrationActivity.class);
                            }
                            // NEW_TASK together with CLEAR_TASK starts registration in a fresh
                            // task and removes the existing task's activities from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getContext().startActivity(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The cast throws if the context is not an Activity; that exception is
                        // ignored so the rest of the handler is unaffected.
                        try {
                            ((Activity) getContext()).finish();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }

        if (btnBlocked != null) {
            btnBlocked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    Intent intent = new Intent(mContext, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", 2);
                    mContext.startActivity(intent);
                }
            });
        }

        // Labs is hidden only for a plain USER on a non-TV, non-debug build; any other role, a TV,
        // or a debug build shows it.
        if (!mAppController.getAppSettings().isTv() && mAppController.getUserRole() == AppController.UserRole.USER && !AppController.DEBUG) {
            btnLabs.setVisibility(View.GONE);
        } else if (btnLabs != null) {
            btnLabs.setVisibility(View.VISIBLE);
            btnLabs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On TV, Labs opens directly. On other devices the user must confirm through a
                    // dialog first.
                    if (mAppController.getAppSettings().isTv()) {
                        final Intent intent = new Intent(mContext, LabsActivity.class);

                        try {
                            // Any failure to start Labs, such as the activity not being found, is
                            // swallowed so the tap simply does nothing.
                            mContext.startActivity(intent);
                        } catch (final Exception ignored) {
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                .setTitle(R.string.btn_labs)
                                .setMessage(R.string.advanced_options_alert_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent(mContext, LabsActivity.class);

                                        try {
                                            mContext.startActivity(intent);
                                        } catch (final Exception ignored) {
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
            });
        }

        if (btnAbout != null) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    final Intent intent = new Intent(mContext, AboutActivity.class);

                    try {
                        mContext.startActivity(intent);
                    } catch (final Exception ignored) {
                    }
                }
            });
        }

        // Keeping this view visible is what allows updateLives to fetch from the server, since
        // updateLives returns early when the view is not visible.
        mLivesView.setVisibility(View.VISIBLE);

        // Current info setup
        UserInfo userInfo = mAppController.getAppSettings().getUserInfo();

        String currentQualifiedNumber = userInfo.getQualifiedNumber();
        // An empty qualified number hides the phone row. This assumes getQualifiedNumber never
        // returns null, or isEmpty would throw here; updateData can show the row again later.
        if(currentQualifiedNumber.isEmpty()) {
            phoneView.setVisibility(View.GONE);
        }
        else {
            mPhoneInput.setText(currentQualifiedNumber);
        }

        String currentEmail = mAppController.getAppSettings().getUserInfo().getEmail();
        if(currentEmail.isEmpty()) {
            emailView.setVisibility(View.GONE);
        }
        else {
            mEmailInput.setText(currentEmail);
        }

        // The avatar thumbnail URI is derived from the current nick, so a nick change needs
        // updateAvatar to pick up the new image.
        mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(userInfo.getNick())));
        mNickInput.setText(mAppController.getAppSettings().getUserInfo().getNick());
        mNameInput.setText(mAppController.getAppSettings().getUserInfo().getUserName());
        // Shows eight bullet characters as a masked placeholder; no password text is loaded into
        // this field.
        mPasswordInput.setHint("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");

        // Only a positive cached count is written. A count of zero or the -1 that updateLives
        // stores on a missing field leaves the layout's default text.
        if(mAppController.getAppSettings().getLivesCount() > 0) {
            mLivesTxt.setText(String.valueOf(mAppController.getAppSettings().getLivesCount()));
        }
        mLivesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses any earlier dialog so repeated taps on the life count never stack
                // several dialogs.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.extra_life_title));
                builder.setMessage(String.format(mContext.getString(R.string.extra_life_message), AppController.getInstance().getAppSettings().getUserInfo().getNick()));
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                        // The link is the invite_url string followed directly by the stored
                        // invite_token; for a token "abc" the link ends in "abc". The link is then
                        // formatted into the message with the nick, user name and app name.
                        String shareBody = mContext.getString(R.string.invite_url) + MyDatabaseHelper.getInstance().getConfigStringValue("invite_token");
                        String content = String.format(mContext.getString(R.string.invite_to_quiz_msg2), AppController.getInstance().getAppSettings().getUserInfo().getNick(), AppController.getInstance().getAppSettings().getUserInfo().getUserName(), getResources().getString(R.string.app_name), shareBody);
                        String subject = String.format(mContext.getString(R.string.invite_to_quiz_subject), getResources().getString(R.string.app_name));
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                        // Wrapping the share intent in a chooser makes the system ask which app
                        // should send the text instead of using a default.
                        Intent chooser = Intent.createChooser(sharingIntent, mContext.getString(R.string.share_title));
                        mContext.startActivity(chooser);

                        dialog.cancel();
                    }
                });

                // Create the alert dialog
                try {
                    // A RuntimeException from show, such as when the window cannot be attached, is
                    // ignored; in that case mAlertDialog keeps its previous value.
                    mAlertDialog = builder.show();
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so it reaches only receivers inside this
     * app process; the method itself closes nothing.
     */
    private void close() {
        Intent localIntent = new Intent("CLOSE_DRAWER_VIEW");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }

    /**
     * Requests the life count asynchronously and reads body.lifes, defaulting to -1 when the field
     * is absent. The value is stored in settings even when it is -1, but the label is updated only
     * for 0 or more. For example, a response whose body is {"lifes":3} stores 3 and shows "3",
     * while a body without that field stores -1 and leaves the text unchanged.
     */
    private void updateLives() {
        if(mLivesView.getVisibility() == View.VISIBLE) {
            mAppController.getMyServicesController().getLives(new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                    // The response is dropped if the activity is finishing. Because the callback
                    // may arrive off the main thread, the label is set through runOnUiThread.
                    if (!((Activity) mContext).isFinishing()) {
                        JSONObject object = (JSONObject) response;
                        JSONObject bodyObject = object.getJSONObject("body");
                        final int lives = bodyObject.optInt("lifes", -1);
                        mAppController.getAppSettings().setLivesCount(lives);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(lives >= 0) {
                                    mLivesTxt.setText(String.valueOf(lives));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Follower and following counts come from the local database and pass through formatNumber for
     * display. Unlike initLayout, this sets the phone and email rows both visible and gone, so a
     * row hidden at construction reappears once a value exists.
     */
    private void updateData() {
        btnFollowersCount.setText(AppController.formatNumber(MyDatabaseHelper.getInstance().getFollowerUsersCount()));
        btnFollowingCount.setText(AppController.formatNumber(MyDatabaseHelper.getInstance().getFollowingUsersCount()));

        // Current info setup
        String currentQualifiedNumber = mAppController.getAppSettings().getUserInfo().getQualifiedNumber();

        if(currentQualifiedNumber.isEmpty()) {
            phoneView.setVisibility(View.GONE);
        }
        else {
            mPhoneInput.setText(currentQualifiedNumber);

            phoneView.setVisibility(View.VISIBLE);
        }

        String currentEmail = mAppController.getAppSettings().getUserInfo().getEmail();

        if(currentEmail.isEmpty()) {
            emailView.setVisibility(View.GONE);
        }
        else {
            mEmailInput.setText(currentEmail);

            emailView.setVisibility(View.VISIBLE);
        }

        // The extra-life button follows canInviteForLife on every refresh, so its visibility can
        // change between openings of the drawer.
        if(mAppController.getAppSettings().canInviteForLife()) {
            btnGetExtraLife.setVisibility(VISIBLE);
        } else {
            btnGetExtraLife.setVisibility(GONE);
        }
    }

    /**
     * The button is hidden first and shown again only when the user is eligible for sponsoring and
     * the sponsor controller was started without the permission. This means a stale button from an
     * earlier opening disappears once either condition fails.
     */
    private void checkPhoneStatePermission() {
        if (btnPhoneStatePermission != null) {
            btnPhoneStatePermission.setVisibility(View.GONE);

            if(mAppController.getAppSettings().isEligibleForSponsor()) {
                if(mAppController.sponsorControllerInitWithoutPermission()) {
                    btnPhoneStatePermission.setVisibility(View.VISIBLE);
                    btnPhoneStatePermission.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();

                            // Removing DISABLE_PHONE_STATE_PERMISSION and flagging a restart
                            // before the request lets the sponsor controller be rebuilt after the
                            // user answers the permission prompt.
                            MyDatabaseHelper.getInstance().removeConfigValue("DISABLE_PHONE_STATE_PERMISSION");
                            mAppController.setNeedRestartSponsorController(true);

                            requestPhoneStatePermission();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs the three refreshes in order: lives from the server, counts and contact rows from local
     * data, then the permission button.
     */
    public void onOpened() {
        updateLives();
        updateData();
        checkPhoneStatePermission();
    }

    public void onClosed() {
    }

    public void onStateChanged(int newState) {
    }

    /**
     * Rebuilds the thumbnail URI from the current nick, so callers can refresh the image after the
     * avatar or nick changes without reopening the drawer.
     */
    public void updateAvatar() {
        mAvatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(mAppController.getAppSettings().getUserInfo().getNick())));
    }

    private void setData() {

    }

    /**
     * Pops the top back-stack entry if there is one, then adds PhoneStatePermissionFragment into
     * the activity's root container under the name phone_state_fragment. commitAllowingStateLoss
     * lets the commit go through even after the activity has saved its state, at the cost of the
     * transaction not surviving a restore. This requires an AppCompatActivity whose layout has a
     * view with id root.
     */
    private void requestPhoneStatePermission() {
        if (((AppCompatActivity) mContext).getSupportFragmentManager().getBackStackEntryCount() > 0)
            ((AppCompatActivity) mContext).getSupportFragmentManager().popBackStack();

        ((AppCompatActivity) mContext).getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment")
                .commitAllowingStateLoss();
    }
}
