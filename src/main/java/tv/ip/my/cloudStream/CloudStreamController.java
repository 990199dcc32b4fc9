/*
 * Every command goes through send, which numbers it with mSeq and records it in mPending under
 * that seq before handing it to AppController. onCloudStreamAck takes the entry back by the ack's
 * seq and runs its listener on the main thread. When the command cannot be sent, send posts a "not
 * connected" error instead. Multi-step operations chain their commands inside the ack callbacks.
 * getPlaylistInfo reads the active playlist and then the file library. addPlaylistFile reads the
 * active playlist, creating one named after the channel when there is none, and then adds the
 * file. mSeq and mPending are only touched under the mPending lock.
 */
package tv.ip.my.cloudStream;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.ip.my.controller.AppController;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.util.Logger;

/**
 * Drives the current channel's bot: its playlist, its player and its recorder. Each command is a
 * CloudStreamRequest sent through AppController.requestCloudstream (the engine's cloudstream
 * request); the server answers with srv_cloudstream_ack carrying the command's seq, which
 * AppController hands to onCloudStreamAck. The acks of player commands also tell the
 * bot's state, which is kept here and told to the player listeners. Listeners are called on the
 * main thread.
 */
public class CloudStreamController {
    private static final String TAG = "CLOUDSTREAMLOG";

    public enum ClsState {
        CLS_STATE_BOT_STOPPED,
        CLS_STATE_BOT_PLAYING,
        CLS_STATE_BOT_PLAYING_PAUSED,
        CLS_STATE_BOT_RECORDING,
        CLS_STATE_BOT_RECORDING_PAUSED
    }

    public interface ClsPlayerEvents {
        void onPlayerStateChange(ClsState state);
    }

    private final AppController mAppController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove itself from inside onPlayerStateChange
     * without breaking the notification loop.
     */
    private final List<ClsPlayerEvents> mPlayerListeners = new CopyOnWriteArrayList<>();
    /** The requests sent and not answered yet, by seq. */
    private final Map<Long, CloudStreamRequest> mPending = new HashMap<>();
    /**
     * The last seq handed out. The first command gets 1, so an ack without a seq (read as -1)
     * never matches a request.
     */
    private long mSeq;
    /**
     * Stays stopped until an ack carries a "state" or a caller sets it.
     */
    private ClsState mCurrentClsState = ClsState.CLS_STATE_BOT_STOPPED;

    public CloudStreamController(AppController appController) {
        mAppController = appController;
    }

    public void addPlayerListener(ClsPlayerEvents listener) {
        // The contains check keeps a listener from being registered, and so told, twice.
        if (!mPlayerListeners.contains(listener))
            mPlayerListeners.add(listener);
    }

    public void removePlayerListener(ClsPlayerEvents listener) {
        mPlayerListeners.remove(listener);
    }

    public ClsState getCurrentClsState() {
        return mCurrentClsState;
    }

    /**
     * Local only: nothing is sent to the bot, and the next ack that carries a state overwrites it.
     */
    public void setCurrentClsState(ClsState state) {
        mCurrentClsState = state;
    }

    public boolean isCurrentClsState(ClsState state) {
        return mCurrentClsState == state;
    }

    /**
     * The active playlist with its files' names; an empty one when the channel has none yet.
     */
    public void getPlaylistInfo(final SimpleResponseListener<Playlist> listener) {
        send(request(PlaylistCmdType.PLAYLISTS, PlayListAction.ACTIVE), new Answer(listener) {
            @Override
            public void onResponse(JSONObject ack) throws JSONException {
                // isNull is true both when the key is missing and when it holds JSON null, so
                // either case counts as no playlist.
                if (ack.isNull("playlist")) {
                    listener.onSuccess(new Playlist("", new ArrayList<ClsMedia>()));
                    return;
                }
                // Kept for the nested callback, which reads the playlist's file ids after the
                // second command answers.
                final JSONObject playlist = ack.getJSONObject("playlist");
                send(request(PlaylistCmdType.FILES, PlayListAction.LIST), new Answer(listener) {
                    @Override
                    public void onResponse(JSONObject ack) throws JSONException {
                        // The library's files by id, so each playlist entry is resolved in one
                        // lookup.
                        Map<String, ClsMedia> library = new HashMap<>();
                        JSONArray files = ack.getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            ClsMedia media = toMedia(files.getJSONObject(i));
                            library.put(media.getId(), media);
                        }
                        List<ClsMedia> list = new ArrayList<>();
                        JSONArray ids = playlist.getJSONArray("files");
                        for (int i = 0; i < ids.length(); i++) {
                            ClsMedia media = library.get(ids.getString(i));
                            // A playlist id with no library file is shown under its id, which is
                            // used as both its id and its name.
                            list.add(media != null ? media : new ClsMedia(ids.getString(i), ids.getString(i)));
                        }
                        listener.onSuccess(new Playlist(playlist.optString("name"), list));
                    }
                });
            }
        });
    }

    /**
     * Plays the active playlist from its start, looping it or not.
     */
    public void play(boolean loop, SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.PLAY).addParam("loop", loop), done(listener));
    }

    public void pause(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.PAUSE), done(listener));
    }

    public void resume(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.RESUME), done(listener));
    }

    public void stop(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.STOP), done(listener));
    }

    /**
     * Records what the channel transmits into a new library file.
     */
    public void recordStart(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.RECORD_START), done(listener));
    }

    public void recordPause(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.RECORD_PAUSE), done(listener));
    }

    public void recordResume(SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.PLAYER, PlayListAction.RECORD_RESUME), done(listener));
    }

    /**
     * Ends the recording: kept as a library file, whose id the listener gets, or discarded (null).
     */
    public void recordStop(final boolean discard, final SimpleResponseListener<String> listener) {
        // discard selects RECORD_CANCEL instead of RECORD_STOP. Only a kept recording has a "file"
        // to read in the ack.
        send(request(PlaylistCmdType.PLAYER, discard ? PlayListAction.RECORD_CANCEL : PlayListAction.RECORD_STOP),
                new Answer(listener) {
                    @Override
                    public void onResponse(JSONObject ack) throws JSONException {
                        // When the ack has no "file", getJSONObject throws. onCloudStreamAck
                        // catches that and turns it into onError.
                        listener.onSuccess(discard ? null : ack.getJSONObject("file").getString("id"));
                    }
                });
    }

    /**
     * Sets a library file's tags and its length in seconds.
     */
    public void updateLibraryFile(String fileId, String tags, long seconds, SimpleResponseListener<Void> listener) {
        send(request(PlaylistCmdType.FILES, PlayListAction.SET).setFileId(fileId).addParam("tags", tags)
                .addParam("duration", seconds), done(listener));
    }

    /**
     * Adds a library file at the end of the active playlist, which is made first when the channel
     * has none.
     */
    public void addPlaylistFile(final String fileId, final SimpleResponseListener<ClsMedia> listener) {
        send(request(PlaylistCmdType.PLAYLISTS, PlayListAction.ACTIVE), new Answer(listener) {
            @Override
            public void onResponse(JSONObject ack) throws JSONException {
                if (!ack.isNull("playlist")) {
                    addFile(ack.getJSONObject("playlist").getString("id"), fileId, listener);
                    return;
                }
                // A new playlist takes the current channel's name. Its id from the CREATE ack is
                // used for the ADD.
                send(request(PlaylistCmdType.PLAYLISTS, PlayListAction.CREATE).addParam("name", mAppController.getChannel()),
                        new Answer(listener) {
                            @Override
                            public void onResponse(JSONObject ack) throws JSONException {
                                addFile(ack.getJSONObject("playlist").getString("id"), fileId, listener);
                            }
                        });
            }
        });
    }

    private void addFile(String playlistId, String fileId, final SimpleResponseListener<ClsMedia> listener) {
        send(request(PlaylistCmdType.PLAYLISTS, PlayListAction.ADD).setPlaylistId(playlistId).addParam("file", fileId),
                new Answer(listener) {
                    @Override
                    public void onResponse(JSONObject ack) throws JSONException {
                        listener.onSuccess(toMedia(ack.getJSONObject("file")));
                    }
                });
    }

    /**
     * The data of a srv_cloudstream_ack: answers the request of its seq, after taking the bot's
     * state from it.
     */
    public void onCloudStreamAck(final JSONObject ack) {
        final CloudStreamRequest request;
        synchronized (mPending) {
            // The entry is removed before the answer is posted. A repeated ack for the same seq
            // finds nothing, so it can only update the state.
            request = mPending.remove(ack.optLong("seq", -1));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is applied before the listener runs, so a listener that reads
                // getCurrentClsState already sees the ack's state. Acks with no pending request
                // still update it.
                if (ack.has("state"))
                    setStateFromBot(ack.optString("state"), ack.optString("record"));
                if (request == null)
                    return;
                String command = request.getCommandType() + " " + request.getAction();
                // Only a result of 0 is success, and a missing result counts as failure. For
                // example, {"seq":4,"result":3,"error":"x"} for a PLAYER PLAY request reaches
                // onError with the command text and "x".
                if (ack.optInt("result", 1) != 0) {
                    request.getListener().onError(new CloudStreamError(command, ack.optString("error")));
                    return;
                }
                try {
                    // A JSONException from the handler, including one from a command it chains,
                    // reaches the caller as onError with the exception's message.
                    request.getListener().onResponse(ack);
                } catch (JSONException e) {
                    Logger.logException(e);
                    request.getListener().onError(new CloudStreamError(command, e.getMessage()));
                }
            }
        });
    }

    private void setStateFromBot(String player, String record) {
        ClsState state;
        // The recorder outranks the player. For example, player "playing" with record "paused"
        // gives CLS_STATE_BOT_RECORDING_PAUSED. Any other record value, including "" when the key
        // is missing, falls through to the player, and any unknown player value means stopped.
        if (record.equals("recording"))
            state = ClsState.CLS_STATE_BOT_RECORDING;
        else if (record.equals("paused"))
            state = ClsState.CLS_STATE_BOT_RECORDING_PAUSED;
        else if (player.equals("playing"))
            state = ClsState.CLS_STATE_BOT_PLAYING;
        else if (player.equals("paused"))
            state = ClsState.CLS_STATE_BOT_PLAYING_PAUSED;
        else
            state = ClsState.CLS_STATE_BOT_STOPPED;
        // Told even when unchanged: a screen that set the state ahead of its command redraws
        // its controls on the answer.
        mCurrentClsState = state;
        for (ClsPlayerEvents listener : mPlayerListeners)
            listener.onPlayerStateChange(state);
    }

    /**
     * The channel is read when the request is built, so a command goes to the channel that was
     * current when it was issued.
     */
    private CloudStreamRequest.Builder request(PlaylistCmdType type, PlayListAction action) {
        return new CloudStreamRequest.Builder().setCommandType(type).setAction(action)
                .setChannel(mAppController.getChannel());
    }

    private void send(CloudStreamRequest.Builder builder, CloudStreamResponseListener listener) {
        final CloudStreamRequest request;
        synchronized (mPending) {
            // The seq and the map entry are set under one lock. Seqs stay unique, and the request
            // is registered before it is sent, so even an immediate ack finds it.
            request = builder.setSeq(++mSeq).setListener(listener).build();
            mPending.put(request.getSeq(), request);
        }
        Logger.log(TAG, "send: " + request.getCommand());
        // When requestCloudstream returns false, the entry is removed and the error is posted, so
        // the caller always gets its answer later on the main thread, as it would with an ack.
        if (mAppController.requestCloudstream(request))
            return;
        synchronized (mPending) {
            mPending.remove(request.getSeq());
        }
        final CloudStreamError error = new CloudStreamError(request.getCommandType() + " " + request.getAction(), "not connected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                request.getListener().onError(error);
            }
        });
    }

    private static ClsMedia toMedia(JSONObject file) throws JSONException {
        String tags = file.optString("tags");
        // Non-blank tags are the shown name; otherwise the file's name is shown, or "" when it has
        // none.
        return new ClsMedia(file.getString("id"), tags.trim().isEmpty() ? file.optString("name") : tags);
    }

    /** Answers a request that gives nothing back. */
    private static CloudStreamResponseListener done(final SimpleResponseListener<Void> listener) {
        return new Answer(listener) {
            @Override
            public void onResponse(JSONObject ack) {
                listener.onSuccess(null);
            }
        };
    }

    /** Hands a failure on to the caller's listener. */
    private abstract static class Answer implements CloudStreamResponseListener {
        /**
         * Subclasses supply only onResponse; any error goes straight to this caller's listener.
         */
        private final SimpleResponseListener<?> listener;

        Answer(SimpleResponseListener<?> listener) {
            this.listener = listener;
        }

        @Override
        public void onError(CloudStreamError error) {
            listener.onError(error);
        }
    }
}
