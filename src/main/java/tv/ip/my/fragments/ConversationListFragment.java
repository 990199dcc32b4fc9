/*
 * Reads every conversation from the database into one list, then show copies the ones matching the
 * filter into the list the adapter draws. Message and status events from the controller call
 * reload, which runs load on the main thread through the base class. Typing, recording and online
 * changes only redraw the rows through refreshView, without reading the database again. Tapping a
 * row opens the private-message screen for that conversation's target user.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.NotificationParams;

/**
 * The conversations of the signed-in user (private chats and groups) from the database, the
 * latest first, with their unread counts, last message, typing and online state. Hosted by the
 * main screen's chat tab and by MyConversationListActivity, which filters it with setFilter.
 */
public class ConversationListFragment extends MainListFragment {

    /**
     * Every conversation from the last load, unfiltered.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    /**
     * The rows the adapter draws; positions in the list match positions here, and only show
     * refills it.
     */
    private final List<Conversation> shownConversations = new ArrayList<>();
    private ConversationAdapter adapter;

    /**
     * Redraws the rows from data already loaded; posted to the main handler because refreshView
     * may be called from another thread.
     */
    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the main screen is told about the fragment this way; other hosts drive it through
        // setFilter.
        if (context instanceof MyMainActivity) {
            ((MyMainActivity) context).onConversationFragmentAttach(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before inflateList, which attaches it to the list.
        adapter = new ConversationAdapter();
        // Without this, onCreateOptionsMenu would never be called.
        setHasOptionsMenu(true);
        return inflateList(inflater, container, R.string.no_conversations, adapter);
    }

    /** The search item, as the channel list has it: it opens the host's search bar. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channel_list_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Asks the host, through a local broadcast, to open its search bar (EXTRA_ACTION 1). The
        // item is still passed on to super.
        if (item.getItemId() == R.id.menu_search)
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1));
        return super.onOptionsItemSelected(item);
    }

    @Override
    void load() {
        // listView is null before the view exists and after onDestroyView, so loads that arrive
        // then are skipped.
        if (listView == null) return;
        conversations.clear();
        conversations.addAll(MyDatabaseHelper.getInstance().getAllConversations());
        show();
    }

    /**
     * Shows the conversations whose name or nick holds the filter.
     */
    @Override
    void show() {
        if (listView == null) return;
        // Matching ignores case, and an empty filter matches every row because contains("") is
        // true; for example, "an" matches the name "Dana".
        String lowerFilter = filter.toLowerCase();
        shownConversations.clear();
        for (Conversation conversation : conversations) {
            // Both the name and the target user must be non-null here.
            if (conversation.getName().toLowerCase().contains(lowerFilter) || conversation.getTargetUser().toLowerCase().contains(lowerFilter)) {
                shownConversations.add(conversation);
            }
        }
        // The whole list is redrawn, because the filter can change any row.
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shownConversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateConversation(NotificationParams data) {
        // All three update events just reload, ignoring their parameters; reload drops a pending
        // load before posting, so a burst of events runs one load.
        reload();
    }

    @Override
    public void updateConversationStatus(long conversationId, int status, boolean showWarning) {
        reload();
    }

    @Override
    public void updateConversationStatus(NotificationParams data) {
        reload();
    }

    /**
     * Typing, recording and online states changed: the rows are drawn again.
     */
    @Override
    public void refreshView() {
        mainHandler.post(redrawRunnable);
    }

    private void openConversation(Conversation conversation) {
        // The chat screen receives the target user and whether it is a group, not the conversation
        // id.
        Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", conversation.getTargetUser());
        intent.putExtra("EXTRA_IS_GROUP", conversation.isGroup());
        startActivity(intent);
    }

    /**
     * The last message as a row shows it: its text, or a word for a media message.
     */
    private String getLastMessageText(Conversation conversation) {
        // A conversation with no last message shows an empty line.
        if (conversation.getLastMessage() == null) return "";
        ChatMessage message = ChatMessage.parse(conversation.getLastMessage());
        // The type is stored as the ordinal of NotificationMediaType, so any type other than text
        // shows the media word instead of its text.
        if (message.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal()) {
            return getString(R.string.media_message);
        }
        return message.getText();
    }

    private class ConversationAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return shownConversations.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            Conversation conversation = shownConversations.get(position);
            String target = conversation.getTargetUser();

            // The part of the name matching the filter is drawn in the accent color.
            holder.name.setText(ChatUtils.applyHighlight(conversation.getName(), filter, AppController.getColor(getContext(), R.color.accentColor)));
            holder.name.setTypeface(null, conversation.getUnreadCount() > 0 ? Typeface.BOLD : Typeface.NORMAL);

            // Groups show the group avatar and never the online badge or the typing and recording
            // states.
            if (conversation.isGroup()) {
                holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getGroupAvatarThumbUri(target)));
                holder.onlineBadge.setVisibility(View.GONE);
                holder.lastMessage.setText(getLastMessageText(conversation));
            } else {
                holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(target)));
                holder.onlineBadge.setVisibility(mAppController.isUserOnline(target) ? View.VISIBLE : View.GONE);
                // Typing takes precedence over recording, and either one takes the place of the
                // last message.
                if (mAppController.isTypingUser(target)) {
                    holder.lastMessage.setText(R.string.typing);
                } else if (mAppController.isRecordingUser(target)) {
                    holder.lastMessage.setText(R.string.recording);
                } else {
                    holder.lastMessage.setText(getLastMessageText(conversation));
                }
            }

            if (conversation.getUnreadCount() > 0) {
                // Capped for display: 150 unread shows "99".
                holder.unreadCount.setText(String.valueOf(Math.min(conversation.getUnreadCount(), 99)));
                holder.unreadCount.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCount.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read when the tap happens rather than when the row is bound, because the
                    // list may have changed since then; NO_POSITION means the row is being
                    // removed.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openConversation(shownConversations.get(position));
                    }
                }
            });
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final ImageView onlineBadge;
        final TextView name;
        final TextView lastMessage;
        final TextView unreadCount;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.listIcon);
            onlineBadge = itemView.findViewById(R.id.img_online_badge);
            name = itemView.findViewById(R.id.listText);
            lastMessage = itemView.findViewById(R.id.listSubText);
            unreadCount = itemView.findViewById(R.id.badge_count);
        }
    }
}
