package tv.ip.my.model;

/**
 * A media file of the cloud-stream library (a recording or an upload).
 */
public class ClsMedia {
    private final String id;
    private final String name;

    public ClsMedia(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
