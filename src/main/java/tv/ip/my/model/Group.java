package tv.ip.my.model;

/**
 * A chat group; a broadcast group takes messages from its owner only, a locked one from nobody.
 */
public class Group {
    private final String id;
    private final String name;
    private final boolean broadcast;
    private final boolean locked;

    public Group(String id, String name, boolean broadcast, boolean locked) {
        this.id = id;
        this.name = name;
        this.broadcast = broadcast;
        this.locked = locked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isLocked() {
        return locked;
    }
}
