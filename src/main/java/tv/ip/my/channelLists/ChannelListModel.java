package tv.ip.my.channelLists;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.model.ChannelDescription;

/**
 * The channels of the list the user looks at (the selected category, filter and the pages loaded
 * so far) and where the user left it scrolled.
 */
public class ChannelListModel {
    private final List<ChannelDescription> channelList = new ArrayList<>();
    private int lastPosition;

    public synchronized List<ChannelDescription> getChannelList() {
        return new ArrayList<>(channelList);
    }

    /** The listed channel of that name (any case), or null. */
    public synchronized ChannelDescription getChannel(String name) {
        for (ChannelDescription channel : channelList)
            if (channel.getName().equalsIgnoreCase(name))
                return channel;
        return null;
    }

    synchronized void setChannels(List<ChannelDescription> channels, boolean append) {
        if (!append) {
            channelList.clear();
            lastPosition = 0;
        }
        channelList.addAll(channels);
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = Math.max(lastPosition, 0);
    }
}
