/*
 * Checks the command strings CloudStreamRequest.Builder produces: type, action, sequence number
 * and channel, then the playlist or file id, then params after a colon as key=value. String values
 * are quoted, numbers and booleans are bare, and every part ends with a space.
 */
package tv.ip.my.cloudStream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CloudStreamRequestTest {
    @Test
    public void playlistActionTakesThePlaylistId() {
        CloudStreamRequest r = new CloudStreamRequest.Builder().setSeq(7).setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.ADD).setChannel("news").setPlaylistId("p1").addParam("file", "f9").build();
        assertEquals("PLAYLISTS ADD 7 news p1 :file=\"f9\" ", r.getCommand());
        CloudStreamRequest list = new CloudStreamRequest.Builder().setSeq(8).setCommandType(PlaylistCmdType.PLAYLISTS)
                .setAction(PlayListAction.LIST).setChannel("news").build();
        assertEquals("PLAYLISTS LIST 8 news ", list.getCommand());
    }

    @Test
    public void fileActionTakesTheFileId() {
        CloudStreamRequest r = new CloudStreamRequest.Builder().setSeq(1).setCommandType(PlaylistCmdType.FILES)
                .setAction(PlayListAction.DELETE).setChannel("news").setFileId("f9").build();
        assertEquals("FILES DELETE 1 news f9 ", r.getCommand());
    }

    @Test
    public void playTakesTheActivePlaylistByDefault() {
        CloudStreamRequest r = new CloudStreamRequest.Builder().setSeq(2).setCommandType(PlaylistCmdType.PLAYER)
                .setAction(PlayListAction.PLAY).setChannel("news").setPlaylistId(null).addParam("loop", true).build();
        // A null playlist id with PLAYER PLAY is written as "active".
        assertEquals("PLAYER PLAY 2 news active :loop=true ", r.getCommand());
    }
}
