package tv.ip.my.cloudStream;

/**
 * Why the bot did not carry out a command: the server's error text, or why it could not be sent.
 */
public class CloudStreamError {
    private final String command;
    private final String message;

    public CloudStreamError(String command, String message) {
        this.command = command;
        this.message = message;
    }

    /**
     * The command's type and action with the reason, such as "PLAYER PLAY: empty playlist".
     */
    public String getDetailedMessage() {
        return command + ": " + message;
    }
}
