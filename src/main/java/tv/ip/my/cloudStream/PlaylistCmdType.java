package tv.ip.my.cloudStream;

/**
 * What a cloud-stream command works on; its name is the command's first token.
 */
public enum PlaylistCmdType {
    PLAYLISTS,
    FILES,
    PLAYER
}
