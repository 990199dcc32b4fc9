package tv.ip.my.cloudStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Told the answer to one CloudStreamRequest: the data of its srv_cloudstream_ack when the bot
 * carried it out (result 0), else the error. Called on the main thread.
 */
public interface CloudStreamResponseListener {
    void onResponse(JSONObject ack) throws JSONException;

    void onError(CloudStreamError error);
}
