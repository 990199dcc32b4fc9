package tv.ip.my.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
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
public class FriendsListFragment extends MyBaseFragment implements MyMainActivity.MainFragmentsInterface {

    /** MyUser types of the rows: the two sections of the list. */
    private static final int TYPE_FOLLOWING = 1;
    private static final int TYPE_FOLLOWER = 2;

    private final List<MyUser> users = new ArrayList<>();
    private final List<MyUser> shownUsers = new ArrayList<>();
    private String filter = "";

    private RecyclerView listView;
    private TextView txtEmpty;
    private PeopleAdapter adapter;

    /**
     * Controller events may come from any thread: the list is reloaded on the main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadUsers();
        }
    };
    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyMainActivity) {
            ((MyMainActivity) context).onFriendsFragmentAttach(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_people_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        txtEmpty = (TextView) rootView.findViewById(R.id.txt_empty);
        txtEmpty.setText(R.string.no_people);

        adapter = new PeopleAdapter();
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUsers();
        // The server's answer comes back as NOTIFICATION_GET_USER_RELATIONS_FROM (updateFriends).
        mAppController.getUserRelations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacks(reloadRunnable);
        mainHandler.removeCallbacks(redrawRunnable);
        listView = null;
    }

    private void loadUsers() {
        if (listView == null) return;
        users.clear();
        Set<String> following = new HashSet<>();
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowingUsers()) {
            user.setType(TYPE_FOLLOWING);
            following.add(user.getNick().toLowerCase());
            users.add(user);
        }
        for (MyUser user : MyDatabaseHelper.getInstance().getAllFollowerUsers()) {
            if (!following.contains(user.getNick().toLowerCase())) {
                user.setType(TYPE_FOLLOWER);
                users.add(user);
            }
        }
        showUsers();
    }

    /**
     * Shows the users whose nick or name holds the filter, with a header over the first of each
     * section.
     */
    private void showUsers() {
        if (listView == null) return;
        String lowerFilter = filter.toLowerCase();
        shownUsers.clear();
        int lastType = 0;
        for (MyUser user : users) {
            String name = user.getName() != null ? user.getName() : "";
            if (user.getNick().toLowerCase().contains(lowerFilter) || name.toLowerCase().contains(lowerFilter)) {
                user.setHasHeader(user.getType() != lastType);
                lastType = user.getType();
                shownUsers.add(user);
            }
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shownUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setFilter(CharSequence text) {
        filter = text.toString();
        showUsers();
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
        loadUsers();
    }

    @Override
    public void closeCategoryFilter() {
    }

    @Override
    public void updateFriends(NotificationParams data) {
        mainHandler.removeCallbacks(reloadRunnable);
        mainHandler.post(reloadRunnable);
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

    /**
     * Online states changed, or a profile was closed: the list is read again.
     */
    @Override
    public void refreshView() {
        mainHandler.removeCallbacks(reloadRunnable);
        mainHandler.post(reloadRunnable);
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

            holder.name.setText(ChatUtils.applyHighlight(hasName ? user.getName() : user.getNick(), filter, highlight));
            holder.nick.setText(ChatUtils.applyHighlight(user.getNick(), filter, highlight));
            holder.nick.setVisibility(hasName ? View.VISIBLE : View.GONE);
            holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(user.getNick())));
            holder.onlineBadge.setVisibility(mAppController.isUserOnline(user.getNick()) ? View.VISIBLE : View.GONE);

            if (user.hasHeader()) {
                holder.headerTitle.setText(user.getType() == TYPE_FOLLOWING ? R.string.following : R.string.followers);
                holder.headerMargin.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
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
            headerTitle = (TextView) itemView.findViewById(R.id.title);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.listIcon);
            onlineBadge = (ImageView) itemView.findViewById(R.id.img_online_badge);
            name = (TextView) itemView.findViewById(R.id.listText);
            nick = (TextView) itemView.findViewById(R.id.listSubText);
        }
    }
}
