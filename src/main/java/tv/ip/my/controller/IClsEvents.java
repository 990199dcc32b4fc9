package tv.ip.my.controller;

/**
 * The cloud-stream (bot) controls of a channel screen: shown for the bot's state, locked while a
 * command is on its way.
 */
public interface IClsEvents {
    void setupClsControls();

    void lockClsControls();

    void unlockClsControls();
}
