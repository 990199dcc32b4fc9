/*
 * Holds one playlist command and turns it into a single text line with getCommand. That line is
 * the command type, action, sequence number and channel, each followed by a space. Then comes the
 * playlist id or file id, but only for the type and action pairs picked in the switch. Then, if
 * any were added, a colon and the parameters as key=value pairs. The Builder writes into one
 * request it creates in its constructor, and build hands back that same object. So Builder calls
 * made after build still change the returned request.
 */
package tv.ip.my.cloudStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.ip.my.util.NotificationParams;

public class CloudStreamRequest {
    private long seq;
    private PlaylistCmdType commandType;
    private PlayListAction action;
    private String channel = "";
    private long ts;
    /**
     * Defaults to "active". Builder.setPlaylistId keeps this default when given null or an empty
     * id, but the plain setter below accepts any value.
     */
    private String playlistId = "active";
    private String fileId = "";
    /**
     * Stays null until the first addParam; while null, getCommand adds no colon section at all.
     */
    private Map<String, Object> params;
    private NotificationParams.NotificationType tag;
    private CloudStreamResponseListener listener;

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public PlaylistCmdType getCommandType() {
        return commandType;
    }

    public void setCommandType(PlaylistCmdType commandType) {
        this.commandType = commandType;
    }

    public PlayListAction getAction() {
        return action;
    }

    public void setAction(PlayListAction action) {
        this.action = action;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Calling toString on a null commandType or action throws the NullPointerException declared
     * here, so both must be set first. For PLAYLISTS with INFO, seq 5 and channel "c", the result
     * is the type text, " ", the action text, " 5 c active ", so it always ends with a space.
     */
    public String getCommand() throws NullPointerException {
        String command;

        command = "".concat(commandType.toString());
        command = command.concat(" ");
        command = command.concat(action.toString());
        command = command.concat(" ");

        command = command.concat(String.valueOf(seq));
        command = command.concat(" ");

        command = command.concat(channel);
        command = command.concat(" ");

        switch (commandType) {
            case PLAYLISTS: {
                // actions that take a playlist id
                switch (action) {
                    case INFO:
                    case ADD:
                    case REMOVE:
                    case DELETE:
                    case UPDATE:
                    case CLEAR:
                    case MOVE:
                    case LOOP:
                        // Only these eight PLAYLISTS actions carry the playlist id; any other
                        // PLAYLISTS action goes straight from channel to parameters.
                        command = command.concat(playlistId);
                        command = command.concat(" ");
                        break;

                    default:
                        // do nothing
                        break;
                }
                break;
            }
            case FILES: {
                switch (action) {
                    case SET: //file id
                    case DELETE: //file id
                        command = command.concat(fileId);
                        command = command.concat(" ");
                        break;

                    default:
                        // do nothing
                        break;
                }
                break;
            }
            case PLAYER: {
                switch (action) {
                    case PLAY:
                        // PLAYER with PLAY also sends playlistId, so the "active" default applies
                        // here too when no id was set.
                        command = command.concat(playlistId);
                        command = command.concat(" ");
                        break;

                    default:
                        // do nothing
                        break;
                }
                break;
            }
            default:
                // do nothing
                break;
        }

        // An empty but non-null map still adds a bare ":" to the line.
        if (params != null)
            command = command.concat(":").concat(getParamsSerialized());

        return command;
    }

    /**
     * Strings are wrapped in double quotes and any other value is written with toString, so a null
     * value throws here. Each pair ends with a space. Pairs follow the HashMap's iteration order,
     * not insertion order. With {"pos"=3, "name"="x"} the result is pos=3 name="x" followed by a
     * space, in some order.
     */
    private String getParamsSerialized() {
        String res = "";

        if (params == null)
            return res;

        Set<String> keySet = params.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            res = res.concat(key).concat("=");

            Object value = params.get(key);
            if (value instanceof String) {
                res = res.concat("\"").concat((String) value).concat("\"");
            } else
                res = res.concat(value.toString());

            res = res.concat(" ");
        }
        return res;
    }

    private Map<String, Object> getParams() {
        return params;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public CloudStreamResponseListener getListener() {
        return listener;
    }

    public void setListener(CloudStreamResponseListener listener) {
        this.listener = listener;
    }

    public NotificationParams.NotificationType getTag() {
        return tag;
    }

    public void setTag(NotificationParams.NotificationType tag) {
        this.tag = tag;
    }

    /**
     * Creates the map on first use; putting an existing key replaces its earlier value.
     */
    public void addParam(String key, Object value) {
        if (params == null)
            params = new HashMap<>();

        params.put(key, value);

    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }


    /**
     * build returns the same instance these setters changed, not a copy, so one Builder should
     * produce one request.
     */
    public static class Builder {
        private final CloudStreamRequest request;

        /**
         * Sets ts to the time the Builder is created, not when build is called, and sets tag to
         * the playlist-command notification type unless it is changed later with setTag.
         */
        public Builder() {
            request = new CloudStreamRequest();
            request.ts = System.currentTimeMillis();
            request.tag = NotificationParams.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        }

        public Builder setSeq(long seq) {
            request.seq = seq;
            return this;
        }

        public Builder setCommandType(PlaylistCmdType commandType) {
            request.commandType = commandType;
            return this;
        }

        public Builder setAction(PlayListAction action) {
            request.action = action;
            return this;
        }

        public Builder setChannel(String channel) {
            request.channel = channel;
            return this;
        }

        public Builder setListener(CloudStreamResponseListener listener) {
            request.listener = listener;
            return this;
        }

        /**
         * Ignores null or empty input so the request keeps its current id, which by default is
         * "active".
         */
        public Builder setPlaylistId(String playlistId) {
            if (playlistId != null && !playlistId.isEmpty())
                request.playlistId = playlistId;
            return this;
        }

        public Builder setFileId(String fileId) {
            request.fileId = fileId;
            return this;
        }

        public Builder addParam(String key, Object value) {
            request.addParam(key, value);
            return this;
        }

        public CloudStreamRequest build() {
            return request;
        }


    }
}
