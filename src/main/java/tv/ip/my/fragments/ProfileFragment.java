/*
 * Shows one user's profile, keeps the follow and block state in step with the services server and
 * the local database, and starts a chat or a call with that user. onCreate makes sure the user row
 * exists before onCreateView reads it, shows the stored data at once and then asks the server for
 * a fresh basic profile. Follow and block clicks go through setRelation, whose server reply sets
 * mFollowing and mBlocked and is written back to the database. Server callbacks reach the views
 * only through runOnUiThread, which drops work once the view is gone.
 */
package tv.ip.my.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

/**
 * A user's profile over the host screen: avatar, name and nick, and for another user the follow,
 * block, chat and call buttons (chat and calls are left out when read only). The host adds it to
 * its back stack; when it is removed the host is told through onProfileClose.
 */
public class ProfileFragment extends MyBaseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both must match for the
     * arguments to survive.
     */
    private static final String ARG_NICK = "EXTRA_NICK";
    private static final String ARG_READ_ONLY = "EXTRA_READ_ONLY";

    private String mNick;
    private boolean mReadOnly;
    /**
     * Follow and block state as last known: seeded from the database in onCreateView, then
     * replaced only by the server reply in setRelation.
     */
    private boolean mFollowing;
    private boolean mBlocked;

    private TextView txtName;
    private SimpleDraweeView imgAvatar;
    private Button btnFollow;
    private Button btnBlock;

    /**
     * Opens the full profile, with chat and call buttons allowed.
     */
    public static ProfileFragment newInstance(String nick) {
        return newInstance(nick, false);
    }

    public static ProfileFragment newInstance(String nick, boolean readOnly) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICK, nick);
        args.putBoolean(ARG_READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is expected to be set, so the fragment must be created through newInstance.
        mNick = getArguments().getString(ARG_NICK);
        mReadOnly = getArguments().getBoolean(ARG_READ_ONLY);

        // The host reads the viewed user back from the database when the profile closes, so the
        // user is stored from the start.
        if (MyDatabaseHelper.getInstance().getUser(mNick) == null) {
            MyDatabaseHelper.getInstance().saveUserProfile(new MyUser(mNick));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        txtName = view.findViewById(R.id.txt_name);
        imgAvatar = view.findViewById(R.id.img_avatar);
        btnFollow = view.findViewById(R.id.btn_follow);
        btnBlock = view.findViewById(R.id.btn_block);
        ((TextView) view.findViewById(R.id.txt_nick)).setText(mNick);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Never null here, because onCreate stored the user if it was missing.
        MyUser user = MyDatabaseHelper.getInstance().getUser(mNick);
        mFollowing = user.isFollowing();
        // The flag is OR-ed across the whole blocked list with a case-insensitive match, so
        // viewing "Bob" while "bob" is blocked sets it to true.
        for (MyUser blocked : MyDatabaseHelper.getInstance().getAllBlockedUsers()) {
            mBlocked |= blocked.getNick().equalsIgnoreCase(mNick);
        }
        showUser(user);

        boolean isMe = mNick.equalsIgnoreCase(mAppController.getAppSettings().getUserInfo().getNick());
        // Users of the realtime server only have no account on the API server: they can be
        // talked to but not followed, blocked or called.
        boolean isIrmUser = MyDatabaseHelper.getInstance().isIrmUser(mNick);
        if (isMe || isIrmUser) {
            btnFollow.setVisibility(View.GONE);
            btnBlock.setVisibility(View.GONE);
        } else {
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles following and sends the current block state unchanged.
                    setRelation(!mFollowing, mBlocked);
                }
            });
            btnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocking a user also stops following it.
                    setRelation(mBlocked && mFollowing, !mBlocked);
                }
            });
            // Sets the starting button labels from the state just read from the database.
            showRelation();
        }

        View btnChat = view.findViewById(R.id.btn_chat);
        View btnAudioCall = view.findViewById(R.id.btn_audio_call);
        View btnVideoCall = view.findViewById(R.id.btn_video_call);
        // Chat stays available to users of the realtime server; only the viewer's own profile and
        // read-only mode hide it.
        if (isMe || mReadOnly) {
            btnChat.setVisibility(View.GONE);
        } else {
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChat();
                }
            });
        }
        if (isMe || mReadOnly || isIrmUser) {
            btnAudioCall.setVisibility(View.GONE);
            btnVideoCall.setVisibility(View.GONE);
        } else {
            btnAudioCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCall(true);
                }
            });
            btnVideoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCall(false);
                }
            });
        }

        // Users of the realtime server have no basic profile on the API server, so their stored
        // data is all that is shown.
        if (!isIrmUser) {
            loadProfile();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a removal (close button or back) closes the profile; the host going away does not.
        if (isRemoving() && getActivity() instanceof MyBaseActivity) {
            ((MyBaseActivity) getActivity()).onProfileClose();
        }
    }

    private void close() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void showUser(MyUser user) {
        String name = user.getName();
        // An empty or missing display name falls back to the nick, so the name line is never
        // blank.
        txtName.setText(name != null && !name.isEmpty() ? name : user.getNick());
        imgAvatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarFullUri(mNick)));
    }

    private void showRelation() {
        btnFollow.setText(mFollowing ? R.string.unfollow : R.string.follow);
        btnBlock.setText(mBlocked ? R.string.unblock : R.string.block);
        // Following is disabled while blocked; to follow again, the user must first be unblocked.
        btnFollow.setEnabled(!mBlocked);
    }

    private void loadProfile() {
        mAppController.getMyServicesController().getUserBasicProfile(mNick, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // saveBasicProfile builds the user from the reply body and returns it. The views
                // are then refreshed on the main thread, since this callback may run elsewhere.
                final MyUser user = MyUser.saveBasicProfile(((JSONObject) response).getJSONObject("body"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUser(user);
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                // On failure the error is reported and the stored profile stays on screen.
                mAppController.parseServicesErrorMessages(error, type, mNick);
            }
        });
    }

    private void setRelation(boolean follow, boolean block) {
        // Both buttons stay disabled until the request ends, so a second click cannot send a
        // clashing request; onRelationDone turns them back on.
        btnFollow.setEnabled(false);
        btnBlock.setEnabled(false);
        mAppController.getMyServicesController().setUserFollow(mNick, follow, block, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                // The server's answer, not the requested values, becomes the new state and is
                // copied into the database.
                mFollowing = body.getBoolean("following");
                mBlocked = body.getBoolean("blocked");
                MyDatabaseHelper.getInstance().setFollowing(mNick, mFollowing);
                MyDatabaseHelper.getInstance().setBlocked(mNick, mBlocked);
                onRelationDone();
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                mAppController.parseServicesErrorMessages(error, type, mNick);
                // The state is unchanged on error, so onRelationDone only restores the old labels
                // and enables the buttons again.
                onRelationDone();
            }
        });
    }

    private void onRelationDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the block button is re-enabled directly; showRelation then enables the
                // follow button only if the user is not blocked.
                btnBlock.setEnabled(true);
                showRelation();
            }
        });
    }

    private void openChat() {
        // Inside a video screen the chat opens in that screen's message panel. Otherwise a
        // separate private message activity is started with the nick. Either way the profile
        // closes afterwards.
        if (getActivity() instanceof VideoActivityInterface) {
            ((VideoActivityInterface) getActivity()).showPrivateMessage(mNick, false);
        } else {
            Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
            intent.putExtra("EXTRA_TARGET_USER", mNick);
            startActivity(intent);
        }
        close();
    }

    private void confirmCall(final boolean audioOnly) {
        // Nothing happens unless the user confirms; the cancel button has no listener.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(audioOnly ? R.string.start_voice_call_message : R.string.start_video_call_message))
                .setPositiveButton(getString(R.string.to_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCall(audioOnly);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void requestCall(final boolean audioOnly) {
        // The cast assumes the host is a MyBaseActivity, which supplies the permission requests.
        final MyBaseActivity activity = (MyBaseActivity) getActivity();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                mAppController.setAudioOnly(audioOnly);
                mAppController.createAndStartCall(activity, mNick);
                // The profile is closed only after the permission is granted and the call is
                // started; on denial it stays open and nothing else is done.
                close();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };
        // A voice call asks only for the microphone, while a video call asks for the microphone
        // and the camera together.
        if (audioOnly) {
            activity.requestPermission(listener, Manifest.permission.RECORD_AUDIO);
        } else {
            activity.requestPermission(listener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
    }

    /** Views are changed on the main thread only; nothing is done once the view is gone. */
    private void runOnUiThread(final Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is checked when the task runs, not when it is posted, because the
                    // view may be destroyed while the task is waiting on the main thread.
                    if (getView() != null) {
                        runnable.run();
                    }
                }
            });
        }
    }
}
