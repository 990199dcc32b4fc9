package tv.ip.my.quiz;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.util.NotificationParams.NotificationType;

/**
 * The client of the MAS API's polls: a channel's poll, the user's answers, and the matches the
 * answers made (the other users who answered alike), which the user accepts or discards. Like
 * MyServicesController, each request is tagged with its NotificationType, signed with the
 * device's credentials and answered through a ResponseListener on OkHttp's thread.
 */
public class PollServicesController {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AppSettings mAppSettings;
    private final OkHttpClient mHttpClient = new OkHttpClient();

    public PollServicesController(AppSettings appSettings) {
        mAppSettings = appSettings;
    }

    /**
     * Body: {"data":{"skey","title","questions":[{"text","answers":[text]}],"requirements":[
     * "gender"|"age"|"location"],"matches_max","expires"}}.
     */
    public void getPoll(String skey, ResponseListener listener) {
        send("GET", api("polls", skey), null, NotificationType.NOTIFICATION_GET_POLL, listener);
    }

    /**
     * answer: {"answers":[index per question],"age","gender","location":"lat,lon"}. Body:
     * {"data":{"skey","ts" (until when the matches can be seen),"location":[lon,lat]}}.
     */
    public void answerPoll(String skey, JSONObject answer, ResponseListener listener) {
        send("POST", api("polls", skey, "answers"), RequestBody.create(JSON, answer.toString()),
                NotificationType.NOTIFICATION_ANSWER_POLL, listener);
    }

    /**
     * Body: {"data":{"matches":[{"nick","age","location":[lon,lat]}],"likes":[nick],
     * "dislikes":[nick],"matches_max","expired_at"}}; the decided nicks come first in matches.
     */
    public void getMatches(String skey, ResponseListener listener) {
        send("GET", api("polls", skey, "matches"), null, NotificationType.NOTIFICATION_GET_MATCHES, listener);
    }

    public void acceptMatch(String nick, String skey, ResponseListener listener) {
        send("POST", api("polls", skey, "likes"), nick(nick), NotificationType.NOTIFICATION_ACCEPT_MATCH, listener);
    }

    public void discardMatch(String nick, String skey, ResponseListener listener) {
        send("POST", api("polls", skey, "dislikes"), nick(nick), NotificationType.NOTIFICATION_DISCARD_MATCH, listener);
    }

    private static RequestBody nick(String nick) {
        try {
            return RequestBody.create(JSON, new JSONObject().put("nick", nick).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private HttpUrl api(String... segments) {
        HttpUrl.Builder url = HttpUrl.get(mAppSettings.getMasServerUrl()).newBuilder();
        for (String segment : segments) url.addPathSegment(segment);
        return url.build();
    }

    private void send(String method, HttpUrl url, RequestBody body, NotificationType type, ResponseListener listener) {
        Request.Builder request = new Request.Builder().url(url).method(method, body).tag(type);
        UserInfo user = mAppSettings.getUserInfo();
        if (user != null && user.getDeviceId() != null && user.getDevicePassword() != null) {
            request.header("Authorization", Credentials.basic(user.getDeviceId(), user.getDevicePassword()));
        }
        mHttpClient.newCall(request.build()).enqueue(listener);
    }
}
