package tv.ip.my.controller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import tv.ip.my.util.NotificationParams.NotificationType;

/**
 * The client of the MAS API (JSON over HTTP) and of the static-content server, at the addresses
 * AppSettings gives. Each request is tagged with its NotificationType and answered through a
 * ResponseListener on OkHttp's thread. Requests are signed with the user's device id and device
 * password (HTTP Basic).
 */
public class MyServicesController {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AppSettings mAppSettings;
    private final OkHttpClient mHttpClient = new OkHttpClient();

    public MyServicesController(AppSettings appSettings) {
        mAppSettings = appSettings;
    }

    public void getTerms(ResponseListener listener) {
        send("GET", api("terms"), null, NotificationType.NOTIFICATION_GET_TERMS, listener);
    }

    /**
     * Stores the given fields of the user's details (a JSON object such as {"birth":ms,"gender":"F"}
     * or {"inviter":nick}). Errors come as a JSON array of {"field","cause"}.
     */
    public void setUserDetails(String json, String deviceId, String devicePassword, ResponseListener listener) {
        send("PUT", api("me"), RequestBody.create(JSON, json), deviceId, devicePassword,
                NotificationType.NOTIFICATION_SET_USER_DETAILS, listener);
    }

    /**
     * A 2xx reply means the nick is taken; 404 means it is free.
     */
    public void verifyNick(String nick, ResponseListener listener) {
        send("GET", api("users", nick), null, NotificationType.NOTIFICATION_VERIFY_NICK, listener);
    }

    /**
     * Body: {"nick","name","avatar","timestamp"}.
     */
    public void getUserBasicProfile(String nick, ResponseListener listener) {
        send("GET", api("users", nick), null, NotificationType.NOTIFICATION_GET_USER_BASIC_PROFILE, listener);
    }

    /**
     * Body: {"name","owner"}, what its owner set up ("topic", "category", "welcome_message",
     * "banner") and, once the user set an activity period on it, "subscribe".
     */
    public void getChannelBasicProfile(String channel, ResponseListener listener) {
        send("GET", api("channels", channel), null, NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE, listener);
    }

    /**
     * Body: {"id","name","owner"}, and "members" when asked for.
     */
    public void getGroupProfile(String groupId, boolean withMembers, ResponseListener listener) {
        HttpUrl url = api("groups", groupId).newBuilder().addQueryParameter("members", String.valueOf(withMembers)).build();
        send("GET", url, null, NotificationType.NOTIFICATION_GET_GROUP_PROFILE, listener);
    }

    /**
     * Creates a group (a broadcast list when broadcast) of the user and the given members (nicks).
     * Body: {"id","name","owner","broadcast","members"}.
     */
    public void createGroup(String name, List<String> members, boolean broadcast, ResponseListener listener) {
        send("POST", api("groups"), json("name", name, "members", new JSONArray(members), "broadcast", broadcast),
                NotificationType.NOTIFICATION_CREATE_GROUP, listener);
    }

    /**
     * Body: {"users":[{"nick","name","avatar","timestamp"}]}, the users whose nick or name holds the text.
     */
    public void searchUsers(String text, ResponseListener listener) {
        HttpUrl url = api("users").newBuilder().addQueryParameter("search", text).build();
        send("GET", url, null, NotificationType.NOTIFICATION_SEARCH_USERS, listener);
    }

    /**
     * Stores the user's location and answers the users who shared theirs nearby, the nearest first.
     * Body: {"users":[{"nick","name","avatar","timestamp","distance" (km)}]}.
     */
    public void getNearbyUsers(double latitude, double longitude, ResponseListener listener) {
        send("POST", api("nearby"), json("latitude", latitude, "longitude", longitude),
                NotificationType.NOTIFICATION_GET_NEARBY_USERS, listener);
    }

    /**
     * Sets the topic and category of the user's own channel. Body: the channel's profile.
     */
    public void setupChannel(String channel, String topic, String category, ResponseListener listener) {
        send("PUT", api("channels", channel), json("topic", topic, "category", category),
                NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /**
     * Tagged NOTIFICATION_SET_FOLLOW or NOTIFICATION_SET_UNFOLLOW. Body: {"nick","following","blocked"}.
     */
    public void setUserFollow(String nick, boolean follow, boolean block, ResponseListener listener) {
        send("PUT", api("users", nick, "follow"), json("follow", follow, "block", block),
                follow ? NotificationType.NOTIFICATION_SET_FOLLOW : NotificationType.NOTIFICATION_SET_UNFOLLOW, listener);
    }

    /**
     * Subscribes to the channel's activity notices; a period of -1 means always.
     */
    public void setChannelActivity(String channel, long period, ResponseListener listener) {
        send("PUT", api("channels", channel, "activity"), json("period", period),
                NotificationType.NOTIFICATION_SET_CHANNEL_ACTIVITY, listener);
    }

    /**
     * The owner's setup of the channel: the given fields of {"welcome_message","banner"}, which the
     * channel's profile then carries. Only the channel's owner may set them.
     */
    public void setChannelSetup(String channel, JSONObject setup, ResponseListener listener) {
        send("PUT", api("channels", channel), RequestBody.create(JSON, setup.toString()),
                NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /**
     * Only the channel's owner may notify its followers; others get an error.
     */
    public void notifyChannelFollowers(String channel, String password, String message, long timestamp, ResponseListener listener) {
        send("POST", api("channels", channel, "notify"), json("password", password, "message", message, "timestamp", timestamp),
                NotificationType.NOTIFICATION_NOTIFY_CHANNEL_FOLLOWERS, listener);
    }

    public void inviteUsersToChannel(List<String> users, String channel, String password, String topic, long timestamp,
                                     ResponseListener listener) {
        send("POST", api("invites"), json("users", new JSONArray(users), "call", false, "channel", channel,
                "password", password, "topic", topic, "timestamp", timestamp), NotificationType.NOTIFICATION_INVITE_USERS, listener);
    }

    public void inviteUsersToCall(List<String> users, boolean cancel, int id, String channel, String password, String topic,
                                  boolean audioOnly, long timestamp, ResponseListener listener) {
        send("POST", api("invites"), json("users", new JSONArray(users), "call", true, "cancel", cancel, "id", id,
                "channel", channel, "password", password, "topic", topic, "audio_only", audioOnly, "timestamp", timestamp),
                NotificationType.NOTIFICATION_INVITE_USERS, listener);
    }

    /**
     * Body: the operator's sponsored channels, flags and hosts, as SponsorController reads them.
     */
    public void getSponsorSettings(int mcc, int mnc, ResponseListener listener) {
        HttpUrl url = api("sponsor").newBuilder().addQueryParameter("mcc", String.valueOf(mcc))
                .addQueryParameter("mnc", String.valueOf(mnc)).build();
        send("GET", url, null, NotificationType.NOTIFICATION_GET_SPONSOR_SETTINGS, listener);
    }

    /**
     * Body: {"lifes":n}.
     */
    public void getLives(ResponseListener listener) {
        send("GET", api("me", "lives"), null, NotificationType.NOTIFICATION_GET_LIVES, listener);
    }

    /**
     * Body: {"categories":[{"id","name","position","featured","activity","names":{language:name}}]}.
     */
    public void getChannelCategories(ResponseListener listener) {
        send("GET", api("categories"), null, NotificationType.NOTIFICATION_GET_CHANNEL_CATEGORIES, listener);
    }

    /**
     * One page of a category's channels whose name or topic holds the filter. Body:
     * {"channels":[{"name","topic","owner","users","followers","category","section"}],"more"}.
     */
    public void getChannelList(String categoryId, String filter, int page, ResponseListener listener) {
        HttpUrl url = api("channels").newBuilder().addQueryParameter("category", categoryId)
                .addQueryParameter("filter", filter).addQueryParameter("page", String.valueOf(page)).build();
        send("GET", url, null, NotificationType.NOTIFICATION_GET_CHANNEL_LIST, listener);
    }

    /**
     * Body: {"following":[nick],"followers":[nick]}.
     */
    public void getUserRelations(ResponseListener listener) {
        send("GET", api("me", "relations"), null, NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM, listener);
    }

    /**
     * The notices of the channels the user follows, which the server then forgets. Body:
     * {"notices":[{"channel","message","timestamp"}]}.
     */
    public void getNotices(ResponseListener listener) {
        send("GET", api("me", "notices"), null, NotificationType.NOTIFICATION_CHAT, listener);
    }

    /**
     * Makes the user a member of the group. Body: {"id","name","owner","members"}.
     */
    public void joinGroup(String groupId, ResponseListener listener) {
        send("POST", api("groups", groupId, "join"), RequestBody.create(JSON, "{}"), NotificationType.NOTIFICATION_GET_GROUP_PROFILE, listener);
    }

    /**
     * Stores a file (an avatar, chat media) on the static-content server. Body: {"id","url"}.
     */
    public void uploadFile(File file, String contentType, ResponseListener listener) {
        HttpUrl url = HttpUrl.get(mAppSettings.getContentServerUrl()).newBuilder().addPathSegment("file").build();
        send("POST", url, RequestBody.create(MediaType.parse(contentType), file), NotificationType.NOTIFICATION_UPLOAD_FILE, listener);
    }

    /**
     * Saves the file at url (a static-content URL, after AppController.replaceStorageServerUrl) to
     * target. Body: {"file": target's path}.
     */
    public void downloadFile(String url, final File target, final ResponseListener listener) {
        final Request request = new Request.Builder().url(url).tag(NotificationType.NOTIFICATION_DOWNLOAD_FILE).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    listener.onResponse(call, response);
                    return;
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } catch (IOException e) {
                    listener.onFailure(call, e);
                    return;
                }
                try {
                    listener.onSuccess(object("header", new JSONObject(), "body", object("file", target.getPath())),
                            NotificationType.NOTIFICATION_DOWNLOAD_FILE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The MAS API's URL of the path made of the segments, each encoded.
     */
    public HttpUrl api(String... segments) {
        HttpUrl.Builder url = HttpUrl.get(mAppSettings.getMasServerUrl()).newBuilder();
        for (String segment : segments) url.addPathSegment(segment);
        return url.build();
    }

    /**
     * Sends the request signed with the signed-in user's device credentials, when there are any.
     */
    public void send(String method, HttpUrl url, RequestBody body, NotificationType type, ResponseListener listener) {
        UserInfo user = mAppSettings.getUserInfo();
        send(method, url, body, user != null ? user.getDeviceId() : null, user != null ? user.getDevicePassword() : null,
                type, listener);
    }

    void send(String method, HttpUrl url, RequestBody body, String deviceId, String devicePassword, NotificationType type,
              ResponseListener listener) {
        Request.Builder request = new Request.Builder().url(url).method(method, body).tag(type);
        if (deviceId != null && devicePassword != null) {
            request.header("Authorization", Credentials.basic(deviceId, devicePassword));
        }
        mHttpClient.newCall(request.build()).enqueue(listener);
    }

    void send(String method, String path, JSONObject body, String deviceId, String devicePassword, NotificationType type,
              ResponseListener listener) {
        send(method, api(path.split("/")), body != null ? RequestBody.create(JSON, body.toString()) : null,
                deviceId, devicePassword, type, listener);
    }

    public static RequestBody json(Object... pairs) {
        return RequestBody.create(JSON, object(pairs).toString());
    }

    /**
     * A JSON object of name-value pairs; a null value leaves its name out.
     */
    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
