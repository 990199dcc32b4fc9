/*
 * Binds a list of channel categories to rows and highlights, with inverted colors, the one whose
 * id matches AppController's selected category id, compared ignoring case. A tap on the "more"
 * entry asks for the category filter screen by local broadcast. A tap on any other category not
 * already selected stores its id as the selection in AppController, redraws every row so the
 * highlight moves, and starts a home channel-list load. The selection lives in AppController
 * rather than in the adapter, so every bind reads it fresh.
 */
package tv.ip.my.fragments.channelFragment;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.chatAttachments.ChannelCategory;

/**
 * The category strip over the channel list. A tap selects the category and loads its channels;
 * the "more" category opens the category filter screen instead, through the broadcast that
 * ChannelListFragment receives.
 */
public class ChannelCategoryAdapter extends RecyclerView.Adapter<ChannelCategoryAdapter.Holder> {

    private static final String MORE_CATEGORY_ID = "more";

    private final Context mContext;
    private final List<ChannelCategory> mCategories;

    /**
     * The list is read live: its owner fills it and notifies the adapter.
     */
    public ChannelCategoryAdapter(Context context, List<ChannelCategory> categories) {
        mContext = context;
        mCategories = categories;
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.channel_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        ChannelCategory category = mCategories.get(position);
        // A selected row gets white text on the main color; other rows get the text color on
        // white. If the stored id matches no category, no row is highlighted.
        boolean selected = category.getId().equalsIgnoreCase(AppController.getInstance().getSelectedChannelCategoryId());

        holder.name.setText(category.getLocalizedName(mContext));
        holder.name.setTextColor(AppController.getColor(mContext, selected ? R.color.white : R.color.textColor));
        holder.name.setBackgroundColor(AppController.getColor(mContext, selected ? R.color.mainColor : R.color.white));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, because rows
                // can move after binding. While the row is removed or awaiting layout, the
                // position is NO_POSITION and the tap does nothing.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onCategoryClick(mCategories.get(position));
                }
            }
        });
    }

    private void onCategoryClick(ChannelCategory category) {
        AppController appController = AppController.getInstance();

        if (category.getId().equalsIgnoreCase(MORE_CATEGORY_ID)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY"));
        } else if (!category.getId().equalsIgnoreCase(appController.getSelectedChannelCategoryId())) {
            // The list fragment shows the new category's channels when the controller reports the
            // load (onStartChannelListLoad, then onChannelList).
            appController.setSelectedChannelCategoryId(category.getId());
            // Redraws all rows, not just the tapped one, so the previously selected row loses its
            // highlight too. Tapping the category that is already selected does nothing.
            notifyDataSetChanged();
            appController.loadChannelListHome();
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_name);
        }
    }
}
