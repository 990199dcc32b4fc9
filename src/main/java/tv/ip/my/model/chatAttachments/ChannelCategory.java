package tv.ip.my.model.chatAttachments;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A category of the channel list. Categories sort by their position (the server's order), then by
 * name; the "all" category comes first.
 */
public class ChannelCategory implements Comparable<ChannelCategory> {
    /** The id of the category of all channels, which the category chooser leaves out. */
    public static final String ALL_ID = "all";

    private final String id;
    private final String name;
    private final int position;
    private final boolean featured;
    private final boolean activity;
    private final Map<String, String> localizedNames = new HashMap<>();
    private boolean selected;

    public ChannelCategory(String id, String name, int position, boolean featured, boolean activity) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.featured = featured;
        this.activity = activity;
    }

    public String getId() {
        return id;
    }

    /** Adds the name in a language ("pt", "en" ...). */
    public void setLocalizedName(String language, String localizedName) {
        localizedNames.put(language, localizedName);
    }

    /** The name in the device's language, else the default name. */
    public String getLocalizedName(Context context) {
        String localized = localizedNames.get(context.getResources().getConfiguration().locale.getLanguage());
        return (localized != null) ? localized : name;
    }

    public boolean isFeatured() {
        return featured;
    }

    /** True for the category of the user's activity (the channels it follows or visited). */
    public boolean isActivity() {
        return activity;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(ChannelCategory other) {
        boolean all = id.equalsIgnoreCase(ALL_ID);
        if (all != other.id.equalsIgnoreCase(ALL_ID))
            return all ? -1 : 1;
        if (position != other.position)
            return (position < other.position) ? -1 : 1;
        return name.compareToIgnoreCase(other.name);
    }
}
