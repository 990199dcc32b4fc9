/*
 * One screen serves two modes, chosen by whether a group id arrives in the extras. View mode hides
 * the edit buttons, locks the name field and fills the members from the database, then again from
 * the server reply. Create mode lets the user add members through a multi-select user list and
 * remove them by tapping rows. Both modes share the members list of nicks, which the adapter
 * renders, showGroup replaces and onActivityResult appends to. storeGroup is the single path from
 * a server reply into the database, used by both the profile fetch and the create request, and
 * returns the Group the caller then shows or opens.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams;

/**
 * A new group or broadcast list (EXTRA_IS_BROADCAST): its name and members, picked among the
 * people the user follows, saved on the API server and in the database, then its chat opens.
 * With EXTRA_TARGET_GROUP (a group id) it shows that group's profile: its name and members.
 */
public class MyGroupProfileActivity extends MyBaseActivity {

    /**
     * Request code for the multi-select user list.
     */
    private static final int ACTION_CHOSE_MEMBERS = 1;

    /**
     * Nicks in display order; the adapter reads it by position, so every change must be followed
     * by a notify call.
     */
    private final List<String> members = new ArrayList<>();
    private String mGroupId;
    /**
     * Sent with createGroup and used as the fallback when a reply has no "broadcast"; in view mode
     * the stored group overwrites it.
     */
    private boolean isBroadcast;

    private EditText mNameInput;
    private View mBtnSave;
    private RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A null id selects create mode below.
            mGroupId = extras.getString("EXTRA_TARGET_GROUP", null);
            isBroadcast = extras.getBoolean("EXTRA_IS_BROADCAST", false);
        }

        // The title is set before showGroup can update isBroadcast; in view mode showGroup then
        // replaces it with the group's name.
        setUpAppBar(getString(isBroadcast ? R.string.new_broadcast : R.string.new_group));

        mNameInput = findViewById(R.id.edit_group_name);
        mBtnSave = findViewById(R.id.btn_save);
        RecyclerView listView = findViewById(R.id.list_view);
        adapter = new MemberAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        if (mGroupId != null) {
            showGroup();
        } else {
            findViewById(R.id.btn_add_members).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyGroupProfileActivity.this, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", 1);
                    intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
                    intent.putExtra("EXTRA_TITLE", getString(R.string.add_members));
                    startActivityForResult(intent, ACTION_CHOSE_MEMBERS);
                }
            });
            mBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveGroup();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user list returns the chosen nicks as a JSON array string under "users".
        if (requestCode == ACTION_CHOSE_MEMBERS && resultCode == RESULT_OK && data.getStringExtra("users") != null) {
            try {
                JSONArray users = new JSONArray(data.getStringExtra("users"));
                for (int i = 0; i < users.length(); i++) {
                    // Nicks already present are skipped, so adding [a, b] and then [b, c] leaves
                    // [a, b, c].
                    if (!members.contains(users.getString(i))) members.add(users.getString(i));
                }
            } catch (JSONException e) {
                // A malformed array keeps the nicks added before the failing index, and the list
                // is still refreshed below.
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The stored group at once, then what the server holds of it.
     */
    private void showGroup() {
        // View mode: no adding, saving or renaming.
        findViewById(R.id.edit_buttons).setVisibility(View.GONE);
        mNameInput.setEnabled(false);

        Group group = MyDatabaseHelper.getInstance().getGroup(mGroupId);
        if (group != null) {
            // The stored flag replaces the extra's value, so the fallback in storeGroup matches
            // the stored group.
            isBroadcast = group.isBroadcast();
            showGroup(group.getName(), MyDatabaseHelper.getInstance().getAllGroupUsers(mGroupId));
        }

        // The server copy, once stored, replaces what was shown from the database; with no stored
        // group the list stays empty until this reply arrives.
        mAppController.getMyServicesController().getGroupProfile(mGroupId, true, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                // Stored before posting to the UI thread, so the database read in run() already
                // sees the server's members.
                final Group group = storeGroup(((JSONObject) response).getJSONObject("body"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGroup(group.getName(), MyDatabaseHelper.getInstance().getAllGroupUsers(mGroupId));
                    }
                });
            }
        });
    }

    private void showGroup(String name, List<MyUser> users) {
        getSupportActionBar().setTitle(name);
        mNameInput.setText(name);
        // Replaces rather than merges: afterwards the shown members are exactly the given users.
        members.clear();
        for (MyUser user : users) members.add(user.getNick());
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores a group as the server describes it ({"id", "name", "broadcast", "members"}) and
     * returns it.
     */
    private Group storeGroup(JSONObject body) throws JSONException {
        // The id comes from the server reply, so a newly created group gets its id here; a reply
        // without "broadcast" keeps the screen's own flag.
        Group group = new Group(body.getString("id"), body.getString("name"), body.optBoolean("broadcast", isBroadcast), false);
        List<String> nicks = new ArrayList<>();
        JSONArray serverMembers = body.getJSONArray("members");
        for (int i = 0; i < serverMembers.length(); i++) nicks.add(serverMembers.getString(i));
        // The group and its member nicks are saved together in one call.
        MyDatabaseHelper.getInstance().saveGroup(group, nicks);
        return group;
    }

    private void saveGroup() {
        String name = mNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.group_name_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (members.isEmpty()) {
            Toast.makeText(this, R.string.group_members_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is pending; only an error enables it again.
        mBtnSave.setEnabled(false);

        mAppController.getMyServicesController().createGroup(name, members, isBroadcast, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                final Group group = storeGroup(((JSONObject) response).getJSONObject("body"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MyGroupProfileActivity.this, MyPrivateMessageActivity.class);
                        // The chat screen gets the group id under the user extra, and
                        // EXTRA_IS_GROUP tells it the target is a group.
                        intent.putExtra("EXTRA_TARGET_USER", group.getId());
                        intent.putExtra("EXTRA_IS_GROUP", true);
                        startActivity(intent);
                        // Closing the form means Back from the chat does not return to it.
                        finish();
                    }
                });
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType notificationType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnSave.setEnabled(true);
                        Toast.makeText(MyGroupProfileActivity.this, R.string.group_create_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The members; while the group is new, a tap takes one out.
     */
    private class MemberAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return members.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(MyGroupProfileActivity.this).inflate(R.layout.person_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            String nick = members.get(position);
            holder.nick.setText(nick);
            holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(nick)));
            holder.onlineBadge.setVisibility(mAppController.isUserOnline(nick) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not captured at bind time, because
                    // removals shift rows; NO_POSITION covers a row that is already leaving.
                    int position = holder.getAdapterPosition();
                    // Only in create mode; in view mode a tap does nothing.
                    if (mGroupId == null && position != RecyclerView.NO_POSITION) {
                        members.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final ImageView onlineBadge;
        final TextView nick;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.listIcon);
            onlineBadge = itemView.findViewById(R.id.img_online_badge);
            nick = itemView.findViewById(R.id.listText);
        }
    }
}
