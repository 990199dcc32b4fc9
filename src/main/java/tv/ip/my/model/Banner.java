package tv.ip.my.model;

/**
 * A banner the server shows in a channel: its text, and what a tap does (send a private message
 * to a user, or open a link).
 */
public class Banner {

    public enum TargetType { Channel }

    public enum ActionType { message, link }

    /** What a tap on the banner does: its kind, its target (a nick or a URL) and its text. */
    public static class Action {
        private final ActionType type;
        private final String target;
        private final String body;

        public Action(ActionType type, String target, String body) {
            this.type = type;
            this.target = target;
            this.body = body;
        }

        public ActionType getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        public String getBody() {
            return body;
        }
    }

    private final TargetType targetType;
    private final String target;
    private final String body;
    private final Action action;

    public Banner(TargetType targetType, String target, String body, Action action) {
        this.targetType = targetType;
        this.target = target;
        this.body = body;
        this.action = action;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public String getTarget() {
        return target;
    }

    public String getBody() {
        return body;
    }

    public Action getAction() {
        return action;
    }
}
