/*
 * Reads every invite from the database into a list on each resume and binds them to rows, so
 * coming back to the screen picks up invites that arrived or changed meanwhile. Both row buttons
 * first mark the invite opened, which saves the status and cancels its system notification by the
 * id's hash. Accepting then saves the invite's password to shared preferences, asks the base
 * screen to enter the channel and closes. Declining reloads the list, so the row drops to normal
 * weight and loses its decline button.
 */
package tv.ip.my.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;

/**
 * The invites the user received, the latest first; the new ones in bold. Accepting one opens its
 * channel; declining marks it as handled.
 */
public class MyNotificationListActivity extends MyBaseActivity {

    /**
     * Copy of the database rows in the order getAllInvites returns them; loadInvites refills it
     * whole rather than patching it.
     */
    private final List<Invite> invites = new ArrayList<>();
    private TextView txtEmpty;
    private RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_list);

        setUpAppBar(getString(R.string.notifications));

        txtEmpty = findViewById(R.id.txt_empty);
        txtEmpty.setText(R.string.no_notifications);
        RecyclerView listView = findViewById(R.id.list_view);
        adapter = new InviteAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen comes back
        // to the front.
        loadInvites();
    }

    private void loadInvites() {
        invites.clear();
        invites.addAll(MyDatabaseHelper.getInstance().getAllInvites());
        adapter.notifyDataSetChanged();
        // The empty text shows only when the database holds no invites at all, opened ones
        // included.
        txtEmpty.setVisibility(invites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the invite as handled and drops its notification.
     */
    private void setInviteOpened(Invite invite) {
        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_OPENED);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under the hashCode of this invite's id.
        notificationManager.cancel(invite.getId().hashCode());
    }

    private void acceptInvite(Invite invite) {
        setInviteOpened(invite);
        // The channel is entered with the invite's password.
        SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
        // Saved under "last_password" in "MyIPTVPrefsFile"; apply updates the in-memory
        // preferences at once and writes to disk later, so a read right after already sees the
        // value.
        editor.putString("last_password", invite.getPassword());
        editor.apply();

        requestEnterChannel(invite.getChannel(), invite.getTopic());
        // Closing the list means Back from the channel does not return to it.
        finish();
    }

    private void declineInvite(Invite invite) {
        setInviteOpened(invite);
        // Reloaded from the database so the row shows the new status.
        loadInvites();
    }

    private class InviteAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemCount() {
            return invites.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(MyNotificationListActivity.this).inflate(R.layout.notification_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            Invite invite = invites.get(position);
            // Falls back to the source nick when the display name is null or empty.
            String from = (invite.getSourceName() != null && !invite.getSourceName().isEmpty()) ? invite.getSourceName() : invite.getSource();
            // Any status other than opened counts as new.
            boolean isNew = invite.getStatus() != Invite.STATUS_OPENED;

            holder.text.setText(getString(R.string.invite_to_channel, from, invite.getChannel()));
            holder.text.setTypeface(null, isNew ? Typeface.BOLD : Typeface.NORMAL);
            holder.topic.setText(invite.getTopic());
            holder.avatar.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(invite.getSource())));
            // A handled invite can still be accepted but no longer declined.
            holder.btnDecline.setVisibility(isNew ? View.VISIBLE : View.GONE);

            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time so the invite matches the row even after a
                    // reload.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) acceptInvite(invites.get(position));
                }
            });
            holder.btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) declineInvite(invites.get(position));
                }
            });
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView text;
        final TextView topic;
        final View btnAccept;
        final View btnDecline;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.listIcon);
            text = itemView.findViewById(R.id.listText);
            topic = itemView.findViewById(R.id.listSubText);
            btnAccept = itemView.findViewById(R.id.btn_accept);
            btnDecline = itemView.findViewById(R.id.btn_decline);
        }
    }
}
