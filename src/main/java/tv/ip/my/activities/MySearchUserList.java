/*
 * A search sends the trimmed text from the keyboard action to the server with the shared
 * usersListener. Its success handler replaces the list on the UI thread, and its error handler
 * shows a toast. users and details are parallel lists that showUsers fills together, so each row
 * reads its name from one and its sub-text from the other at the same position. Subclasses reuse
 * the screen by changing the title, hiding the search field, passing usersListener to another
 * request and overriding getDetail. Tapping a row stacks a profile fragment over the list, and
 * Back removes it.
 */
package tv.ip.my.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.NotificationParams;

/**
 * Finds people by nick or name on the API server. A tap on a person shows the profile, where the
 * user can follow or talk to them.
 */
public class MySearchUserList extends MyBaseActivity {

    /**
     * Parallel to details: index i of each belongs to the same row.
     */
    private final List<MyUser> users = new ArrayList<>();
    /** What each row shows under the name, by position (the nick, or a distance). */
    private final List<String> details = new ArrayList<>();

    /**
     * Protected so subclasses can hide the field.
     */
    protected EditText mSearchInput;
    /**
     * Protected so subclasses can show their own message before any reply arrives.
     */
    protected TextView txtEmpty;
    private RecyclerView.Adapter adapter;

    /**
     * Shows the users of a reply's "users" array, or the error text when the request failed.
     */
    protected final ResponseListener usersListener = new ResponseListener() {
        @Override
        public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
            final JSONArray found = ((JSONObject) response).getJSONObject("body").getJSONArray("users");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUsers(found);
                }
            });
        }

        @Override
        public void onError(ResponseError error, Object response, NotificationParams.NotificationType notificationType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MySearchUserList.this, R.string.server_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);

        setUpAppBar(getString(R.string.search_people));

        txtEmpty = findViewById(R.id.txt_empty);
        RecyclerView listView = findViewById(R.id.list_view);
        adapter = new UserAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        mSearchInput = findViewById(R.id.search_input);
        mSearchInput.setVisibility(View.VISIBLE);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = mSearchInput.getText().toString().trim();
                // A blank query sends nothing and leaves the keyboard open.
                if (!text.isEmpty()) {
                    mAppController.getMyServicesController().searchUsers(text, usersListener);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                }
                // Returning true consumes every editor action, blank ones included.
                return true;
            }
        });
    }

    /**
     * What a row shows under the user's name.
     */
    protected String getDetail(JSONObject user) throws JSONException {
        // The default sub-text is the nick; a subclass can return something else, such as a
        // formatted distance.
        return user.getString("nick");
    }

    private void showUsers(JSONArray found) {
        users.clear();
        details.clear();
        try {
            for (int i = 0; i < found.length(); i++) {
                // Each entry needs "nick"; "name" is optional and becomes an empty string when
                // missing.
                JSONObject user = found.getJSONObject(i);
                MyUser myUser = new MyUser(user.getString("nick"));
                myUser.setName(user.optString("name", ""));
                users.add(myUser);
                details.add(getDetail(user));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        // The empty text is only set here, after a reply, so before any search it shows what the
        // layout or a subclass put there.
        txtEmpty.setText(R.string.no_users_found);
        txtEmpty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showProfile(String nick) {
        // The profile is added on top of the list at the root view rather than replacing it, and
        // it goes on the back stack so Back returns to the results; commitAllowingStateLoss lets
        // the tap commit even after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(nick))
                .addToBackStack("profile_fragment").commitAllowingStateLoss();
    }

    private class UserAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return users.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(MySearchUserList.this).inflate(R.layout.person_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            MyUser user = users.get(position);
            // The row shows the name when the reply had one, otherwise the nick.
            holder.name.setText(user.getName().isEmpty() ? user.getNick() : user.getName());
            holder.detail.setText(details.get(position));
            holder.detail.setVisibility(View.VISIBLE);
            holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(user.getNick())));
            holder.onlineBadge.setVisibility(mAppController.isUserOnline(user.getNick()) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so a tap after a new result list arrives
                    // opens the person now in that row.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        showProfile(users.get(position).getNick());
                    }
                }
            });
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final ImageView onlineBadge;
        final TextView name;
        final TextView detail;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.listIcon);
            onlineBadge = itemView.findViewById(R.id.img_online_badge);
            name = itemView.findViewById(R.id.listText);
            detail = itemView.findViewById(R.id.listSubText);
        }
    }
}
