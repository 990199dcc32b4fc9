// Stand-in for the app's HTTP servers, the MAS API and the static-content server, on 127.0.0.1
// at the port it is given (0 = any free port); both are served on that one port. It keeps users,
// devices, profiles, follows and blocks, locations, groups, channel subscriptions, the setup of
// users' channels (topic, category, welcome message, banner), the followers' notices and stored
// files in memory, logs invites and notices, finds users by nick or name and near a place, and
// answers each endpoint that tv.ip.my.controller.MyServicesController, RegistrationController and
// tv.ip.my.quiz.PollServicesController call. Polls are added with addPoll (a channel's owner makes
// them outside the app); their matches are the other users who gave the same answers.
// grantGlassPrivileges grants an account the right to make users for the glasses. Its SMS gateway sends
// no text: it writes the code it made to its log (getLog() and standard output), where a test or
// a person reads it. Its channel directory is what the realtime server it is given
// (setRealtimeServer) knows and the users' channels set up here: all, featured (all too), the
// user's activity (followed and subscribed channels, then its own), the ordinary categories of
// CATEGORIES (the channels set up in it), and "more", which the app opens as its category screen.
package tv.ip.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class MasServer {
    /** The wait before the gateway sends another code to the same phone. */
    static final long SMS_BACKOFF_MS = 60000;
    static final String TERMS_REVISION = "1";
    /** How far (km) the people nearby may be. */
    static final double NEARBY_KM = 50;

    static class Account {
        String nick, name, email, phone, password, gender, avatarId, inviter;
        long birth, timestamp = System.currentTimeMillis();
        boolean temporary;
        /** The right to make users for the glasses, granted outside the app (grantGlassPrivileges). */
        boolean glassPrivileges;
        /** Where the user last asked for people nearby, if it did. */
        Double latitude, longitude;
        final Set<String> following = new HashSet<>(), blocked = new HashSet<>();
        final Map<String, Long> subscriptions = new HashMap<>();
        final List<JSONObject> notices = new ArrayList<>();
    }

    static class Poll {
        final JSONObject json;
        /** The answers by lower-case nick: {"nick","answers","age","location":[lon,lat]}. */
        final Map<String, JSONObject> answers = new LinkedHashMap<>();
        /** The nicks each user (lower-case nick) accepted or discarded. */
        final Map<String, Set<String>> likes = new HashMap<>(), dislikes = new HashMap<>();

        Poll(JSONObject json) {
            this.json = json;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, Object json) {
            this(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new ArrayList<>();
    /** Accounts by lower-case nick, and by phone. */
    private final Map<String, Account> accounts = new HashMap<>(), phones = new HashMap<>();
    /** Device id to its password and account. */
    private final Map<String, String> devicePasswords = new HashMap<>();
    private final Map<String, Account> devices = new HashMap<>();
    /** Phone to the code sent to it and when. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    private final Map<String, JSONObject> groups = new HashMap<>();
    /** What each user set up of its channel (topic, category, welcome message, banner), by lower-case name. */
    private final Map<String, JSONObject> channelProfiles = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, Poll> polls = new HashMap<>();
    private RealtimeServer realtime;
    static final int CHANNELS_PAGE = 20;
    /** The catalogue's ordinary categories, in their order: id, name, English name. */
    static final String[][] CATEGORIES = {{"music", "Música", "Music"}, {"sports", "Esportes", "Sports"},
            {"education", "Educação", "Education"}};

    public MasServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MasServer server = new MasServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MAS API and static content at " + server.getUrl());
    }

    /** The realtime server whose channels the channel list shows. */
    public synchronized void setRealtimeServer(RealtimeServer realtime) {
        this.realtime = realtime;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /**
     * Keeps a poll, {"title","questions":[{"text","answers":[text]}],"requirements":["gender"|"age"|
     * "location"],"matches_max","expires" (ms; its matches can be seen until then)}, and returns its
     * key, which the channel's owner announces with CTCP "POLL START <skey>".
     */
    public synchronized String addPoll(JSONObject poll) throws JSONException {
        String skey = token(8);
        polls.put(skey, new Poll(new JSONObject(poll.toString()).put("skey", skey)));
        return skey;
    }

    /** Grants the account the right to make users for the glasses; its user details carry it. */
    public synchronized void grantGlassPrivileges(String nick) {
        accounts.get(nick.toLowerCase()).glassPrivileges = true;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("MasServer: " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] in = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod() + " " + path, path.split("/"), in);
            }
        } catch (JSONException | RuntimeException e) {
            reply = error(400, "body", "invalid");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, String request, String[] p, byte[] in) throws JSONException {
        JSONObject body = in.length > 0 && in[0] == '{' ? new JSONObject(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
        switch (request) {
            case "POST register/phone": return registerPhone(body.getString("phone"), body.optString("method", "sms"));
            case "POST register/confirm": return confirm(body.getString("phone"), body.getString("code"));
            case "POST login": return login(body.getString("nick"), body.getString("password"));
            case "GET terms":
                return new Reply(200, new JSONObject().put("url", getUrl() + "/terms.html").put("revision", TERMS_REVISION));
            case "GET terms.html":
                return new Reply(200, "text/html", ("<html><body><h1>Terms of use</h1><p>Revision " + TERMS_REVISION
                        + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
            case "GET categories": {
                JSONArray categories = new JSONArray()
                        .put(category("all", "Todos", "All", 0).put("featured", false))
                        .put(category("featured", "Destaques", "Featured", 1).put("featured", true))
                        .put(category("activity", "Atividade", "Activity", 2).put("activity", true));
                for (String[] c : CATEGORIES) categories.put(category(c[0], c[1], c[2], categories.length()));
                return new Reply(200, new JSONObject().put("categories", categories.put(category("more", "Mais", "More", categories.length()))));
            }
            case "GET sponsor":
                // No operator sponsors the traffic here: no channels, no flags, no sponsored hosts.
                return new Reply(200, new JSONObject());
        }
        if (p.length == 2 && p[0].equals("users") && request.startsWith("GET ")) {
            Account user = accounts.get(p[1].toLowerCase());
            return user == null ? error(404, "nick", "not found") : new Reply(200, profile(user));
        }
        if (p.length == 2 && p[0].equals("file") && request.startsWith("GET ")) return file(p[1]);
        // A user's avatar, full size or "/thumb" (the stored picture either way).
        if (p.length >= 3 && p[0].equals("avatar") && p[1].equals("user") && request.startsWith("GET ")) {
            Account user = accounts.get(p[2].toLowerCase());
            return file(user == null ? null : user.avatarId);
        }

        Account me = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (request.equals("GET channels")) return channels(me, query(exchange, "category"), query(exchange, "filter"), query(exchange, "page"));
        if (me == null) return error(401, "device_id", "not found");
        if (request.equals("GET me")) return new Reply(200, details(me));
        if (request.equals("PUT me")) return setDetails(me, body);
        if (request.equals("GET me/lives")) {
            int lives = 0;
            for (Account a : accounts.values()) if (me.nick.equalsIgnoreCase(a.inviter)) lives++;
            return new Reply(200, new JSONObject().put("lifes", lives));
        }
        if (request.equals("POST invites")) return invite(me, body);
        if (request.equals("GET me/relations")) {
            JSONArray following = new JSONArray(), followers = new JSONArray();
            for (Account a : new HashSet<>(accounts.values())) {
                if (me.following.contains(a.nick.toLowerCase())) following.put(a.nick);
                if (a.following.contains(me.nick.toLowerCase())) followers.put(a.nick);
            }
            return new Reply(200, new JSONObject().put("following", following).put("followers", followers));
        }
        if (request.equals("GET me/notices")) {
            JSONArray notices = new JSONArray(me.notices);
            me.notices.clear();
            return new Reply(200, new JSONObject().put("notices", notices));
        }
        if (request.startsWith("POST groups/") && p.length == 3 && p[2].equals("join")) {
            JSONObject group = groups.get(p[1]);
            if (group == null) return error(404, "id", "not found");
            JSONArray members = group.getJSONArray("members");
            if (!members.toString().toLowerCase().contains("\"" + me.nick.toLowerCase() + "\"")) members.put(me.nick);
            return new Reply(200, group);
        }
        if (request.equals("GET users")) return search(query(exchange, "search"));
        if (request.equals("POST nearby")) return nearby(me, body.getDouble("latitude"), body.getDouble("longitude"));
        if (request.equals("POST groups")) {
            String id = token(8);
            JSONArray members = body.optJSONArray("members");
            groups.put(id, new JSONObject().put("id", id).put("name", body.getString("name")).put("owner", me.nick)
                    .put("broadcast", body.optBoolean("broadcast")).put("members", (members != null ? members : new JSONArray()).put(me.nick)));
            return new Reply(201, groups.get(id));
        }
        if (request.equals("POST file")) {
            String id = token(8);
            files.put(id, in);
            fileTypes.put(id, exchange.getRequestHeaders().getFirst("Content-Type"));
            return new Reply(201, new JSONObject().put("id", id).put("url", getUrl() + "/file/" + id));
        }
        if (request.startsWith("PUT users/") && p.length == 3 && p[2].equals("follow")) return follow(me, p[1], body);
        if (request.startsWith("GET groups/") && p.length == 2) {
            JSONObject group = groups.get(p[1]);
            if (group == null) return error(404, "id", "not found");
            JSONObject reply = new JSONObject(group.toString());
            if (!"true".equals(query(exchange, "members"))) reply.remove("members");
            return new Reply(200, reply);
        }
        if (p.length >= 2 && p[0].equals("polls")) return poll(me, request.substring(0, request.indexOf(' ')), p, body);
        if (p.length >= 2 && p[0].equals("channels")) {
            String channel = p[1];
            if (request.startsWith("PUT ") && p.length == 3 && p[2].equals("activity")) {
                me.subscriptions.put(channel.toLowerCase(), body.getLong("period"));
            } else if (request.startsWith("POST ") && p.length == 3 && p[2].equals("notify")) {
                return notifyFollowers(me, channel, body.optString("message"));
            } else if (request.startsWith("PUT ") && p.length == 2) {
                if (!owner(channel).equalsIgnoreCase(me.nick)) return error(403, "channel", "not admin");
                JSONObject setup = channelProfiles.get(channel.toLowerCase());
                if (setup == null) channelProfiles.put(channel.toLowerCase(), setup = new JSONObject().put("name", channel));
                for (String field : new String[] {"topic", "category", "welcome_message", "banner"})
                    if (body.has(field)) setup.put(field, body.get(field));
                // the realtime server greets who enters with it
                if (realtime != null && body.has("welcome_message")) realtime.setWelcomeMessage(channel, body.getString("welcome_message"));
            } else if (!request.startsWith("GET ") || p.length != 2) {
                return error(404, "path", "not found");
            }
            JSONObject profile = new JSONObject(channelProfiles.containsKey(channel.toLowerCase())
                    ? channelProfiles.get(channel.toLowerCase()).toString() : "{}").put("name", channel).put("owner", owner(channel));
            Long period = me.subscriptions.get(channel.toLowerCase());
            return new Reply(200, period == null ? profile : profile.put("subscribe", period));
        }
        return error(404, "path", "not found");
    }

    private Reply poll(Account me, String method, String[] p, JSONObject body) throws JSONException {
        Poll poll = polls.get(p[1]);
        if (poll == null) return error(404, "skey", "not found");
        String request = method + " " + (p.length > 2 ? p[2] : "");
        if (request.equals("GET ")) return new Reply(200, new JSONObject().put("data", poll.json));
        if (request.equals("POST answers")) {
            JSONObject answer = new JSONObject().put("nick", me.nick).put("answers", body.getJSONArray("answers"))
                    .put("age", body.optInt("age")).put("gender", body.optString("gender"));
            String[] latLon = body.optString("location").split(",");
            if (latLon.length == 2) {
                answer.put("location", new JSONArray().put(Double.parseDouble(latLon[1])).put(Double.parseDouble(latLon[0])));
            }
            poll.answers.put(me.nick.toLowerCase(), answer);
            return new Reply(200, new JSONObject().put("data", new JSONObject().put("skey", poll.json.getString("skey"))
                    .put("ts", poll.json.optLong("expires")).putOpt("location", answer.opt("location"))));
        }
        JSONObject mine = poll.answers.get(me.nick.toLowerCase());
        if (mine == null) return error(404, "skey", "not answered");
        if (!poll.likes.containsKey(me.nick.toLowerCase())) {
            poll.likes.put(me.nick.toLowerCase(), new LinkedHashSet<String>());
            poll.dislikes.put(me.nick.toLowerCase(), new LinkedHashSet<String>());
        }
        Set<String> likes = poll.likes.get(me.nick.toLowerCase()), dislikes = poll.dislikes.get(me.nick.toLowerCase());
        int max = poll.json.optInt("matches_max");
        if (request.equals("GET matches")) {
            // The decided matches come first: the app goes on from the first undecided one.
            List<JSONObject> decided = new ArrayList<>(), undecided = new ArrayList<>();
            for (JSONObject other : poll.answers.values()) {
                if (other == mine || !other.getJSONArray("answers").toString().equals(mine.getJSONArray("answers").toString())) continue;
                String nick = other.getString("nick");
                JSONObject match = new JSONObject().put("nick", nick).putOpt("location", other.opt("location"));
                if (other.getInt("age") > 0) match.put("age", other.getInt("age"));
                (likes.contains(nick) || dislikes.contains(nick) ? decided : undecided).add(match);
            }
            decided.addAll(undecided);
            long expires = poll.json.optLong("expires");
            return new Reply(200, new JSONObject().put("data", new JSONObject().put("matches", new JSONArray(decided))
                    .put("likes", new JSONArray(likes)).put("dislikes", new JSONArray(dislikes)).put("matches_max", max)
                    .put("expired_at", expires != 0 && expires < System.currentTimeMillis() ? expires : 0)));
        }
        if (request.equals("POST likes") || request.equals("POST dislikes")) {
            String nick = body.getString("nick");
            if (!poll.answers.containsKey(nick.toLowerCase())) return error(404, "nick", "not found");
            if (likes.contains(nick) || dislikes.contains(nick)) return error(409, "nick", "already decided");
            if (request.equals("POST likes") && likes.size() >= max) return error(403, "nick", "matches_max reached");
            (request.equals("POST likes") ? likes : dislikes).add(nick);
            return new Reply(200, new JSONObject().put("nick", nick));
        }
        return error(404, "path", "not found");
    }

    private Reply registerPhone(String phone, String method) throws JSONException {
        if (!phone.matches("\\+\\d{1,3} \\d{4,16}")) return error(400, "phone", "invalid");
        Long sent = codeTimes.get(phone);
        long now = System.currentTimeMillis();
        if (sent != null && now - sent < SMS_BACKOFF_MS) {
            return new Reply(429, new JSONArray().put(new JSONObject().put("field", "backoff").put("value", SMS_BACKOFF_MS - (now - sent))));
        }
        String code = String.format("%05d", random.nextInt(100000));
        codes.put(phone, code);
        codeTimes.put(phone, now);
        log((method.equals("call") ? "call" : "SMS") + " to " + phone + ": code " + code);
        return new Reply(200, new JSONObject().put("phone", phone));
    }

    private Reply confirm(String phone, String code) throws JSONException {
        if (!code.equals(codes.get(phone))) return error(400, "code", "invalid");
        codes.remove(phone);
        codeTimes.remove(phone);
        Account account = phones.get(phone);
        if (account == null) {
            // A new account gets a temporary nick, its phone's digits, until the user picks one.
            account = new Account();
            account.phone = phone;
            account.nick = phone.replaceAll("\\D", "");
            account.temporary = true;
            phones.put(phone, account);
            accounts.put(account.nick, account);
        }
        return newDevice(account);
    }

    private Reply login(String nick, String password) throws JSONException {
        Account account = accounts.get(nick.toLowerCase());
        if (account == null || account.password == null || !account.password.equals(password)) {
            return error(401, "password", "wrong credentials");
        }
        return newDevice(account);
    }

    private Reply newDevice(Account account) throws JSONException {
        String deviceId = token(16), password = token(16);
        devicePasswords.put(deviceId, password);
        devices.put(deviceId, account);
        log("device " + deviceId + " for " + account.nick);
        return new Reply(200, new JSONObject().put("device_id", deviceId).put("device_password", password)
                .put("nick", account.nick).put("name", account.name));
    }

    private Account authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(devicePasswords.get(pair[0])) ? devices.get(pair[0]) : null;
    }

    private Reply setDetails(Account me, JSONObject body) throws JSONException {
        String nick = body.optString("nick", me.nick);
        if (!nick.equals(me.nick)) {
            if (!nick.matches("[A-Za-z_][A-Za-z0-9_.-]{2,23}")) return error(400, "nick", "invalid");
            Account other = accounts.get(nick.toLowerCase());
            if (other != null && other != me) return error(409, "nick", "duplicate");
        }
        if (body.has("inviter")) {
            Account inviter = accounts.get(body.getString("inviter").toLowerCase());
            if (inviter == null || inviter == me) return error(400, "token", "expired");
            me.inviter = inviter.nick;
        }
        if (!nick.equals(me.nick)) {
            accounts.remove(me.nick.toLowerCase());
            accounts.put(nick.toLowerCase(), me);
            me.nick = nick;
            me.temporary = false;
        }
        me.name = body.optString("name", me.name);
        me.email = body.optString("email", me.email);
        me.password = body.optString("password", me.password);
        me.gender = body.optString("gender", me.gender);
        me.avatarId = body.optString("avatar", me.avatarId);
        me.birth = body.optLong("birth", me.birth);
        me.timestamp = System.currentTimeMillis();
        return new Reply(200, details(me));
    }

    private JSONObject profile(Account user) throws JSONException {
        return new JSONObject().put("nick", user.nick).put("name", user.name).put("avatar", user.avatarId)
                .put("timestamp", user.timestamp);
    }

    private JSONObject details(Account me) throws JSONException {
        JSONObject details = profile(me).put("email", me.email).put("phone", me.phone).put("gender", me.gender)
                .put("temporary", me.temporary).put("role", "user").put("glass_privileges", me.glassPrivileges);
        return me.birth != 0 ? details.put("birth", me.birth) : details;
    }

    private Reply follow(Account me, String nick, JSONObject body) throws JSONException {
        Account user = accounts.get(nick.toLowerCase());
        if (user == null) return error(404, "nick", "not found");
        boolean following = body.getBoolean("follow"), blocked = body.getBoolean("block");
        if (following) me.following.add(user.nick.toLowerCase()); else me.following.remove(user.nick.toLowerCase());
        if (blocked) me.blocked.add(user.nick.toLowerCase()); else me.blocked.remove(user.nick.toLowerCase());
        return new Reply(200, new JSONObject().put("nick", user.nick).put("following", following).put("blocked", blocked));
    }

    /**
     * A user's channel is named after the nick, with a suffix after its last '-' ("ana-u").
     */
    private static String owner(String channel) {
        String name = channel.startsWith("#") ? channel.substring(1) : channel;
        return name.contains("-") ? name.substring(0, name.lastIndexOf('-')) : name;
    }

    /** The users whose nick or name holds the text, ignoring case. */
    private Reply search(String text) throws JSONException {
        JSONArray found = new JSONArray();
        String lower = text == null ? "" : text.toLowerCase();
        for (Account a : accounts.values()) {
            if (!lower.isEmpty() && (a.nick.toLowerCase().contains(lower) || (a.name != null && a.name.toLowerCase().contains(lower))))
                found.put(profile(a));
        }
        return new Reply(200, new JSONObject().put("users", found));
    }

    /** Keeps where the user is, and answers the others within NEARBY_KM of it, the nearest first. */
    private Reply nearby(Account me, double latitude, double longitude) throws JSONException {
        me.latitude = latitude;
        me.longitude = longitude;
        List<JSONObject> near = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a == me || a.latitude == null) continue;
            double km = distanceKm(latitude, longitude, a.latitude, a.longitude);
            if (km <= NEARBY_KM) near.add(profile(a).put("distance", km));
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new Reply(200, new JSONObject().put("users", new JSONArray(near)));
    }

    /** Great-circle distance. */
    private static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply notifyFollowers(Account me, String channel, String message) throws JSONException {
        if (!owner(channel).equalsIgnoreCase(me.nick)) return error(403, "channel", "not admin");
        int count = 0;
        for (Account a : accounts.values()) {
            if (a.following.contains(me.nick.toLowerCase())) {
                log("notice to " + a.nick + " from " + channel + ": " + message);
                a.notices.add(new JSONObject().put("channel", channel).put("message", message).put("timestamp", System.currentTimeMillis()));
                count++;
            }
        }
        return new Reply(200, new JSONObject().put("channel", channel).put("notified", count));
    }

    private static JSONObject category(String id, String name, String english, int position) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("position", position).put("names", new JSONObject().put("en", english));
    }

    /**
     * A page of the directory's channels whose name or topic holds the filter: the realtime
     * server's channels, then the users' channels set up here that nobody entered yet, with the
     * topic and category their owners set; an ordinary category has only its own. The activity
     * category has the user's own channels (section 3, "Meu canal") and those it subscribed or
     * whose owner it follows (section 2, "Favoritos"), none without a user; the others are
     * section 1. The list goes by section.
     */
    private Reply channels(Account me, String category, String filter, String page) throws JSONException {
        JSONArray live = realtime != null ? realtime.channelList() : new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        boolean ordinary = false;
        for (String[] c : CATEGORIES) ordinary |= c[0].equals(category);
        Map<String, JSONObject> directory = new LinkedHashMap<>();
        for (int i = 0; i < live.length(); i++) directory.put(live.getJSONObject(i).getString("name").toLowerCase(), live.getJSONObject(i));
        for (Map.Entry<String, JSONObject> setup : channelProfiles.entrySet()) {
            JSONObject c = directory.get(setup.getKey());
            if (c == null) directory.put(setup.getKey(), c = new JSONObject().put("name", setup.getValue().getString("name"))
                    .put("owner", owner(setup.getKey())).put("users", 0));
            if (c.optString("topic").isEmpty()) c.putOpt("topic", setup.getValue().opt("topic"));
            c.putOpt("category", setup.getValue().opt("category"));
        }
        String f = filter == null ? "" : filter.toLowerCase();
        for (JSONObject c : directory.values()) {
            String name = c.getString("name"), owner = c.optString("owner");
            boolean own = me != null && owner.equalsIgnoreCase(me.nick);
            boolean favourite = me != null && (me.subscriptions.containsKey(name.toLowerCase()) || me.following.contains(owner.toLowerCase()));
            if ("activity".equals(category) && !own && !favourite) continue;
            if (ordinary && !category.equals(c.optString("category"))) continue;
            if (!name.toLowerCase().contains(f) && !c.optString("topic").toLowerCase().contains(f)) continue;
            int followers = 0;
            for (Account a : accounts.values()) if (a.following.contains(owner.toLowerCase())) followers++;
            list.add(new JSONObject(c.toString()).put("followers", followers).put("section", own ? 3 : favourite ? 2 : 1));
        }
        list.sort((a, b) -> Integer.compare(a.optInt("section"), b.optInt("section")));
        int from = (page == null ? 0 : Integer.parseInt(page)) * CHANNELS_PAGE;
        JSONArray slice = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + CHANNELS_PAGE); i++) slice.put(list.get(i));
        return new Reply(200, new JSONObject().put("channels", slice).put("more", list.size() > from + CHANNELS_PAGE));
    }

    private Reply invite(Account me, JSONObject body) throws JSONException {
        JSONArray users = body.getJSONArray("users"), invited = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            Account user = accounts.get(users.getString(i).toLowerCase());
            if (user == null || user.blocked.contains(me.nick.toLowerCase())) continue;
            log("invite from " + me.nick + " to " + user.nick + ": " + body.optString("channel"));
            invited.put(user.nick);
        }
        return new Reply(200, new JSONObject().put("invited", invited));
    }

    private Reply file(String id) {
        byte[] data = id == null ? null : files.get(id);
        if (data == null) return new Reply(404, "text/plain", new byte[0]);
        String type = fileTypes.get(id);
        return new Reply(200, type != null ? type : "application/octet-stream", data);
    }

    private static Reply error(int status, String field, String cause) {
        try {
            return new Reply(status, new JSONArray().put(new JSONObject().put("field", field).put("cause", cause)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private String token(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
