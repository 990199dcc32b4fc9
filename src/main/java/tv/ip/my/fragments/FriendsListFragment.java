/*
 * Builds one list from the database: first the users followed, then the followers not followed
 * back, each tagged with its section type. show keeps the ones matching the filter and marks the
 * first row of each section for a header, which the adapter draws. Each resume loads from the
 * database first and then asks the server for relations; its answer arrives as updateFriends,
 * which reloads. A tap asks the main activity to show the user's profile.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.NotificationParams;

/**
 * The people tab of the main screen: the users the signed-in user follows, then the followers it
 * does not follow back, from the database, each with its online state. A tap shows the user's
 * profile over the main screen.
 */
public class FriendsListFragment extends MainListFragment {

    /** MyUser types of the rows: the two sections of the list. */
    private static final int TYPE_FOLLOWING = 1;
    /**
     * Both types differ from 0, which show uses to mean that no row came before.
     */
    private static final int TYPE_FOLLOWER = 2;

    /**
     * Following rows first, then follower rows; each section forms one unbroken run.
     */
    private final List<MyUser> users = new ArrayList<>();
    private final List<MyUser> shownUsers = new ArrayList<>();
    private PeopleAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyMainActivity) {
            ((MyMainActivity) context).onFriendsFragmentAttach(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new PeopleAdapter();
        return inflateList(inflater, container, R.string.no_people, adapter);
    }

    @Override
    public void onResume() {
        // super.onResume has already loaded the stored rows, so the list shows while the server's
        // answer is pending.
        super.onResume();
        // The server's answer comes back as NOTIFICATION_GET_USER_RELATIONS_FROM (updateFriends).
        mAppController.getUserRelations();
    }

    @Override
    void load() {
        if (listView == null) return;
        users.clear();
        // Nicks are compared in lower case: a follower "ana" is dropped when "Ana" is followed.
        Set<String> following = new HashSet<>();
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowingUsers()) {
            // The type is set on the MyUser object returned by the database, and show reads it
            // back.
            user.setType(TYPE_FOLLOWING);
            following.add(user.getNick().toLowerCase());
            users.add(user);
        }
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowerUsers()) {
            // Mutual followers appear once, in the following section.
            if (!following.contains(user.getNick().toLowerCase())) {
                user.setType(TYPE_FOLLOWER);
                users.add(user);
            }
        }
        show();
    }

    /**
     * Shows the users whose nick or name holds the filter, with a header over the first of each
     * section.
     */
    @Override
    void show() {
        if (listView == null) return;
        String lowerFilter = filter.toLowerCase();
        shownUsers.clear();
        // Starting at 0 makes the first shown row always carry a header.
        int lastType = 0;
        for (MyUser user : users) {
            // A missing name counts as empty, while the nick must be non-null.
            String name = user.getName() != null ? user.getName() : "";
            if (user.getNick().toLowerCase().contains(lowerFilter) || name.toLowerCase().contains(lowerFilter)) {
                // Headers are decided over the shown rows, so when a section's first user is
                // filtered out, the next shown one gets the header. For example, shown types 1, 1,
                // 2 get headers at 0 and 2.
                user.setHasHeader(user.getType() != lastType);
                lastType = user.getType();
                shownUsers.add(user);
            }
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shownUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateFriends(NotificationParams data) {
        reload();
    }

    /**
     * Online states changed, or a profile was closed: the list is read again.
     */
    @Override
    public void refreshView() {
        reload();
    }

    private class PeopleAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return shownUsers.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            MyUser user = shownUsers.get(position);
            int highlight = AppController.getColor(getContext(), R.color.accentColor);
            boolean hasName = user.getName() != null && !user.getName().isEmpty();

            // The main line shows the name, or the nick when the name is missing or empty; the
            // second line shows the nick only when there is a name.
            holder.name.setText(ChatUtils.applyHighlight(hasName ? user.getName() : user.getNick(), filter, highlight));
            holder.nick.setText(ChatUtils.applyHighlight(user.getNick(), filter, highlight));
            holder.nick.setVisibility(hasName ? View.VISIBLE : View.GONE);
            holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(user.getNick())));
            holder.onlineBadge.setVisibility(mAppController.isUserOnline(user.getNick()) ? View.VISIBLE : View.GONE);

            if (user.hasHeader()) {
                holder.headerTitle.setText(user.getType() == TYPE_FOLLOWING ? R.string.following : R.string.followers);
                // The gap above a header is dropped for the top row.
                holder.headerMargin.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because holders are reused from rows that had a header.
                holder.header.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, since the rows may have changed after binding; NO_POSITION
                    // means the row is being removed.
                    int position = holder.getAdapterPosition();
                    // The host must be MyMainActivity, or the cast throws.
                    if (position != RecyclerView.NO_POSITION) {
                        ((MyMainActivity) getActivity()).showProfile(shownUsers.get(position).getNick());
                    }
                }
            });
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final View header;
        final View headerMargin;
        final TextView headerTitle;
        final SimpleDraweeView avatar;
        final ImageView onlineBadge;
        final TextView name;
        final TextView nick;

        Holder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            headerMargin = itemView.findViewById(R.id.margin);
            headerTitle = itemView.findViewById(R.id.title);
            avatar = itemView.findViewById(R.id.listIcon);
            onlineBadge = itemView.findViewById(R.id.img_online_badge);
            name = itemView.findViewById(R.id.listText);
            nick = itemView.findViewById(R.id.listSubText);
        }
    }
}
