package tv.ip.my.controller;

import android.content.Context;
import android.net.Uri;

import tv.ip.my.BuildConfig;
import tv.ip.my.database.LoginDatabaseHelper;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ServerHosts;

/**
 * The settings the screens read and write, kept across restarts in the config values of
 * MyDatabaseHelper (the keys are the ones the screens read raw), and the signed-in user's
 * UserInfo, kept in LoginDatabaseHelper.
 */
public class AppSettings {

    public enum VideoCodec { H264, H265 }

    public enum AudioInputType { OPENSL, JAVA_AUDIO_INPUT }

    /** How long (ms) a user who left a channel is still listed in it. */
    public static final long CHANNEL_DELAYED_LEFT_TIME = 30000;

    /**
     * The default servers. A setting (setDefaultServerHosts) points them elsewhere, such as at
     * servers on this machine; a server given without a scheme is reached over https.
     */
    public static final String DEFAULT_IRM_HOST = "irm.example";
    public static final int DEFAULT_IRM_PORT = 5060;
    public static final String DEFAULT_MAS_HOST = "api.example";
    public static final String DEFAULT_CONTENT_HOST = "static.example";

    private static final String CTCP_PRIVMSG_ACK = "PRIVMSG_ACK";
    private static final String CTCP_PRIVMSG_READ_ACK = "PRIVMSG_READ_ACK";
    private static final String CTCP_PRIVMSG_READ_RANGE_ACK = "PRIVMSG_READ_RANGE_ACK";
    private static final String CTCP_PRIVMSG_ERROR = "PRIVMSG_ERROR";
    private static final String ACS_NICK = "acs";
    private static final String USER_CHANNEL_SUFFIX = "-u";
    private static final String USER_CALL_CHANNEL_SUFFIX = "-call";

    private UserInfo userInfo;

    /**
     * Opens the device database and the signed-in user's database when they are not open yet, and
     * loads the active user (a blank, unregistered one when there is none).
     */
    public AppSettings(Context context) {
        LoginDatabaseHelper.createInstance(context);
        userInfo = LoginDatabaseHelper.getInstance().getActiveUserInfo();
        if (userInfo == null)
            userInfo = new UserInfo("", "", "", "", "", false, false);
        MyDatabaseHelper.createInstance(context);
    }

    private MyDatabaseHelper db() {
        return MyDatabaseHelper.getInstance();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = db().getConfigBooleanValue(key);
        return (value == null) ? defaultValue : value;
    }

    private int getInt(String key, int defaultValue) {
        Integer value = db().getConfigIntValue(key);
        return (value == null) ? defaultValue : value;
    }

    private String getString(String key, String defaultValue) {
        String value = db().getConfigStringValue(key);
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    //
    // Build flags
    //

    public static boolean IsTv() {
        return BuildConfig.BOX_MODE;
    }

    public static boolean IsGlass() {
        return BuildConfig.GLASS_MODE;
    }

    public static boolean IsMultiLoginEnabled() {
        return BuildConfig.ENABLE_MULTI_LOGIN;
    }

    public static boolean IsChangeAccountEnabled() {
        return BuildConfig.ENABLE_CHANGE_ACCOUNT;
    }

    public boolean isTv() {
        return IsTv();
    }

    public boolean isGlass() {
        return IsGlass();
    }

    public boolean isEligibleForSponsor() {
        return BuildConfig.HAS_SPONSOR;
    }

    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    //
    // User
    //

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean hasGlassPrivileges() {
        return getBoolean("glass_privileges", false);
    }

    /** The right to make users for the glasses, which the API server grants to an account. */
    public void setGlassPrivileges(boolean glassPrivileges) {
        db().setConfigValue("glass_privileges", String.valueOf(glassPrivileges));
    }

    //
    // Servers
    //

    /** The default servers: the setting when one is stored, otherwise the DEFAULT_* hosts. */
    public ServerHosts getDefaultServerHosts() {
        return new ServerHosts(getString("default_irm_server", DEFAULT_IRM_HOST), getInt("default_irm_server_port", DEFAULT_IRM_PORT),
                getString("default_mas_server", DEFAULT_MAS_HOST), getString("default_content_server", DEFAULT_CONTENT_HOST));
    }

    public void setDefaultServerHosts(ServerHosts hosts) {
        db().setConfigValue("default_irm_server", hosts.getIrmHost());
        db().setConfigValue("default_irm_server_port", String.valueOf(hosts.getIrmPort()));
        db().setConfigValue("default_mas_server", hosts.getMasHost());
        db().setConfigValue("default_content_server", hosts.getContentHost());
    }

    /** The realtime server the user defined (TV login, environment switch), else the default. */
    public String getIrmServer() {
        return getString("sip_server", getDefaultServerHosts().getIrmHost());
    }

    /** The port the user defined with the server; 0 or none means the default port. */
    public int getIrmServerPort() {
        int port = getInt("irm_server_port_key", 0);
        return (port > 0) ? port : getDefaultServerHosts().getIrmPort();
    }

    /** Stores the realtime server the user defined; port 0 keeps the default port. */
    public void setIrmServer(String host, int port) {
        db().setConfigValue("sip_server", host);
        db().setConfigValue("irm_server_port_key", String.valueOf(port));
    }

    /** The realtime server of a provider: 0 the default one, any other the one in use. */
    public String getIrmServerProvider(int provider) {
        return (provider == 0) ? getDefaultServerHosts().getIrmHost() : getIrmServer();
    }

    public String getMasServer() {
        return getString("mas_server", getDefaultServerHosts().getMasHost());
    }

    /** The API server's base URL, "https://api.example" or as the setting gives it. */
    public String getMasServerUrl() {
        return toUrl(getMasServer());
    }

    /** The static-content server's base URL. */
    public String getContentServerUrl() {
        return toUrl(getDefaultServerHosts().getContentHost());
    }

    private static String toUrl(String server) {
        return server.contains("://") ? server : "https://" + server;
    }

    //
    // Avatars on the static-content server
    //

    public String getUserAvatarThumbUri(String nick) {
        return getContentServerUrl() + "/avatar/user/" + Uri.encode(nick) + "/thumb";
    }

    public String getUserAvatarFullUri(String nick) {
        return getContentServerUrl() + "/avatar/user/" + Uri.encode(nick);
    }

    public String getChannelAvatarThumbUri(String channel) {
        return getContentServerUrl() + "/avatar/channel/" + Uri.encode(channel) + "/thumb";
    }

    public String getGroupAvatarThumbUri(String groupId) {
        return getContentServerUrl() + "/avatar/group/" + Uri.encode(groupId) + "/thumb";
    }

    /** A stored avatar file, by the id the upload gave. */
    public String getAvatarFullUri(String avatarId) {
        return getContentServerUrl() + "/file/" + Uri.encode(avatarId);
    }

    //
    // Realtime protocol tokens and names
    //

    public String getCtcpPrivMsgAck() {
        return CTCP_PRIVMSG_ACK;
    }

    public String getCtcpPrivMsgReadAck() {
        return CTCP_PRIVMSG_READ_ACK;
    }

    public String getCtcpPrivMsgReadRangeAck() {
        return CTCP_PRIVMSG_READ_RANGE_ACK;
    }

    public String getCtcpPrivMsgError() {
        return CTCP_PRIVMSG_ERROR;
    }

    /** The nick of the server's bot that sends channel likes. */
    public String getAcsNick() {
        return ACS_NICK;
    }

    /** A user's own channel is its nick with this suffix. */
    public String getUserChannelSuffix() {
        return USER_CHANNEL_SUFFIX;
    }

    /** A call's channel ends with this suffix. */
    public String getUserCallChannelSuffix() {
        return USER_CALL_CHANNEL_SUFFIX;
    }

    //
    // Lives, push token, location
    //

    public int getLivesCount() {
        return getInt("lives_count", 0);
    }

    public void setLivesCount(int lives) {
        db().setConfigValue("lives_count", String.valueOf(lives));
    }

    public boolean canInviteForLife() {
        return getBoolean("can_invite_for_life", BuildConfig.GET_EXTRA_LIFE);
    }

    public void setCanInviteForLife(boolean canInvite) {
        db().setConfigValue("can_invite_for_life", canInvite);
    }

    public String getPushToken() {
        return getString("push_token", "");
    }

    public void setPushToken(String token) {
        db().setConfigValue("push_token", token);
    }

    /** The last location, "latitude,longitude", or null. */
    public String getLocation() {
        return db().getConfigStringValue("last_location");
    }

    public void setLastLocation(double latitude, double longitude) {
        db().setConfigValue("last_location", latitude + "," + longitude);
        db().setConfigValue("location_time", String.valueOf(System.currentTimeMillis()));
    }

    /** When (ms) the last location was stored; 0 asks for a new one. */
    public long getLocationTime() {
        return Long.parseLong(getString("location_time", "0"));
    }

    public void resetLocationTime() {
        db().setConfigValue("location_time", "0");
    }

    //
    // Video
    //

    public boolean isHwDecoderEnabled(VideoCodec codec) {
        return getBoolean(codec == VideoCodec.H265 ? "hw_decoder_hevc_v3_key" : "hw_decoder_avc_v3_key", false);
    }

    public void setHwDecoderEnabled(VideoCodec codec, boolean enabled) {
        db().setConfigValue(codec == VideoCodec.H265 ? "hw_decoder_hevc_v3_key" : "hw_decoder_avc_v3_key", enabled);
    }

    public boolean isHwEncoderEnabled() {
        return getBoolean("hw_encoder_v4_key", false);
    }

    public void setHwEncoderEnabled(boolean enabled) {
        db().setConfigValue("hw_encoder_v4_key", enabled);
    }

    public VideoCodec getHwEncoderType() {
        return VideoCodec.valueOf(getString("hw_encoder_type_key", VideoCodec.H264.name()));
    }

    public void setHwEncoderType(VideoCodec codec) {
        db().setConfigValue("hw_encoder_type_key", codec.name());
    }

    public boolean isCamera2Enabled() {
        return getBoolean("camera_2_key", false);
    }

    public void setCamera2Enabled(boolean enabled) {
        db().setConfigValue("camera_2_key", enabled);
    }

    //
    // Audio
    //

    public AudioInputType getAudioInputType() {
        return AudioInputType.values()[getInt("audio_input_type_key", AudioInputType.OPENSL.ordinal())];
    }

    public void setAudioInputType(AudioInputType type) {
        db().setConfigValue("audio_input_type_key", String.valueOf(type.ordinal()));
    }

    /** Microphone gain, 0 to 100. */
    public int getDefaultMicGain() {
        return getInt("mic_gain_key", 50);
    }

    public void setDefaultMicGain(int gain) {
        db().setConfigValue("mic_gain_key", String.valueOf(gain));
    }

    /** Output gain, 0 to 100. */
    public int getDefaultOutGain() {
        return getInt("out_gain_key", 50);
    }

    public void setDefaultOutGain(int gain) {
        db().setConfigValue("out_gain_key", String.valueOf(gain));
    }

    //
    // Box options
    //

    public boolean optimizedForSatelliteNetwork() {
        return getBoolean("optimize_for_sat_key", false);
    }

    public void optimizeForSatelliteNetwork(boolean optimize) {
        db().setConfigValue("optimize_for_sat_key", optimize);
    }

    public boolean isBoxEchoFixEnabled() {
        return getBoolean("box_echo_fix_key", false);
    }

    public void enableBoxEchoFix(boolean enabled) {
        db().setConfigValue("box_echo_fix_key", enabled);
    }

    public boolean needStartOnBoot() {
        return getBoolean("start_on_boot_key", false);
    }

    public void setStartOnBoot(boolean start) {
        db().setConfigValue("start_on_boot_key", start);
    }

    public boolean isWebchatEnabled() {
        return getBoolean("webchat_enabled_key", false);
    }

    public void setWebchatEnabled(boolean enabled) {
        db().setConfigValue("webchat_enabled_key", enabled);
    }
}
