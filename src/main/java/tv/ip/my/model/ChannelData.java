package tv.ip.my.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current channel as its modes set it (the realtime server's srv_channel_modes: one letter
 * each, some with an argument, and the operator and voice lists), and the user's notice
 * subscription to it. The letters:
 * s secret, k key (its value), m moderated, a audio only, t text only, u user list hidden,
 * f self voice (its seconds), r only the voice user's media is received, q no voice received,
 * n mobile users only watch.
 */
public class ChannelData {
    private String owner = "";
    private final Map<String, String> modes = new HashMap<>();
    private final List<String> opUsers = new ArrayList<>();
    private final List<String> voiceUsers = new ArrayList<>();
    private boolean notificationEnabled;
    private int notificationPeriod;

    /** Takes the channel's modes as the server last sent them. */
    public void setModes(String owner, Map<String, String> modes, List<String> opUsers, List<String> voiceUsers) {
        this.owner = owner;
        this.modes.clear();
        this.modes.putAll(modes);
        this.opUsers.clear();
        this.opUsers.addAll(opUsers);
        this.voiceUsers.clear();
        this.voiceUsers.addAll(voiceUsers);
    }

    public String getOwner() {
        return owner;
    }

    public boolean hasMode(String letter) {
        return modes.containsKey(letter);
    }

    public boolean isSecretEnabled() {
        return hasMode("s");
    }

    public boolean isKeyEnabled() {
        return hasMode("k");
    }

    public String getKeyValue() {
        return modes.get("k");
    }

    public boolean isModeratedEnabled() {
        return hasMode("m");
    }

    public boolean isAudioOnlyEnabled() {
        return hasMode("a");
    }

    public boolean isTextOnlyEnabled() {
        return hasMode("t");
    }

    public boolean isShowUserList() {
        return !hasMode("u");
    }

    public boolean isSelfVoiceEnabled() {
        return hasMode("f");
    }

    /** How long (s) a user may talk by itself; 0 without the mode. */
    public int getSelfVoiceValue() {
        try {
            return Integer.parseInt(modes.get("f"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMediaVoiceRxEnabled() {
        return hasMode("r");
    }

    public boolean isVoiceRxEnabled() {
        return !hasMode("q");
    }

    public boolean isMobileEnabled() {
        return !hasMode("n");
    }

    /** The operators, the owner first. */
    public List<String> getOpUsers() {
        List<String> list = new ArrayList<>();
        if (owner != null && !owner.isEmpty())
            list.add(owner);
        for (String nick : opUsers)
            if (!nick.equalsIgnoreCase(owner))
                list.add(nick);
        return list;
    }

    public boolean isVoiceUser(String nick) {
        for (String voice : voiceUsers)
            if (voice.equalsIgnoreCase(nick))
                return true;
        return false;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    /** The notice period the user chose, -1 always. */
    public int getNotificationPeriod() {
        return notificationPeriod;
    }

    public void setNotificationPeriod(int notificationPeriod) {
        this.notificationPeriod = notificationPeriod;
    }
}
