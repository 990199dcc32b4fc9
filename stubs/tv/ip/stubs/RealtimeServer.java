/*
 * Stand-in for the realtime (IRM) server. A plain TCP server on 127.0.0.1 (port given, 0 = any;
 * getPort() tells it), one thread per connection, one JSON object per line each way. It keeps the
 * signed-in users, the channels and their cloudstream playlists in memory and routes what each
 * engine (ShadowMyEngine) sends. It moves no media; files offered with offerFile go over a plain
 * TCP side channel on loopback instead of multicast (see ShadowFileTransfer).
 *
 * Requests (engine -> server): {"cmd":"<native method of MyEngine>", <its native parameters>}
 *   login {nick, device_id, password}  sent by nativeStart; a second login of a nick replaces the first
 *   requestChannelList {wildcard}  requestChannelInfo {wildcard}  requestChannelBanList {wildcard}
 *   requestUserList {wildcard}       wildcard: channel names, * and ? (empty = all); +s channels only to members
 *   requestEnterChannel {channelName, nick, password}  a missing channel is created, its creator owns it;
 *                                    entering another channel leaves the current one (one channel per user)
 *   requestLeaveChannel {}  requestCloseChannel {nick, channel}  requestKick {nick, channel}
 *   requestChannelModes {}  requestSetChannelMode {mode, panel_name, state}: one letter; panel_name is its
 *                                    argument (a nick for o, v, b; the key for k; else a value or ""); state "on"
 *                                    sets it, anything else clears it
 *   requestSetChannelTopic {channel, channel_topic}   channel "" = the current one
 *   requestUserModes {user}  requestSetUserMode {mode}: "+abc" adds letters, "-abc" removes them
 *   requestCheckOnlineUsers {userIds:[nick]}  requestAddImUser {userId}  requestDelImUser {userId}
 *   sendPublicMessage {byte_msg (the text), priv_lvl}  sendPrivateMessage {byte_msg, nick, priv_lvl}
 *                                    CTCP is a message whose text begins with \u0001, routed the same way
 *   requestMediaState {}  requestRaiseHand {enable}  requestTransmissionWithTarget {nick, media, file}
 *   startTx {}  stopTx {}  (from the engine's tx natives)
 *   requestSelectMediaIdRx {media_id}  requestSelectMediaIdRxSet {media_ids:[]}  requestSelectMediaIdRxAll {}
 *   requestNextStream {}  requestPreviousStream {}  requestRxQuality {media_id}  requestMediaMute {media_id, mute}
 *   requestSetAudioRx {enable}  requestSetVideoRx {enable}  (no media moves here: nothing to do, no answer)
 *   requestFileTransferRcv {enable}  requestFileTransferPkts {from, to, mediaIdFilePacketTx}
 *   requestCloudstream {nick, channel, remote, passwd, streamName, remoteid}: remote is the command text of
 *                                    CloudStreamRequest.getCommand(); the other fields are not read
 * Owner or operator only: close, kick, channel modes, topic, cloudstream, tx for another user, muting
 * another's media. A refused request is answered with srv_status.
 *
 * Messages (server -> engine): {"cmd":"srv_...","seq":n,"ts":ms,"data":"<JSON text>"}; seq counts the
 * messages sent on the connection. The fields of data:
 *   srv_user_signedin {nick, device_id, ts}            srv_user_autherror {nick, error} (then it hangs up)
 *   srv_channel_list {wildcard, channels:[{name, topic, owner, users (count)}]}
 *   srv_ch_info {channel, topic, owner, users (count), created (ms)}   srv_ch_ban_list {channel, users:[nick]}
 *   srv_userlist {channel, users:[user]}  user = {nick, owner, operator, voice, tx, media_id, hand, muted}
 *   srv_enter_channel {channel, result, created, owner, topic}  result 0 entered, 100 already in it,
 *                                    1 wrong key (+k), 2 banned (+b); created: this entry made the channel
 *   srv_user_join {channel, nick}                       to the others in the channel
 *   srv_user_leave {channel, nick, reason}              reason "leave" (also to the one leaving), "kick", "kill"
 *                                    (the nick signed in again elsewhere)
 *   srv_kicked {channel, operator, reason}              to the one kicked; reason "kick", or "close" when the
 *                                    operator closed the channel
 *   srv_channel_modes {channel, owner, modes:{letter: argument}, operators:[nick], voices:[nick]}
 *                                    after a change also {mode, arg, set, by}, to all in the channel
 *   srv_channel_topic {channel, topic, by}              to all in the channel
 *   srv_user_modes {nick, modes, online}
 *   srv_privmsg {from, to, text, public, priv_lvl}      public: also {channel}, to the others in the channel;
 *                                    private: also {seq}, to the target. The channel's welcome message
 *                                    (setWelcomeMessage) goes to each user who enters, but its owner, as a
 *                                    public message from the owner
 *   srv_ack {seq, to, delivered}                        to the sender of a private message; seq numbers the
 *                                    private messages the connection sent (1, 2, ...); delivered: target online
 *   srv_notify_online_users {users:[nick]}              the asked nicks that are online
 *   srv_user_event {nick, event, on}                    event "online" (to those who added the nick as IM user:
 *                                    at once, then at each sign-in and sign-out) or "hand" (also {channel}, to all)
 *   srv_mediastate {channel, users:[user]}              the users transmitting; to all in the channel when one
 *                                    starts or stops, or enters or leaves while transmitting; else to the one asking
 *   srv_tx_state {channel, nick, by, media, file, voice}  to the target: it may (media true) or may not transmit
 *   srv_mediaidrx {media_id, media_ids:[]}             the selected media (media_id 0 and [] = all)
 *   srv_rx_quality_avail {media_id, available}          srv_media_mute {channel, media_id, nick, mute, by}
 *   srv_cloudstream_ack {seq, type, action, channel, result, error} seq of the command; result 0 done, 1 refused
 *                                    (error says why). Also: PLAYLISTS LIST {playlists, active}; SET {active};
 *                                    CREATE, ACTIVE, INFO, ADD (also {file}), REMOVE, DELETE, UPDATE, CLEAR, MOVE,
 *                                    LOOP {playlist} (id "active" = the active one);
 *                                    FILES LIST {files}; FILES SET {file}; PLAYER ... {state (stopped, playing,
 *                                    paused), playlist_id, record (stopped, recording, paused)},
 *                                    RECORD_STOP also {file}. playlist = {id, name, files:[file id], loop};
 *                                    file = {id, name, duration (s), tags, ...}. Params: CREATE/UPDATE :name,
 *                                    SET :id, ADD/REMOVE :file, MOVE :file :position, LOOP :loop, FILES SET any
 *   srv_ftp_session_start {media_id, channel, nick, file_info "<name>:<size>:<chunk>", mcast, address, port}
 *                                    to the channel's users with file rx on, but the sender (nick); the packets are
 *                                    served at address:port
 *   srv_ftp_session_stop {media_id}                     srv_status {request, result, error}
 *   srv_ping {}                                         every 30 s
 * Test hooks: refusePassword(password), offerFile(...) and stopFile(mediaId) (a user's file offer to a channel).
 * setWelcomeMessage(channel, text): the owner's welcome message, which the MAS stand-in sets as its owner does.
 * channelList() tells the channels that are not secret (the MAS stand-in's channel directory).
 */
package tv.ip.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealtimeServer implements Closeable {
    private static final long PING_MS = 30000;
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|(\\S+))");

    private final ServerSocket server;
    private final Map<String, Conn> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Channel> channels = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> refusedPasswords = new HashSet<>();
    private final Map<Integer, FileOffer> files = new HashMap<>();
    private final Map<String, String> welcomeMessages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Timer pinger = new Timer("realtime ping", true);
    private int nextMediaId = 1;

    public RealtimeServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true)
                        daemon(new Conn(server.accept()), "realtime connection");
                } catch (IOException e) {
                    // closed
                }
            }
        }, "realtime server");
        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RealtimeServer.this) {
                    for (Conn c : users.values())
                        c.send("srv_ping", obj());
                }
            }
        }, PING_MS, PING_MS);
    }

    /** Starts the server on the port given (default 0) and prints where it listens. */
    public static void main(String[] args) throws IOException, InterruptedException {
        RealtimeServer s = new RealtimeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("realtime server on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The channels that are not secret: [{name, topic, owner, users (count)}]. */
    public synchronized JSONArray channelList() {
        JSONArray list = new JSONArray();
        for (Channel x : channels.values())
            if (!x.modes.containsKey("s"))
                list.put(obj("name", x.name, "topic", x.topic, "owner", x.owner, "users", x.users.size()));
        return list;
    }

    /** The message each user who enters the channel gets from its owner ("" for none). */
    public synchronized void setWelcomeMessage(String channel, String message) {
        welcomeMessages.put(channel, message);
    }

    /** Logins with this password are refused (srv_user_autherror). */
    public synchronized void refusePassword(String password) {
        refusedPasswords.add(password);
    }

    /**
     * Offers a file from nick "from" to the channel: srv_ftp_session_start to its other users. Each
     * receiver that connects to the side channel gets one pass of the packets, less those from
     * lostFirst to lostLast (-1, -1 loses none); requestFileTransferPkts sends packets again.
     * Returns the session's media id.
     */
    public synchronized int offerFile(String channel, String from, String name, byte[] content, int chunk,
                                      int lostFirst, int lostLast) throws IOException {
        Channel ch = channels.get(channel);
        if (ch == null)
            throw new IllegalArgumentException("no channel " + channel);
        FileOffer f = new FileOffer(nextMediaId++, ch, content, chunk, lostFirst, lostLast);
        files.put(f.mediaId, f);
        JSONObject start = obj("media_id", f.mediaId, "channel", ch.name, "nick", from,
                "file_info", name + ":" + content.length + ":" + chunk, "mcast", true,
                "address", f.side.getInetAddress().getHostAddress(), "port", f.side.getLocalPort());
        for (Conn u : ch.users)
            if (u.ftpRx && !u.nick.equalsIgnoreCase(from))
                u.send("srv_ftp_session_start", start);
        return f.mediaId;
    }

    /** Ends a file session: srv_ftp_session_stop to the channel. */
    public synchronized void stopFile(int mediaId) {
        FileOffer f = files.remove(mediaId);
        if (f == null)
            return;
        f.close();
        for (Conn u : f.channel.users)
            if (u.ftpRx)
                u.send("srv_ftp_session_stop", obj("media_id", mediaId));
    }

    @Override
    public synchronized void close() {
        pinger.cancel();
        closeQuietly(server);
        for (Conn c : new ArrayList<>(users.values()))
            closeQuietly(c.socket);
        for (FileOffer f : files.values())
            f.close();
    }

    private synchronized void handle(Conn c, JSONObject r) throws JSONException {
        String cmd = r.optString("cmd");
        if (cmd.equals("login")) {
            login(c, text(r, "nick"), text(r, "device_id"), text(r, "password"));
            return;
        }
        if (c.nick == null || c.replaced)
            return;
        Channel ch = c.channel;
        String wildcard = text(r, "wildcard");
        switch (cmd) {
            case "requestChannelList": {
                JSONArray list = new JSONArray();
                for (Channel x : channels.values())
                    if (visible(x, c) && matches(wildcard, x.name))
                        list.put(obj("name", x.name, "topic", x.topic, "owner", x.owner, "users", x.users.size()));
                c.send("srv_channel_list", obj("wildcard", wildcard, "channels", list));
                break;
            }
            case "requestChannelInfo":
                for (Channel x : channels.values())
                    if (visible(x, c) && matches(wildcard, x.name))
                        c.send("srv_ch_info", obj("channel", x.name, "topic", x.topic, "owner", x.owner,
                                "users", x.users.size(), "created", x.created));
                break;
            case "requestChannelBanList":
                for (Channel x : channels.values())
                    if (visible(x, c) && matches(wildcard, x.name))
                        c.send("srv_ch_ban_list", obj("channel", x.name, "users", new JSONArray(x.bans)));
                break;
            case "requestUserList":
                for (Channel x : channels.values())
                    if (visible(x, c) && matches(wildcard, x.name))
                        c.send("srv_userlist", obj("channel", x.name, "users", users(x, false)));
                break;
            case "requestEnterChannel":
                enter(c, text(r, "channelName"), text(r, "password"));
                break;
            case "requestLeaveChannel":
                if (ch != null)
                    part(c, "leave", null);
                break;
            case "requestCloseChannel": {
                Channel x = channelOf(c, text(r, "channel"));
                if (operator(c, x, cmd)) {
                    for (Conn u : new ArrayList<>(x.users))
                        if (u != c)
                            part(u, "close", c.nick);
                    if (c.channel == x)
                        part(c, "leave", null);
                    channels.remove(x.name);
                }
                break;
            }
            case "requestKick": {
                Channel x = channelOf(c, text(r, "channel"));
                Conn kicked = x == null ? null : member(x, text(r, "nick"));
                if (operator(c, x, cmd) && kicked != null)
                    part(kicked, "kick", c.nick);
                break;
            }
            case "requestChannelModes":
                if (ch != null)
                    c.send("srv_channel_modes", modes(ch));
                break;
            case "requestSetChannelMode":
                if (operator(c, ch, cmd))
                    setChannelMode(c, ch, text(r, "mode"), text(r, "panel_name"), "on".equalsIgnoreCase(text(r, "state")));
                break;
            case "requestSetChannelTopic": {
                Channel x = channelOf(c, text(r, "channel"));
                if (operator(c, x, cmd)) {
                    x.topic = text(r, "channel_topic");
                    broadcast(x, "srv_channel_topic", obj("channel", x.name, "topic", x.topic, "by", c.nick));
                }
                break;
            }
            case "requestUserModes": {
                Conn u = users.get(text(r, "user"));
                c.send("srv_user_modes", obj("nick", text(r, "user"), "modes", u == null ? "" : u.modes, "online", u != null));
                break;
            }
            case "requestSetUserMode": {
                String mode = text(r, "mode");
                for (char letter : mode.replaceAll("^[+-]", "").toCharArray()) {
                    c.modes = c.modes.replace(String.valueOf(letter), "");
                    if (!mode.startsWith("-"))
                        c.modes += letter;
                }
                c.send("srv_user_modes", obj("nick", c.nick, "modes", c.modes, "online", true));
                break;
            }
            case "requestCheckOnlineUsers": {
                JSONArray asked = r.optJSONArray("userIds");
                JSONArray online = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++)
                    if (users.containsKey(asked.optString(i)))
                        online.put(asked.optString(i));
                c.send("srv_notify_online_users", obj("users", online));
                break;
            }
            case "requestAddImUser":
                c.imUsers.add(text(r, "userId"));
                c.send("srv_user_event", obj("nick", text(r, "userId"), "event", "online", "on", users.containsKey(text(r, "userId"))));
                break;
            case "requestDelImUser":
                c.imUsers.remove(text(r, "userId"));
                break;
            case "sendPublicMessage":
                if (ch == null) {
                    c.send("srv_status", obj("request", cmd, "result", 1, "error", "not in a channel"));
                    break;
                }
                for (Conn u : ch.users)
                    if (u != c)
                        u.send("srv_privmsg", obj("from", c.nick, "to", ch.name, "channel", ch.name,
                                "text", text(r, "byte_msg"), "public", true, "priv_lvl", r.optInt("priv_lvl")));
                break;
            case "sendPrivateMessage": {
                int seq = ++c.sent;
                Conn u = users.get(text(r, "nick"));
                if (u != null)
                    u.send("srv_privmsg", obj("from", c.nick, "to", u.nick, "text", text(r, "byte_msg"),
                            "public", false, "priv_lvl", r.optInt("priv_lvl"), "seq", seq));
                c.send("srv_ack", obj("seq", seq, "to", text(r, "nick"), "delivered", u != null));
                break;
            }
            case "requestMediaState":
                if (ch != null)
                    c.send("srv_mediastate", mediaState(ch));
                break;
            case "requestRaiseHand":
                c.hand = r.optBoolean("enable");
                if (ch != null)
                    broadcast(ch, "srv_user_event", obj("nick", c.nick, "event", "hand", "on", c.hand, "channel", ch.name));
                break;
            case "requestTransmissionWithTarget": {
                Conn target = ch == null ? null : member(ch, text(r, "nick"));
                boolean self = target == c && (!ch.modes.containsKey("m") || ch.voices.contains(c.nick));
                if (target == null)
                    c.send("srv_status", obj("request", cmd, "result", 1, "error", "no such user in the channel"));
                else if (self || operator(c, ch, cmd))
                    target.send("srv_tx_state", obj("channel", ch.name, "nick", target.nick, "by", c.nick,
                            "media", r.optBoolean("media"), "file", r.optBoolean("file"), "voice", ch.voices.contains(target.nick)));
                break;
            }
            case "startTx":
            case "stopTx":
                c.tx = cmd.equals("startTx");
                if (c.tx && c.mediaId == 0)
                    c.mediaId = nextMediaId++;
                if (ch != null)
                    broadcast(ch, "srv_mediastate", mediaState(ch));
                break;
            case "requestSelectMediaIdRx":
                select(c, Collections.singletonList(r.optInt("media_id")));
                break;
            case "requestSelectMediaIdRxSet": {
                List<Integer> ids = new ArrayList<>();
                JSONArray a = r.optJSONArray("media_ids");
                for (int i = 0; a != null && i < a.length(); i++)
                    ids.add(a.optInt(i));
                select(c, ids);
                break;
            }
            case "requestSelectMediaIdRxAll":
                select(c, Collections.<Integer>emptyList());
                break;
            case "requestNextStream":
            case "requestPreviousStream": {
                List<Integer> sending = new ArrayList<>();
                for (int i = 0; ch != null && i < ch.users.size(); i++)
                    if (ch.users.get(i).tx)
                        sending.add(ch.users.get(i).mediaId);
                Collections.sort(sending);
                if (sending.isEmpty()) {
                    select(c, sending);
                    break;
                }
                int at = c.rx.isEmpty() ? -1 : sending.indexOf(c.rx.get(0));
                int step = cmd.equals("requestNextStream") ? 1 : -1;
                at = at < 0 ? (step > 0 ? 0 : sending.size() - 1) : (at + step + sending.size()) % sending.size();
                select(c, Collections.singletonList(sending.get(at)));
                break;
            }
            case "requestRxQuality": {
                Conn u = ch == null ? null : sender(ch, r.optInt("media_id"));
                c.send("srv_rx_quality_avail", obj("media_id", r.optInt("media_id"), "available", u != null));
                break;
            }
            case "requestMediaMute": {
                Conn u = ch == null ? null : sender(ch, r.optInt("media_id"));
                if (u == null)
                    c.send("srv_status", obj("request", cmd, "result", 1, "error", "no such media"));
                else if (u == c || operator(c, ch, cmd)) {
                    u.muted = r.optBoolean("mute");
                    broadcast(ch, "srv_media_mute", obj("channel", ch.name, "media_id", u.mediaId, "nick", u.nick,
                            "mute", u.muted, "by", c.nick));
                }
                break;
            }
            case "requestFileTransferRcv":
                c.ftpRx = r.optBoolean("enable");
                break;
            case "requestFileTransferPkts": {
                FileOffer f = files.get(r.optInt("mediaIdFilePacketTx"));
                if (f != null)
                    f.resend(r.optInt("from"), r.optInt("to"));
                break;
            }
            case "requestCloudstream":
                cloudstream(c, text(r, "remote"));
                break;
            default:
                // requestSetAudioRx, requestSetVideoRx: no media moves here
                break;
        }
    }

    private void login(Conn c, String nick, String deviceId, String password) {
        if (c.nick != null || nick.isEmpty())
            return;
        if (refusedPasswords.contains(password)) {
            c.send("srv_user_autherror", obj("nick", nick, "error", "password refused"));
            closeQuietly(c.socket);
            return;
        }
        Conn old = users.get(nick);
        if (old != null) {
            old.replaced = true;
            if (old.channel != null)
                part(old, "kill", null);
            closeQuietly(old.socket);
        }
        c.nick = nick;
        users.put(nick, c);
        c.send("srv_user_signedin", obj("nick", nick, "device_id", deviceId, "ts", System.currentTimeMillis()));
        if (old == null)
            presence(nick, true);
    }

    private synchronized void signOut(Conn c) {
        if (c.nick == null || c.replaced)
            return;
        if (c.channel != null)
            part(c, "leave", null);
        users.remove(c.nick);
        presence(c.nick, false);
    }

    private void presence(String nick, boolean on) {
        for (Conn u : users.values())
            if (u.imUsers.contains(nick))
                u.send("srv_user_event", obj("nick", nick, "event", "online", "on", on));
    }

    private void enter(Conn c, String name, String password) {
        if (name.isEmpty())
            return;
        Channel ch = channels.get(name);
        boolean created = ch == null;
        if (created)
            channels.put(name, ch = new Channel(name, c.nick));
        boolean op = isOperator(ch, c.nick);
        int result = 0;
        if (ch == c.channel)
            result = 100;
        else if (!op && ch.bans.contains(c.nick))
            result = 2;
        else if (!op && ch.modes.containsKey("k") && !ch.modes.get("k").equals(password))
            result = 1;
        if (result == 0) {
            if (c.channel != null)
                part(c, "leave", null);
            ch.users.add(c);
            c.channel = ch;
        }
        c.send("srv_enter_channel", obj("channel", ch.name, "result", result, "created", created, "owner", ch.owner,
                "topic", ch.topic));
        if (result != 0)
            return;
        for (Conn u : ch.users)
            if (u != c)
                u.send("srv_user_join", obj("channel", ch.name, "nick", c.nick));
        String welcome = welcomeMessages.get(ch.name);
        if (welcome != null && !welcome.isEmpty() && !c.nick.equalsIgnoreCase(ch.owner))
            c.send("srv_privmsg", obj("from", ch.owner, "to", ch.name, "channel", ch.name, "text", welcome, "public", true, "priv_lvl", 0));
        if (c.tx)
            broadcast(ch, "srv_mediastate", mediaState(ch));
    }

    /** Takes c out of its channel; operator is who kicked it (reason "kick" or "close"), else null. */
    private void part(Conn c, String reason, String operator) {
        Channel ch = c.channel;
        ch.users.remove(c);
        c.channel = null;
        c.hand = false;
        boolean sending = c.tx;
        c.tx = false;
        JSONObject leave = obj("channel", ch.name, "nick", c.nick, "reason", reason);
        if (operator != null)
            c.send("srv_kicked", obj("channel", ch.name, "operator", operator, "reason", reason));
        else if (!reason.equals("kill"))
            c.send("srv_user_leave", leave);
        if (reason.equals("close"))
            return;
        broadcast(ch, "srv_user_leave", leave);
        if (sending)
            broadcast(ch, "srv_mediastate", mediaState(ch));
    }

    private void setChannelMode(Conn c, Channel ch, String mode, String arg, boolean set) {
        Set<String> nicks = mode.equals("o") ? ch.operators : mode.equals("v") ? ch.voices : mode.equals("b") ? ch.bans : null;
        if (nicks != null && set)
            nicks.add(arg);
        else if (nicks != null)
            nicks.remove(arg);
        else if (set)
            ch.modes.put(mode, arg);
        else
            ch.modes.remove(mode);
        JSONObject data = modes(ch);
        put(data, "mode", mode, "arg", arg, "set", set, "by", c.nick);
        broadcast(ch, "srv_channel_modes", data);
    }

    private void select(Conn c, List<Integer> ids) {
        c.rx = ids;
        c.send("srv_mediaidrx", obj("media_id", ids.isEmpty() ? 0 : ids.get(0), "media_ids", new JSONArray(ids)));
    }

    private JSONObject modes(Channel ch) {
        return obj("channel", ch.name, "owner", ch.owner, "modes", new JSONObject(ch.modes),
                "operators", new JSONArray(ch.operators), "voices", new JSONArray(ch.voices));
    }

    private JSONObject mediaState(Channel ch) {
        return obj("channel", ch.name, "users", users(ch, true));
    }

    private JSONArray users(Channel ch, boolean sendingOnly) {
        JSONArray list = new JSONArray();
        for (Conn u : ch.users)
            if (u.tx || !sendingOnly)
                list.put(obj("nick", u.nick, "owner", ch.owner.equalsIgnoreCase(u.nick),
                        "operator", ch.operators.contains(u.nick), "voice", ch.voices.contains(u.nick), "tx", u.tx,
                        "media_id", u.mediaId, "hand", u.hand, "muted", u.muted));
        return list;
    }

    private void broadcast(Channel ch, String cmd, JSONObject data) {
        for (Conn u : ch.users)
            u.send(cmd, data);
    }

    /** True when c owns or operates ch; else c is told why not. */
    private boolean operator(Conn c, Channel ch, String request) {
        if (ch != null && isOperator(ch, c.nick))
            return true;
        c.send("srv_status", obj("request", request, "result", 1,
                "error", ch == null ? "no such channel" : "not an operator of " + ch.name));
        return false;
    }

    private static boolean isOperator(Channel ch, String nick) {
        return ch.owner.equalsIgnoreCase(nick) || ch.operators.contains(nick);
    }

    private static boolean visible(Channel ch, Conn c) {
        return !ch.modes.containsKey("s") || c.channel == ch;
    }

    private Channel channelOf(Conn c, String name) {
        return name.isEmpty() ? c.channel : channels.get(name);
    }

    private static Conn member(Channel ch, String nick) {
        for (Conn u : ch.users)
            if (u.nick.equalsIgnoreCase(nick))
                return u;
        return null;
    }

    private static Conn sender(Channel ch, int mediaId) {
        for (Conn u : ch.users)
            if (u.tx && u.mediaId == mediaId)
                return u;
        return null;
    }

    private static boolean matches(String wildcard, String name) {
        if (wildcard.isEmpty())
            return true;
        StringBuilder regex = new StringBuilder();
        for (char ch : wildcard.toCharArray())
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    //region cloudstream
    /** Runs one command "<TYPE> <ACTION> <seq> <channel> [<id> ][:k=v k="s" ...]" and acks it. */
    private void cloudstream(Conn c, String command) throws JSONException {
        int colon = command.indexOf(':');
        String[] head = (colon < 0 ? command : command.substring(0, colon)).trim().split("\\s+");
        Map<String, String> params = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(colon < 0 ? "" : command.substring(colon + 1));
        while (m.find())
            params.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        JSONObject ack = obj("type", head[0], "action", head.length > 1 ? head[1] : "",
                "channel", head.length > 3 ? head[3] : "");
        String error;
        Channel ch = head.length > 3 ? channels.get(head[3]) : null;
        if (head.length < 4 || !head[2].matches("\\d+"))
            error = "bad command";
        else if (ch == null)
            error = "no such channel";
        else if (!isOperator(ch, c.nick))
            error = "not an operator of " + ch.name;
        else
            error = cloud(ch, head[0] + " " + head[1], head.length > 4 ? head[4] : "", params, ack);
        put(ack, "seq", head.length > 2 && head[2].matches("\\d+") ? Long.parseLong(head[2]) : 0,
                "result", error == null ? 0 : 1, "error", error == null ? "" : error);
        c.send("srv_cloudstream_ack", ack);
    }

    /** Applies one command to the channel's playlists, library and player; returns why not, or null. */
    private String cloud(Channel ch, String command, String id, Map<String, String> p, JSONObject ack) throws JSONException {
        Playlist list = ch.playlists.get(id.equals("active") ? ch.active : id);
        long now = System.currentTimeMillis();
        switch (command) {
            case "PLAYLISTS LIST": {
                JSONArray all = new JSONArray();
                for (Playlist x : ch.playlists.values())
                    all.put(x.json());
                put(ack, "playlists", all, "active", ch.active);
                return null;
            }
            case "PLAYLISTS CREATE": {
                Playlist x = new Playlist("p" + ch.nextId++);
                x.name = p.containsKey("name") ? p.get("name") : x.id;
                ch.playlists.put(x.id, x);
                if (ch.active.isEmpty())
                    ch.active = x.id;
                ack.put("playlist", x.json());
                return null;
            }
            case "PLAYLISTS ACTIVE":
                ack.put("playlist", ch.playlists.containsKey(ch.active) ? ch.playlists.get(ch.active).json() : JSONObject.NULL);
                return null;
            case "PLAYLISTS SET":
                if (!ch.playlists.containsKey(p.get("id")))
                    return "no such playlist";
                ch.active = p.get("id");
                ack.put("active", ch.active);
                return null;
            case "FILES LIST":
                ack.put("files", new JSONArray(ch.library.values()));
                return null;
            case "FILES SET":
            case "FILES DELETE": {
                JSONObject f = ch.library.get(id);
                if (f == null)
                    return "no such file";
                if (command.equals("FILES DELETE")) {
                    ch.library.remove(id);
                    for (Playlist x : ch.playlists.values())
                        x.files.remove(id);
                    return null;
                }
                for (Map.Entry<String, String> e : p.entrySet())
                    f.put(e.getKey(), e.getValue());
                ack.put("file", f);
                return null;
            }
            case "PLAYER PLAY":
                if (list == null || list.files.isEmpty())
                    return list == null ? "no such playlist" : "empty playlist";
                ch.player = "playing";
                ch.playing = list.id;
                break;
            case "PLAYER PAUSE":
            case "PLAYER RESUME": {
                boolean pause = command.equals("PLAYER PAUSE");
                if (!ch.player.equals(pause ? "playing" : "paused"))
                    return pause ? "not playing" : "not paused";
                ch.player = pause ? "paused" : "playing";
                break;
            }
            case "PLAYER STOP":
                ch.player = "stopped";
                ch.playing = "";
                break;
            case "PLAYER RECORD_START":
                if (!ch.record.equals("stopped"))
                    return "already recording";
                ch.record = "recording";
                ch.recordedMs = 0;
                ch.recordingSince = now;
                break;
            case "PLAYER RECORD_PAUSE":
                if (!ch.record.equals("recording"))
                    return "not recording";
                ch.recordedMs += now - ch.recordingSince;
                ch.record = "paused";
                break;
            case "PLAYER RECORD_RESUME":
                if (!ch.record.equals("paused"))
                    return "not paused";
                ch.recordingSince = now;
                ch.record = "recording";
                break;
            case "PLAYER RECORD_CANCEL":
            case "PLAYER RECORD_STOP":
                if (ch.record.equals("stopped"))
                    return "not recording";
                if (ch.record.equals("recording"))
                    ch.recordedMs += now - ch.recordingSince;
                ch.record = "stopped";
                if (command.equals("PLAYER RECORD_STOP")) {
                    String fileId = "f" + ch.nextId++;
                    JSONObject f = obj("id", fileId, "name", "recording " + fileId, "duration", ch.recordedMs / 1000, "tags", "");
                    ch.library.put(fileId, f);
                    ack.put("file", f);
                }
                break;
            default:
                if (!command.startsWith("PLAYLISTS "))
                    return "unknown command";
                if (list == null)
                    return "no such playlist";
                String file = p.get("file");
                switch (command.substring(10)) {
                    case "INFO":
                        break;
                    case "ADD":
                        if (!ch.library.containsKey(file))
                            return "no such file";
                        list.files.add(file);
                        ack.put("file", ch.library.get(file));
                        break;
                    case "REMOVE":
                        list.files.remove(file);
                        break;
                    case "DELETE":
                        ch.playlists.remove(list.id);
                        if (ch.active.equals(list.id))
                            ch.active = "";
                        break;
                    case "UPDATE":
                        if (p.containsKey("name"))
                            list.name = p.get("name");
                        break;
                    case "CLEAR":
                        list.files.clear();
                        break;
                    case "MOVE":
                        if (!list.files.remove(file))
                            return "no such file in the playlist";
                        list.files.add(Math.max(0, Math.min(list.files.size(), Integer.parseInt(p.get("position")))), file);
                        break;
                    case "LOOP":
                        list.loop = Boolean.parseBoolean(p.get("loop"));
                        break;
                    default:
                        return "unknown command";
                }
                ack.put("playlist", list.json());
                return null;
        }
        put(ack, "state", ch.player, "playlist_id", ch.playing, "record", ch.record);
        return null;
    }
    //endregion

    private static String text(JSONObject r, String name) {
        return r.isNull(name) ? "" : r.optString(name);
    }

    private static JSONObject obj(Object... nameValues) {
        return put(new JSONObject(), nameValues);
    }

    private static JSONObject put(JSONObject o, Object... nameValues) {
        try {
            for (int i = 0; i < nameValues.length; i += 2)
                o.put((String) nameValues[i], nameValues[i + 1] == null ? JSONObject.NULL : nameValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One engine's connection, and the user signed in on it. */
    private class Conn implements Runnable {
        final Socket socket;
        final Writer out;
        String nick;
        String modes = "";
        Channel channel;
        boolean replaced;
        boolean tx;
        boolean hand;
        boolean muted;
        boolean ftpRx = true;
        int mediaId;
        /** Private messages sent so far: the seq of the next one's ack, less one. */
        int sent;
        int outSeq;
        List<Integer> rx = Collections.emptyList();
        final Set<String> imUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String cmd, JSONObject data) {
            synchronized (out) {
                try {
                    out.write(obj("cmd", cmd, "seq", ++outSeq, "ts", System.currentTimeMillis(), "data", data.toString()) + "\n");
                    out.flush();
                } catch (IOException e) {
                    // gone: its reader signs it out
                }
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        handle(this, new JSONObject(line));
                    } catch (JSONException | RuntimeException e) {
                        System.err.println("realtime server: request skipped: " + line + ": " + e);
                    }
                }
            } catch (IOException e) {
                // hung up
            }
            signOut(this);
            closeQuietly(socket);
        }
    }

    private static class Channel {
        final String name;
        final String owner;
        final long created = System.currentTimeMillis();
        String topic = "";
        final Map<String, String> modes = new TreeMap<>();
        final Set<String> operators = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Set<String> voices = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Set<String> bans = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final List<Conn> users = new ArrayList<>();
        // cloudstream
        final Map<String, Playlist> playlists = new LinkedHashMap<>();
        final Map<String, JSONObject> library = new LinkedHashMap<>();
        String active = "";
        String player = "stopped";
        String playing = "";
        String record = "stopped";
        long recordedMs;
        long recordingSince;
        int nextId = 1;

        Channel(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    private static class Playlist {
        final String id;
        String name;
        final List<String> files = new ArrayList<>();
        boolean loop;

        Playlist(String id) {
            this.id = id;
        }

        JSONObject json() {
            return obj("id", id, "name", name, "files", new JSONArray(files), "loop", loop);
        }
    }

    /**
     * A file offered to a channel, served on a loopback side channel. Each packet goes as
     * int index, int length, bytes; index -1 ends a pass.
     */
    private static class FileOffer implements Runnable {
        final int mediaId;
        final Channel channel;
        final byte[] content;
        final int chunk;
        final int lostFirst;
        final int lostLast;
        final ServerSocket side;
        final List<DataOutputStream> peers = new CopyOnWriteArrayList<>();

        FileOffer(int mediaId, Channel channel, byte[] content, int chunk, int lostFirst, int lostLast) throws IOException {
            this.mediaId = mediaId;
            this.channel = channel;
            this.content = content;
            this.chunk = chunk;
            this.lostFirst = lostFirst;
            this.lostLast = lostLast;
            side = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(this, "file " + mediaId);
        }

        int packets() {
            return (content.length + chunk - 1) / chunk;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(side.accept().getOutputStream()));
                    peers.add(out);
                    synchronized (out) {
                        for (int i = 0; i < packets(); i++)
                            if (i < lostFirst || i > lostLast)
                                packet(out, i);
                        out.writeInt(-1);
                        out.writeInt(0);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // closed by stopFile
            }
        }

        void packet(DataOutputStream out, int index) throws IOException {
            int offset = index * chunk;
            int length = Math.min(chunk, content.length - offset);
            out.writeInt(index);
            out.writeInt(length);
            out.write(content, offset, length);
        }

        void resend(int from, int to) {
            for (DataOutputStream out : peers) {
                synchronized (out) {
                    try {
                        for (int i = Math.max(0, from); i <= Math.min(to, packets() - 1); i++)
                            packet(out, i);
                        out.flush();
                    } catch (IOException e) {
                        peers.remove(out);
                    }
                }
            }
        }

        void close() {
            closeQuietly(side);
            for (DataOutputStream out : peers)
                closeQuietly(out);
        }
    }
}
