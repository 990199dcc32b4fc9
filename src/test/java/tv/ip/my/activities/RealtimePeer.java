package tv.ip.my.activities;

import static tv.ip.my.activities.MasClient.waitFor;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.stubs.RealtimeServer;

/** Another user of the realtime stand-in, inside a channel, speaking its JSON lines; its messages are read as they come. */
final class RealtimePeer {
    private final Writer out;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    RealtimePeer(RealtimeServer irm, String nick, String channel) throws Exception {
        Socket socket = new Socket("127.0.0.1", irm.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; )
                    received.add(new JSONObject(line));
            } catch (Exception e) {
                // closed with the server
            }
        });
        reader.setDaemon(true);
        reader.start();
        send(new JSONObject().put("cmd", "login").put("nick", nick).put("device_id", "dev-" + nick).put("password", "pw"));
        send(new JSONObject().put("cmd", "requestEnterChannel").put("channelName", channel).put("nick", nick).put("password", ""));
        await("srv_enter_channel");
    }

    void send(JSONObject request) throws Exception {
        out.write(request + "\n");
        out.flush();
    }

    /** CTCP to the channel. */
    void ctcp(String text) throws Exception {
        send(new JSONObject().put("cmd", "sendPublicMessage").put("byte_msg", "\u0001" + text).put("priv_lvl", 0));
    }

    /** The data of the next message of this kind, while the app's main looper runs. */
    JSONObject await(String cmd) throws Exception {
        waitFor(() -> {
            for (JSONObject message : received)
                if (message.getString("cmd").equals(cmd))
                    return true;
            return false;
        });
        for (JSONObject message : received) {
            if (message.getString("cmd").equals(cmd)) {
                received.remove(message);
                return new JSONObject(message.getString("data"));
            }
        }
        throw new AssertionError("no " + cmd);
    }
}
