package tv.ip.myheart;

/**
 * Privacy level of a chat message; the engine receives its ordinal as priv_lvl.
 */
public enum ChatMsgMode
{
    CHAT_MSG_MODE_PUBLIC,
    CHAT_MSG_MODE_PRIVATE
}
