package tv.ip.my.cloudStream;

import java.util.List;

import tv.ip.my.model.ClsMedia;

/**
 * The playlist the channel's bot plays: its name and its files in play order.
 */
public class Playlist {
    private final String name;
    private final List<ClsMedia> files;

    public Playlist(String name, List<ClsMedia> files) {
        this.name = name;
        this.files = files;
    }

    public String getName() {
        return name;
    }

    public List<ClsMedia> getFiles() {
        return files;
    }

    public int getSize() {
        return files.size();
    }
}
