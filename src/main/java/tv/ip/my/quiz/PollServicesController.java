package tv.ip.my.quiz;

import org.json.JSONObject;

import okhttp3.RequestBody;
import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.NotificationParams.NotificationType;

/**
 * The client of the MAS API's polls: a channel's poll, the user's answers, and the matches the
 * answers made (the other users who answered alike), which the user accepts or discards. The
 * requests go through MyServicesController: each is tagged with its NotificationType, signed with
 * the device's credentials and answered through a ResponseListener on OkHttp's thread.
 */
public class PollServicesController {
    private final MyServicesController mServices;

    public PollServicesController(MyServicesController services) {
        mServices = services;
    }

    /**
     * Body: {"data":{"skey","title","questions":[{"text","answers":[text]}],"requirements":[
     * "gender"|"age"|"location"],"matches_max","expires"}}.
     */
    public void getPoll(String skey, ResponseListener listener) {
        mServices.send("GET", mServices.api("polls", skey), null, NotificationType.NOTIFICATION_GET_POLL, listener);
    }

    /**
     * answer: {"answers":[index per question],"age","gender","location":"lat,lon"}. Body:
     * {"data":{"skey","ts" (until when the matches can be seen),"location":[lon,lat]}}.
     */
    public void answerPoll(String skey, JSONObject answer, ResponseListener listener) {
        mServices.send("POST", mServices.api("polls", skey, "answers"),
                RequestBody.create(MyServicesController.JSON, answer.toString()), NotificationType.NOTIFICATION_ANSWER_POLL, listener);
    }

    /**
     * Body: {"data":{"matches":[{"nick","age","location":[lon,lat]}],"likes":[nick],
     * "dislikes":[nick],"matches_max","expired_at"}}; the decided nicks come first in matches.
     */
    public void getMatches(String skey, ResponseListener listener) {
        mServices.send("GET", mServices.api("polls", skey, "matches"), null, NotificationType.NOTIFICATION_GET_MATCHES, listener);
    }

    public void acceptMatch(String nick, String skey, ResponseListener listener) {
        mServices.send("POST", mServices.api("polls", skey, "likes"),
                MyServicesController.json("nick", nick), NotificationType.NOTIFICATION_ACCEPT_MATCH, listener);
    }

    public void discardMatch(String nick, String skey, ResponseListener listener) {
        mServices.send("POST", mServices.api("polls", skey, "dislikes"),
                MyServicesController.json("nick", nick), NotificationType.NOTIFICATION_DISCARD_MATCH, listener);
    }
}
