package tv.ip.my.cloudStream;

/**
 * The action of a cloud-stream command; its name is the command's second token. Under PLAYLISTS,
 * CloudStreamRequest adds the playlist id to the actions at ordinals 3, 4, 5, 6, 8, 14, 15 and 17,
 * so the order is part of the protocol.
 */
public enum PlayListAction {
    LIST,
    CREATE,
    ACTIVE,
    INFO,
    ADD,
    REMOVE,
    DELETE,
    SET,
    UPDATE,
    PLAY,
    PAUSE,
    RESUME,
    STOP,
    RECORD_START,
    CLEAR,
    MOVE,
    RECORD_PAUSE,
    LOOP,
    RECORD_RESUME,
    RECORD_CANCEL,
    RECORD_STOP
}
