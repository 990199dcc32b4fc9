package tv.ip.my.cloudStream;

/**
 * The action of a cloud-stream command; its name is the command's second token.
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
