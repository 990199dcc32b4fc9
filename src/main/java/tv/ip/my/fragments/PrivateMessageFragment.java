/*
 * Keeps one conversation's stored messages in the messages list, reloads that list whole from
 * MyDatabaseHelper, and draws it through MessageAdapter and MessageHolder, which read the
 * selection set, the preview map and the single AudioPlayer each time they bind a row. All
 * outgoing text and media end in sendMessage: it stores the message to get its seq, appends it to
 * the list when the target is the open chat, and only then hands it to the controller. Media first
 * go through uploadAndSend, whose callbacks return to the handler's thread before touching fields
 * or views. Status, download and preview callbacks from the hosting screens update entries in
 * place, found by seq or by URL. Typing and recording notices are CTCP strings sent only in
 * one-to-one chats, each START paired with a STOP through the typing flag and the recorder field,
 * and onPause stops typing, recording and playback.
 */
package tv.ip.my.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.AudioPlayer;
import tv.ip.my.util.FileUtils;
import tv.ip.my.util.Logger;
import tv.ip.my.util.TextWatcherPlus;
import tv.ip.my.util.NotificationParams;
import tv.ip.my.util.NotificationParams.NotificationDirection;
import tv.ip.my.util.NotificationParams.NotificationMediaType;
import tv.ip.my.util.NotificationParams.NotificationStatus;
import tv.ip.permission.PermissionListener;

/**
 * The chat with one user or one group: the conversation's messages from MyDatabaseHelper with
 * their states, and what the user sends there: text, an image, a file, the location or a recorded
 * audio message. Media go to the static-content server first and travel as "kind={json}" (see
 * ChatMessage). The peer sees the user type and record (CTCP "TYPING START|STOP" and
 * "RECORDING START|STOP") and, once the chat shows them, that its messages were read (the CTCP
 * read-range ack).
 */
public class PrivateMessageFragment extends MyBaseFragment implements AudioPlayer.AudioPlayerInterface {
    private static final String TAG = "PrivateMessageFragment";
    /** The config value of ChatSettingsActivity's switch: read acks are sent unless it is false. */
    public static final String CONFIG_READ_RECEIPTS = "chat_read_receipts";
    /**
     * Bundle keys of the factory arguments. ARG_SEND_MESSAGE is read only on a first creation, so
     * a restored fragment does not send the message a second time.
     */
    private static final String ARG_TARGET = "target";
    private static final String ARG_IS_GROUP = "is_group";
    private static final String ARG_INITIAL_MESSAGE = "initial_message";
    private static final String ARG_SEND_MESSAGE = "send_message";
    /**
     * Request codes that onActivityResult tells apart: the image picker, the any-type picker and
     * the user chooser used for forwarding.
     */
    private static final int ACTION_PICK_IMAGE = 1;
    private static final int ACTION_PICK_FILE = 2;
    private static final int ACTION_FORWARD = 3;
    /** Without a keystroke for this long (ms) typing counts as stopped. */
    private static final long TYPING_TIMEOUT_MS = 3000;
    /**
     * Matches a meta tag whose property attribute comes before its content attribute. Group 1 is
     * the og name (title, description or image) and group 2 is the content value, which holds
     * neither quote character.
     */
    private static final Pattern OPEN_GRAPH = Pattern.compile(
            "<meta[^>]+property=[\"']og:(title|description|image)[\"'][^>]*content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * The conversation's target: the key that getPrivateMessages and getGroup are queried with,
     * and that sendMessage compares targets against, ignoring case.
     */
    private String targetUser;
    private boolean isGroup;
    private String userName;
    /**
     * Set in onCreate only for a fresh fragment. onCreateView sends it once and clears it, so
     * recreating the view does not send it again.
     */
    private String pendingSendMessage;
    /**
     * These three flags and userName are set by the host, possibly before the view exists, and
     * applyInputState turns them into the input bar's state.
     */
    private boolean insideChannel;
    private boolean chatHidden;
    private boolean chatEnabled = true;
    /**
     * True between onResume and onPause. While it is set, setMessage marks a newly arrived message
     * read at once.
     */
    private boolean resumed;
    /**
     * Whether TYPING START has gone out without its STOP yet. onInputChanged and stopTyping use it
     * to keep the two notices paired.
     */
    private boolean typing;

    /**
     * The rows in adapter order, replaced whole by loadMessages. Callbacks find their entry by
     * seq, not by object.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Seqs of the selected rows. A non-empty set means selection mode, in which a tap toggles a
     * row instead of opening it. forwardSelection walks messages rather than this set, so
     * forwarded messages follow list order.
     */
    private final Set<Long> selectedSeqs = new LinkedHashSet<>();
    /** Open graph data by URL: title, description, image; null while it is fetched. */
    private final Map<String, String[]> previews = new HashMap<>();
    /**
     * Null before onCreateView and after onDestroyView. Host, network and download callbacks check
     * it before touching the list views.
     */
    private MessageAdapter adapter;
    private RecyclerView listView;
    private View inputBar;
    private View selectionBar;
    private TextView txtSelectionCount;
    private TextView txtRecording;
    private EditText input;
    private ImageButton btnSend;
    private ImageButton btnAttach;
    private ImageButton btnRecord;

    /**
     * Non-null exactly while recording. isRecording, toggleRecording and stopRecording rely on
     * this.
     */
    private MediaRecorder recorder;
    /**
     * The m4a file being written. stopRecording either uploads it or deletes it.
     */
    private File recordingFile;
    /**
     * The elapsedRealtime at which recording began, read by the clock and by the duration sent
     * with the audio message.
     */
    private long recordingStart;
    /**
     * At most one audio message plays. Each start clears the previous player first, and
     * stopMediaPlayer nulls the field.
     */
    private AudioPlayer audioPlayer;
    /**
     * The stream that the next AudioPlayer is created on. onProximityChange switches it, and
     * startMediaPlayer reads it.
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    /**
     * Bound to the looper of the thread that constructs the fragment. Upload, download and preview
     * results post through it, and it runs the typing timeout and the recording clock.
     */
    private final Handler handler = new Handler();
    /**
     * Posted TYPING_TIMEOUT_MS after each keystroke and re-posted by the next one, so it only
     * fires after a pause in typing.
     */
    private final Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            stopTyping();
        }
    };
    /**
     * Re-posts itself every second until stopRecording or onDestroyView removes it.
     */
    private final Runnable recordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Integer division gives whole seconds. For example, 75 s passes 1 and 15 to the
            // format as minutes and seconds.
            long seconds = (SystemClock.elapsedRealtime() - recordingStart) / 1000;
            txtRecording.setText(getString(R.string.recording_time, seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * A chat that is not flagged as a group. onCreate still treats the target as a group if the
     * database stores it as one.
     */
    public static PrivateMessageFragment newInstance(String targetUser) {
        return newInstance(targetUser, false, null);
    }

    /**
     * The chat that sends sendMessage as soon as it shows.
     */
    public static PrivateMessageFragment newInstance(String targetUser, String sendMessage) {
        // Builds through the three-argument factory, which always sets the arguments, so
        // getArguments is non-null here and the send key joins the same bundle.
        PrivateMessageFragment fragment = newInstance(targetUser, false, null);
        fragment.getArguments().putString(ARG_SEND_MESSAGE, sendMessage);
        return fragment;
    }

    /**
     * The chat whose input starts with initialMessage.
     */
    public static PrivateMessageFragment newInstance(String targetUser, boolean isGroup, String initialMessage) {
        PrivateMessageFragment fragment = new PrivateMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET, targetUser);
        args.putBoolean(ARG_IS_GROUP, isGroup);
        // A null initial message is stored too and leaves the input empty.
        args.putString(ARG_INITIAL_MESSAGE, initialMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        targetUser = args.getString(ARG_TARGET);
        // A stored group is a group whatever the factory was told.
        isGroup = args.getBoolean(ARG_IS_GROUP) || MyDatabaseHelper.getInstance().getGroup(targetUser) != null;
        // With saved state the send request is dropped, because the first creation already sent
        // it.
        if (savedInstanceState == null) {
            pendingSendMessage = args.getString(ARG_SEND_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_private_message, container, false);
        selectionBar = view.findViewById(R.id.selection_bar);
        txtSelectionCount = view.findViewById(R.id.txt_selection_count);
        inputBar = view.findViewById(R.id.chat_input_bar);
        input = view.findViewById(R.id.chat_input);
        txtRecording = view.findViewById(R.id.txt_recording);
        btnSend = view.findViewById(R.id.btn_send);
        btnAttach = view.findViewById(R.id.btn_attach);
        btnRecord = view.findViewById(R.id.btn_record);

        listView = view.findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Lays rows out from the bottom, so a short conversation sits against the input bar and
        // the newest row is last.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);

        String initialMessage = getArguments().getString(ARG_INITIAL_MESSAGE);
        // Only on a first creation. After recreation the EditText restores its own text, which the
        // factory text would otherwise overwrite.
        if (savedInstanceState == null && initialMessage != null) {
            input.setText(initialMessage);
        }
        // Added after the initial text, which is not typing.
        input.addTextChangedListener(new TextWatcherPlus() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onInputChanged(s);
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, the input is cleared and typing is stopped before anything
                // is sent. The peer gets TYPING STOP even when the text is blank and no message
                // goes out.
                String text = input.getText().toString().trim();
                input.setText("");
                stopTyping();
                if (!text.isEmpty()) {
                    sendMessage(targetUser, text, null);
                }
            }
        });
        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachDialog();
            }
        });
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        view.findViewById(R.id.btn_clear_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        view.findViewById(R.id.btn_delete_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelection();
            }
        });
        view.findViewById(R.id.btn_forward_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user list as a chooser. Its result returns with request
                // ACTION_FORWARD, carrying the nick and IS_GROUP extras that onActivityResult
                // reads.
                Intent intent = new Intent(getActivity(), MyUserListActivity.class);
                intent.putExtra("EXTRA_TYPE", 5);
                intent.putExtra("ACTION_CHOSE", true);
                startActivityForResult(intent, ACTION_FORWARD);
            }
        });

        // Applies flags the host may have set before the view existed, since applyInputState does
        // nothing while inputBar is null.
        applyInputState();
        // Needs adapter and listView, so it runs only after both are set up above.
        loadMessages();
        // The adapter exists by now, so sendMessage appends the message under the stored ones and
        // scrolls to it.
        if (pendingSendMessage != null) {
            sendMessage(targetUser, pendingSendMessage, null);
            pendingSendMessage = null;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // markRead catches messages that arrived while the chat was behind another screen.
        // sendSharedContent then hands any pending shared content to this chat.
        markRead();
        sendSharedContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Leaving the screen sends TYPING STOP and RECORDING STOP if they are due, discards an
        // unfinished recording (stopRecording(false) deletes the file) and ends playback.
        stopTyping();
        stopRecording(false);
        stopMediaPlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending runnables, which would otherwise touch views that are gone. The null
        // adapter tells later callbacks that the view is gone.
        handler.removeCallbacks(stopTypingRunnable);
        handler.removeCallbacks(recordingTimeRunnable);
        adapter = null;
    }

    //
    // What the hosting screens call
    //

    /** The peer's (or group's) name, shown when the chat is not available. */
    public void setUserName(String userName) {
        // Used only in the disabled hint that applyInputState builds.
        this.userName = userName;
        applyInputState();
    }

    /** Inside a channel the channel holds the microphone, so no audio message is recorded. */
    public void setInsideChannel(boolean insideChannel) {
        this.insideChannel = insideChannel;
        applyInputState();
    }

    /** Hides the input (a locked group takes no messages). */
    public void hideChat(boolean hide) {
        chatHidden = hide;
        applyInputState();
    }

    /**
     * A disabled chat keeps the input bar visible but greys out its controls, and the hint names
     * userName when it is known.
     */
    public void setEnableChat(boolean enable) {
        chatEnabled = enable;
        applyInputState();
    }

    /** A message of this conversation arrived (AppController stored it): shows it, read if the chat is in front. */
    public void setMessage(NotificationParams params) {
        // params is not read: the whole conversation is reloaded from the database, which already
        // holds the new message.
        if (adapter == null)
            return;
        loadMessages();
        // Only while resumed. A message that arrives behind another screen stays unread until
        // onResume calls markRead.
        if (resumed)
            markRead();
    }

    public void reload() {
        if (adapter != null)
            loadMessages();
    }

    /**
     * A sent message's new state (a NotificationStatus ordinal); states only move forward, as in
     * the database.
     */
    public void updateStatus(long seq, int status, boolean updateDb) {
        // Writes the database first when asked, then raises every in-memory entry with this seq
        // whose status is lower. An equal or lower status is ignored, so an entry at 3 ignores an
        // update to 2 and takes one to 4.
        if (updateDb)
            MyDatabaseHelper.getInstance().updatePrivateMessageStatus(seq, status);
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            if (message.getSeq() == seq && message.getStatus() < status) {
                message.setStatus(status);
                if (adapter != null)
                    adapter.notifyItemChanged(i);
            }
        }
    }

    /** AppController downloaded a message's media, or failed to. */
    public void onAudioDownloadCompleted(ChatMessage downloaded) {
        // Updates the list's own entry, found by seq, rather than the object passed in, so the
        // next bind shows the flags. The media path changes only on success, so a failed download
        // keeps the server URL.
        int index = indexOf(downloaded.getSeq());
        if (index < 0)
            return;
        ChatMessage message = messages.get(index);
        message.setDownloaded(downloaded.wasDownloaded());
        message.setFailedDownload(downloaded.wasDownloadFailed());
        if (downloaded.wasDownloaded())
            message.setMediaUri(downloaded.getMediaUri());
        if (adapter != null)
            adapter.notifyItemChanged(index);
    }

    /** The preview of a link: its page's open graph title, description and image. */
    public void onOpenGraphParsed(String url, String title, String description, String image) {
        // Replaces the null placeholder that requestPreview put in. The whole list is redrawn,
        // since any number of rows may link to this URL.
        previews.put(url, new String[]{title, description, image});
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public boolean isTyping() {
        return typing;
    }

    public boolean isRecording() {
        // Relies on the rule that recorder is non-null only while recording.
        return recorder != null;
    }

    public boolean isSelectionModeActive() {
        return !selectedSeqs.isEmpty();
    }

    /**
     * Works without a view: updateSelectionBar returns while its bar is null, and the adapter is
     * skipped while it is null.
     */
    public void clearSelection() {
        selectedSeqs.clear();
        updateSelectionBar();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Near the ear an audio message plays through the earpiece, as a call does. */
    public void onProximityChange(boolean near) {
        // The stream is stored even without an activity, so the next player uses it. Near means
        // the voice call stream, communication mode and speaker off; far means the music stream,
        // normal mode and speaker on. A player already running keeps its stream.
        streamType = near ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        if (getActivity() == null)
            return;
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!near);
    }

    public void closeKeyboard() {
        // Does nothing before the view exists or after the fragment is detached.
        if (input != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    //
    // Messages
    //

    private void loadMessages() {
        // Replaces the list with the database's copy and jumps to the last row. The max keeps
        // position 0 for an empty conversation. The objects are new, so holders and downloads that
        // still hold an old object no longer match them by identity.
        messages.clear();
        messages.addAll(MyDatabaseHelper.getInstance().getPrivateMessages(targetUser));
        adapter.notifyDataSetChanged();
        listView.scrollToPosition(Math.max(0, messages.size() - 1));
    }

    private int indexOf(long seq) {
        // Linear scan that returns the first entry with this seq, or -1.
        for (int i = 0; i < messages.size(); i++)
            if (messages.get(i).getSeq() == seq)
                return i;
        return -1;
    }

    /**
     * Marks the received messages read and, for a user who has read receipts on, tells the peer
     * that everything it sent was read.
     */
    private void markRead() {
        // Only received messages count. If any was not yet read, the whole conversation is marked
        // read in the database, and a one-to-one chat sends a single read-range ack. If nothing
        // was unread, no ack goes out, so resuming again does not resend it.
        boolean unread = false;
        for (ChatMessage message : messages) {
            if (!message.isMyMessage() && message.getStatus() != NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                message.setStatus(NotificationStatus.NOTIFICATION_STATUS_READ.ordinal());
                unread = true;
            }
        }
        if (!unread)
            return;
        MyDatabaseHelper.getInstance().setConversationRead(targetUser);
        Boolean readReceipts = MyDatabaseHelper.getInstance().getConfigBooleanValue(CONFIG_READ_RECEIPTS);
        // A missing config value counts as on. Groups never get the ack.
        if (!isGroup && (readReceipts == null || readReceipts)) {
            mAppController.sendCTCPMessage(mAppController.getAppSettings().getCtcpPrivMsgReadRangeAck(), targetUser, false);
        }
    }

    private ChatMessage newMessage(String text, String target, String localMediaPath) {
        // ChatMessage.parse reads the kind and its JSON from the text and gives the type and media
        // URL. A local path then replaces that URL in the sender's copy, so the sender shows or
        // plays its own file.
        ChatMessage message = ChatMessage.parse(text);
        message.setTargetUser(target);
        message.setSender(mAppController.getAppSettings().getUserInfo().getNick());
        // Starts as SENDING, and updateStatus raises it as reports come in.
        message.setStatus(NotificationStatus.NOTIFICATION_STATUS_SENDING.ordinal());
        message.setTimestamp(mAppController.getCurrentTimeMillis());
        message.setDirection(NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
        if (localMediaPath != null)
            message.setMediaUri(localMediaPath);
        return message;
    }

    /**
     * Stores the message in the target's conversation and sends it (AppController sends a group's
     * message to each of its members).
     */
    private void sendMessage(String target, String text, String localMediaPath) {
        ChatMessage message = newMessage(text, target, localMediaPath);
        // The database assigns the seq, which updateStatus, selection, deletion and downloads use
        // to find the message again.
        message.setSeq(MyDatabaseHelper.getInstance().addPrivateMessage(message));
        // shown before it is sent, so that a failure to send reaches it
        if (adapter != null && target.equalsIgnoreCase(targetUser)) {
            // A message for another chat, such as a forwarded one, is only stored and sent, not
            // shown here.
            messages.add(message);
            adapter.notifyItemInserted(messages.size() - 1);
            listView.scrollToPosition(messages.size() - 1);
        }
        mAppController.sendChatMessage(message);
    }

    private void onInputChanged(CharSequence text) {
        // Groups get no typing notices, and an emptied input neither starts typing nor extends the
        // timeout. The first keystroke sends START, and each keystroke re-arms the timeout. For
        // example, keys at 0, 1000 and 2500 ms send START at 0 and STOP at 5500.
        if (isGroup || text.length() == 0)
            return;
        if (!typing) {
            typing = true;
            mAppController.sendCTCPMessage("TYPING START", targetUser, false);
        }
        handler.removeCallbacks(stopTypingRunnable);
        handler.postDelayed(stopTypingRunnable, TYPING_TIMEOUT_MS);
    }

    private void stopTyping() {
        // Can be called any number of times: STOP goes out only if START went out, and the pending
        // timeout is removed either way.
        handler.removeCallbacks(stopTypingRunnable);
        if (typing) {
            typing = false;
            mAppController.sendCTCPMessage("TYPING STOP", targetUser, false);
        }
    }

    private void applyInputState() {
        // Returns until onCreateView has found the views. The record button is hidden inside a
        // channel whatever chatEnabled says, and the hint names the peer only when chat is
        // disabled and a name is known.
        if (inputBar == null)
            return;
        inputBar.setVisibility(chatHidden ? View.GONE : View.VISIBLE);
        input.setEnabled(chatEnabled);
        btnSend.setEnabled(chatEnabled);
        btnAttach.setEnabled(chatEnabled);
        btnRecord.setEnabled(chatEnabled);
        btnRecord.setVisibility(insideChannel ? View.GONE : View.VISIBLE);
        input.setHint((chatEnabled || userName == null) ? getString(R.string.message) : getString(R.string.chat_disabled_hint, userName));
    }

    //
    // Selection: delete and forward
    //

    private void toggleSelection(ChatMessage message) {
        // remove returns false when the seq was absent, so one call either adds or removes it.
        // Only row clicks call this, and rows exist only while the adapter does.
        if (!selectedSeqs.remove(message.getSeq()))
            selectedSeqs.add(message.getSeq());
        updateSelectionBar();
        adapter.notifyDataSetChanged();
    }

    private void updateSelectionBar() {
        if (selectionBar == null)
            return;
        // The bar appears with the first selected row and hides when the last is removed.
        selectionBar.setVisibility(selectedSeqs.isEmpty() ? View.GONE : View.VISIBLE);
        txtSelectionCount.setText(getString(R.string.selected_messages, selectedSeqs.size()));
    }

    private void deleteSelection() {
        // If the playing message is among those deleted, playback stops before its row disappears.
        if (audioPlayer != null && selectedSeqs.contains(audioPlayer.getChatMessage().getSeq()))
            stopMediaPlayer();
        // The set is copied into a list for the database. The selection is then cleared and the
        // list reloaded without the deleted rows.
        MyDatabaseHelper.getInstance().deletePrivateMessages(new ArrayList<>(selectedSeqs));
        clearSelection();
        loadMessages();
    }

    /** Sends the selected messages, in their order, to the user or group picked, and opens that chat. */
    private void forwardSelection(String target, boolean group) {
        // A chooser result without a nick does nothing. The loop walks a copy of messages because
        // sendMessage appends to messages when the target is this same chat.
        if (target == null || target.isEmpty())
            return;
        for (ChatMessage message : new ArrayList<>(messages)) {
            if (selectedSeqs.contains(message.getSeq())) {
                // Own and downloaded messages pass their local file, so the new copy shows or
                // plays without a download. The text is resent as it is, so media go out with the
                // same URL and are not uploaded again.
                boolean local = message.isMyMessage() || message.wasDownloaded();
                sendMessage(target, message.getText(), local ? message.getMediaUri() : null);
            }
        }
        clearSelection();
        // Opens the target's chat unless it is this one, which already shows the appended copies.
        if (!target.equalsIgnoreCase(targetUser)) {
            Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
            intent.putExtra("EXTRA_TARGET_USER", target);
            intent.putExtra("EXTRA_IS_GROUP", group);
            startActivity(intent);
        }
    }

    //
    // Attachments
    //

    private void showAttachDialog() {
        // Item positions are fixed: 0 image, 1 file, 2 location. The picker's type and request
        // code follow the position.
        CharSequence[] items = {getString(R.string.attach_image), getString(R.string.attach_file), getString(R.string.attach_location)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attach)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 2) {
                            sendLocation();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(which == 0 ? "image/*" : "*/*");
                            try {
                                startActivityForResult(intent, which == 0 ? ACTION_PICK_IMAGE : ACTION_PICK_FILE);
                            } catch (ActivityNotFoundException e) {
                                Logger.log(TAG, "no picker: " + e);
                            }
                        }
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, empty results and a detached fragment are ignored.
        if (resultCode != Activity.RESULT_OK || data == null || getActivity() == null)
            return;
        if (requestCode == ACTION_FORWARD) {
            forwardSelection(data.getStringExtra("nick"), data.getBooleanExtra("IS_GROUP", false));
        } else if (requestCode == ACTION_PICK_IMAGE && data.getData() != null) {
            // Copies the picked content to a temp file and passes it to saveResizedImage with 1280
            // by 1280. The temp copy is deleted whether or not resizing worked, and the result is
            // uploaded as image/jpeg.
            File picked = FileUtils.createTempFileFromUri(getActivity(), data.getData(), "cacheFile.tmp");
            String path = (picked == null) ? null : FileUtils.saveResizedImage(getActivity(), picked.getPath(), 1280, 1280,
                    mAppController.getAppSettings().getUserInfo().getNick());
            if (picked != null)
                picked.delete();
            if (path == null) {
                Toast.makeText(getActivity(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
            } else {
                uploadAndSend(new File(path), "image/jpeg", "image", 0, null);
            }
        } else if (requestCode == ACTION_PICK_FILE && data.getData() != null) {
            Uri uri = data.getData();
            // Falls back to the last path segment when the provider gives no display name, and
            // also when the query returns no cursor.
            String name = uri.getLastPathSegment();
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null)
                    name = cursor.getString(0);
                cursor.close();
            }
            // An unknown type is uploaded as application/octet-stream.
            String type = getActivity().getContentResolver().getType(uri);
            File file = FileUtils.createTempFileFromUri(getActivity(), uri, name);
            if (file == null) {
                Toast.makeText(getActivity(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
            } else {
                uploadAndSend(file, type != null ? type : "application/octet-stream", "file", 0, name);
            }
        }
    }

    /** The last location the app stored, as a geo: URI. */
    private void sendLocation() {
        // Sends location={"url":"geo:L?q=L"}, with the stored string L on both sides. Without a
        // stored location it shows a toast instead.
        String location = mAppController.getAppSettings().getLocation();
        if (location == null) {
            Toast.makeText(getActivity(), R.string.location_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            sendMessage(targetUser, "location=" + new JSONObject().put("url", "geo:" + location + "?q=" + location), null);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Stores the file on the static-content server, then sends kind={"url", and "duration" (s) or
     * "name" when given}; the own message keeps the local file.
     */
    private void uploadAndSend(final File file, String contentType, final String kind, final int duration, final String name) {
        // The server reply's body.url becomes the message's url. For example, a 7 s recording
        // sends audio={"url":"U","duration":7}. A zero duration and a null name are left out.
        final String target = targetUser;
        mAppController.getMyServicesController().uploadFile(file, contentType, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                JSONObject media = new JSONObject().put("url", ((JSONObject) response).getJSONObject("body").getString("url"));
                if (duration > 0)
                    media.put("duration", duration);
                if (name != null)
                    media.put("name", name);
                final String text = kind + "=" + media;
                // The upload result may come in on another thread, so the message is stored and
                // shown on the handler's thread. The file path stays as the sender's local copy.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(target, text, file.getPath());
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                // Only a toast, and only while attached. Nothing is stored for a failed upload.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * What another app shared with this one (MyUriActivity keeps it) goes to the first chat that
     * opens.
     */
    private void sendSharedContent() {
        // Reads the share data, then removes every key before sending anything, so a resume or
        // another chat does not send it twice. The text goes first, then each file is uploaded.
        SharedPreferences prefs = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("action_send", false))
            return;
        String mime = prefs.getString("mime", "");
        String text = prefs.getString("shared_text", null);
        String path = prefs.getString("shared_uri", null);
        Set<String> paths = prefs.getStringSet("shared_uris", null);
        prefs.edit().remove("action_send").remove("mime").remove("shared_text").remove("shared_uri").remove("shared_uris").apply();
        if (text != null)
            sendMessage(targetUser, text, null);
        List<String> files = new ArrayList<>();
        if (path != null)
            files.add(path);
        if (paths != null)
            files.addAll(paths);
        for (String filePath : files) {
            File file = new File(filePath);
            // One mime type applies to every shared file. For example, image/png becomes kind
            // image without a name, and application/pdf becomes kind file carrying the file's
            // name.
            String kind = mime.startsWith("image/") ? "image" : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "file";
            uploadAndSend(file, mime.isEmpty() ? "application/octet-stream" : mime, kind, 0, kind.equals("file") ? file.getName() : null);
        }
    }

    //
    // Audio messages: recording
    //

    private void toggleRecording() {
        // A second tap sends the recording.
        if (recorder != null) {
            stopRecording(true);
            return;
        }
        ((MyBaseActivity) getActivity()).requestPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                startRecording();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // no recording without the microphone
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void startRecording() {
        // Ignores a second start and a detached fragment. Any playback stops first.
        if (recorder != null || getActivity() == null)
            return;
        stopMediaPlayer();
        try {
            // Creates a unique audio_*.m4a file in an audio folder under the app's internal files
            // directory.
            File dir = new File(getActivity().getFilesDir(), "audio");
            dir.mkdirs();
            recordingFile = File.createTempFile("audio_", ".m4a", dir);
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.log(TAG, "startRecording: " + e);
            // On failure the recorder is released and cleared, so isRecording stays false and no
            // notice or UI change follows.
            if (recorder != null)
                recorder.release();
            recorder = null;
            return;
        }
        recordingStart = SystemClock.elapsedRealtime();
        if (!isGroup)
            mAppController.sendCTCPMessage("RECORDING START", targetUser, false);
        input.setVisibility(View.GONE);
        txtRecording.setVisibility(View.VISIBLE);
        btnRecord.setImageResource(android.R.drawable.ic_media_pause);
        // Posted at once, so the clock shows zero right away and then ticks every second.
        handler.post(recordingTimeRunnable);
    }

    /** Ends the recording and, when send is true and something was recorded, sends it. */
    private void stopRecording(boolean send) {
        if (recorder == null)
            return;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio came in
            recorded = false;
        }
        // Released in every case, and recorder is nulled before the UI is reset, so isRecording is
        // false from here on.
        recorder.release();
        recorder = null;
        handler.removeCallbacks(recordingTimeRunnable);
        if (!isGroup)
            mAppController.sendCTCPMessage("RECORDING STOP", targetUser, false);
        input.setVisibility(View.VISIBLE);
        txtRecording.setVisibility(View.GONE);
        btnRecord.setImageResource(android.R.drawable.ic_btn_speak_now);
        // Adding 500 rounds to the nearest second, with a minimum of 1. For example, 2499 ms gives
        // 2, 2500 ms gives 3 and 300 ms gives 1.
        int seconds = (int) Math.max(1, (SystemClock.elapsedRealtime() - recordingStart + 500) / 1000);
        if (send && recorded) {
            uploadAndSend(recordingFile, "audio/mp4", "audio", seconds, null);
        } else {
            recordingFile.delete();
        }
    }

    //
    // Audio messages: playing (AudioPlayer's owner)
    //

    private void onPlayClicked(MessageHolder holder) {
        // Tapping the playing message's button pauses or resumes it. Any other message replaces
        // the current player.
        if (audioPlayer != null && audioPlayer.getChatMessage().getSeq() == holder.message.getSeq()) {
            if (audioPlayer.isPlaying()) {
                pauseMediaPlayer(holder.message, holder);
            } else {
                resumeMediaPlayer(holder.message, holder);
            }
        } else {
            startMediaPlayer(holder.message, holder);
        }
    }

    /** Plays the message's audio; media still on the server is downloaded first. */
    @Override
    public void startMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder) {
        // The current player is cleared first, even when this message turns out to need a
        // download. A URI starting with http or https means the media is still on the server, and
        // download starts playback itself once the file is saved.
        stopMediaPlayer();
        String uri = chatMessage.getMediaUri();
        if (uri == null)
            return;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            download(chatMessage);
            return;
        }
        MessageHolder holder = (MessageHolder) chatViewHolder;
        // The player drives this row's seek bar, button and duration. The proximity sensor is
        // registered only when the host is MyPrivateMessageActivity.
        audioPlayer = new AudioPlayer(getActivity(), this, streamType, chatMessage, holder.seekBar, holder.btnPlay, holder.txtDuration);
        if (getActivity() instanceof MyPrivateMessageActivity)
            ((MyPrivateMessageActivity) getActivity()).registerProximitySensor();
    }

    @Override
    public void pauseMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder) {
        if (audioPlayer != null)
            audioPlayer.pause();
    }

    @Override
    public void resumeMediaPlayer(ChatMessage chatMessage, ChatMessage.ChatViewHolder chatViewHolder) {
        if (audioPlayer != null)
            audioPlayer.resume();
    }

    @Override
    public void stopMediaPlayer() {
        // The field is nulled before clear() runs, so anything the player calls back into during
        // clear finds no player.
        if (audioPlayer != null) {
            AudioPlayer player = audioPlayer;
            audioPlayer = null;
            player.clear();
        }
    }

    @Override
    public void onStopMediaPlayer() {
        // Undoes the sensor registration that startMediaPlayer made.
        if (getActivity() instanceof MyPrivateMessageActivity)
            ((MyPrivateMessageActivity) getActivity()).unregisterProximitySensor();
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /** Saves the message's media from the static-content server, then plays it if its row shows. */
    private void download(final ChatMessage message) {
        // The file is named received_ plus the seq, so each message has one file, and a later
        // download replaces it. The stored URL goes through replaceStorageServerUrl before it is
        // fetched.
        File dir = new File(getActivity().getFilesDir(), "audio");
        dir.mkdirs();
        final File target = new File(dir, "received_" + message.getSeq());
        String url = mAppController.replaceStorageServerUrl(message.getMediaUri());
        mAppController.getMyServicesController().downloadFile(url, target, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the path and updates this message object, then plays only if its
                        // row is on screen and still bound to the very same object. After a reload
                        // the objects are new, the identity check fails and nothing plays.
                        MyDatabaseHelper.getInstance().setPrivateMessageDownloaded(message.getSeq(), target.getPath());
                        message.setDownloaded(true);
                        message.setMediaUri(target.getPath());
                        int index = indexOf(message.getSeq());
                        if (adapter == null || index < 0)
                            return;
                        MessageHolder holder = (MessageHolder) listView.findViewHolderForAdapterPosition(index);
                        if (holder != null && holder.message == message)
                            startMediaPlayer(message, holder);
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the failure with a null path and, while attached, shows a dialog.
                        // The row is not redrawn here.
                        MyDatabaseHelper.getInstance().setPrivateMessageDownloaded(message.getSeq(), null);
                        message.setFailedDownload(true);
                        if (getActivity() != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.audio_missing_dialog_title)
                                    .setMessage(R.string.audio_missing_dialog_text)
                                    .setPositiveButton(R.string.close, null)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    //
    // Link previews
    //

    /** Fetches the page's open graph data once per URL. */
    private void requestPreview(final String url) {
        // The placeholder goes in before the thread starts, so rebinding rows while the fetch runs
        // starts no second fetch for the same URL. Connect and read each time out after 5 s.
        if (previews.containsKey(url))
            return;
        previews.put(url, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] data = new String[3];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads 8192-byte chunks while fewer than 65536 bytes are held. The check
                    // comes before each read, so at most 73727 bytes are kept.
                    byte[] buffer = new byte[8192];
                    // the tags are in the page's head
                    for (int n; head.size() < 65536 && (n = in.read(buffer)) > 0; )
                        head.write(buffer, 0, n);
                    in.close();
                    // Decoded as UTF-8. A later tag with the same property overwrites an earlier
                    // one, and any property other than title or description fills index 2, the
                    // image. Html.fromHtml unescapes entities such as &amp;.
                    Matcher matcher = OPEN_GRAPH.matcher(head.toString("UTF-8"));
                    while (matcher.find()) {
                        String property = matcher.group(1).toLowerCase(Locale.ENGLISH);
                        int index = property.equals("title") ? 0 : property.equals("description") ? 1 : 2;
                        data[index] = Html.fromHtml(matcher.group(2)).toString();
                    }
                } catch (IOException | RuntimeException e) {
                    return;
                }
                // Without a title there is no preview: the placeholder stays and the URL is not
                // fetched again.
                if (data[0] == null)
                    return;
                final String[] found = data;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpenGraphParsed(url, found[0], found[1], found[2]);
                    }
                });
            }
        }).start();
    }

    /** The first web address in a text message, or null. */
    private static String linkOf(ChatMessage message) {
        if (message.getType() != NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal())
            return null;
        if (message.getMediaUri() != null)
            return message.getMediaUri();
        Matcher matcher = Patterns.WEB_URL.matcher(message.getText());
        if (!matcher.find())
            return null;
        String url = matcher.group();
        return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
    }

    //
    // The list
    //

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.private_message_row, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            // Rows are drawn from the shared messages list, so every change to that list needs a
            // notify call.
            holder.bind(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    /**
     * One row. message is the object last bound, which the click handlers and the play button
     * read. Bubble and preview taps go to onClick, long taps toggle selection, and the play button
     * goes to onPlayClicked.
     */
    private class MessageHolder extends ChatMessage.ChatViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final LinearLayout root;
        final LinearLayout bubble;
        final TextView txtSender;
        final SimpleDraweeView imgMedia;
        final View audioView;
        final ImageButton btnPlay;
        final AppCompatSeekBar seekBar;
        final TextView txtDuration;
        final TextView txtMessage;
        final View previewView;
        final SimpleDraweeView imgPreview;
        final TextView txtPreviewTitle;
        final TextView txtPreviewDescription;
        final TextView txtInfo;
        ChatMessage message;

        MessageHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.row_root);
            bubble = itemView.findViewById(R.id.bubble);
            txtSender = itemView.findViewById(R.id.txt_sender);
            imgMedia = itemView.findViewById(R.id.img_media);
            audioView = itemView.findViewById(R.id.audio_view);
            btnPlay = itemView.findViewById(R.id.btn_play);
            seekBar = itemView.findViewById(R.id.seek_bar);
            txtDuration = itemView.findViewById(R.id.txt_duration);
            txtMessage = itemView.findViewById(R.id.txt_message);
            previewView = itemView.findViewById(R.id.preview_view);
            imgPreview = itemView.findViewById(R.id.img_preview);
            txtPreviewTitle = itemView.findViewById(R.id.txt_preview_title);
            txtPreviewDescription = itemView.findViewById(R.id.txt_preview_description);
            txtInfo = itemView.findViewById(R.id.txt_info);
            bubble.setOnClickListener(this);
            bubble.setOnLongClickListener(this);
            previewView.setOnClickListener(this);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClicked(MessageHolder.this);
                }
            });
        }

        void bind(ChatMessage message) {
            this.message = message;
            boolean mine = message.isMyMessage();
            int type = message.getType();
            root.setGravity(mine ? Gravity.END : Gravity.START);
            // Selected rows get a tinted background, and every other row is reset to transparent,
            // since holders are reused.
            root.setBackgroundColor(selectedSeqs.contains(message.getSeq())
                    ? ContextCompat.getColor(itemView.getContext(), R.color.message_selected_background) : Color.TRANSPARENT);
            bubble.setBackgroundResource(mine ? R.drawable.bg_message_sent : R.drawable.bg_message_received);

            // Only other people's messages in a group show a sender: the stored user's name, or
            // the nick when there is no user or the name is empty.
            txtSender.setVisibility((isGroup && !mine) ? View.VISIBLE : View.GONE);
            if (isGroup && !mine) {
                MyUser sender = MyDatabaseHelper.getInstance().getUser(message.getSender());
                txtSender.setText((sender != null && !TextUtils.isEmpty(sender.getName())) ? sender.getName() : message.getSender());
            }

            imgMedia.setVisibility(type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal() ? View.VISIBLE : View.GONE);
            if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal())
                imgMedia.setImageURI(imageUri(message));

            boolean audio = type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal();
            audioView.setVisibility(audio ? View.VISIBLE : View.GONE);
            if (audio) {
                // While a player exists it decides what this row shows through onScroll, because
                // the row may or may not be the playing message. Otherwise the row shows stored
                // progress and a duration, for example 83 s as 01:23.
                if (audioPlayer != null) {
                    audioPlayer.onScroll(message, seekBar, btnPlay, txtDuration);
                } else {
                    int seconds = message.getMediaDuration();
                    seekBar.setProgress(message.getProgress());
                    btnPlay.setImageResource(R.drawable.ic_play_36dp);
                    txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
                }
            }

            String text = messageText(message);
            txtMessage.setVisibility(text == null ? View.GONE : View.VISIBLE);
            txtMessage.setText(text);

            String link = linkOf(message);
            // A URL whose fetch is running or ended without a title has a null entry, so no
            // preview shows and requestPreview returns at once. A URL never seen starts a fetch.
            String[] preview = (link == null) ? null : previews.get(link);
            previewView.setVisibility(preview == null ? View.GONE : View.VISIBLE);
            if (link != null && preview == null) {
                requestPreview(link);
            } else if (preview != null) {
                txtPreviewTitle.setText(preview[0]);
                txtPreviewDescription.setText(preview[1]);
                imgPreview.setVisibility(TextUtils.isEmpty(preview[2]) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(preview[2]))
                    imgPreview.setImageURI(Uri.parse(preview[2]));
            }

            // Hours and minutes in the device locale. Own messages add a status mark, and the
            // color marks read and failed ones.
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(message.getTimestamp()));
            txtInfo.setText(mine ? time + "  " + statusMark(message.getStatus()) : time);
            txtInfo.setTextColor(ContextCompat.getColor(itemView.getContext(), !mine ? R.color.nav_item_color
                    : message.getStatus() == NotificationStatus.NOTIFICATION_STATUS_READ.ordinal() ? R.color.status_read
                    : message.getStatus() == NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal() ? R.color.status_error
                    : R.color.nav_item_color));
        }

        /** The text shown, or null for an image or audio message. */
        private String messageText(ChatMessage message) {
            int type = message.getType();
            if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal())
                return message.getMediaUri() != null ? message.getMediaUri() : message.getText();
            if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_LOCATION.ordinal())
                return getString(R.string.location_message, remoteUri(message).replaceAll("^geo:|\\?.*$", ""));
            if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_FILE.ordinal()
                    || type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal()) {
                try {
                    JSONObject data = new JSONObject(message.getText().substring(message.getText().indexOf('=') + 1));
                    return data.optString("name", Uri.parse(data.optString("url")).getLastPathSegment());
                } catch (JSONException e) {
                    return message.getText();
                }
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            // In selection mode any tap only toggles the row.
            if (isSelectionModeActive()) {
                toggleSelection(message);
                return;
            }
            int type = message.getType();
            Intent intent;
            if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_IMAGE.ordinal()) {
                intent = new Intent(getActivity(), MyImageViewActivity.class);
                intent.putExtra("IMAGE_FILE_URL", imageUri(message).toString());
            } else if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal()) {
                // Audio rows open nothing, because the play button handles them.
                return;
            } else if (type == NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal()) {
                String link = linkOf(message);
                if (link == null)
                    return;
                // A text message opens its link, and one without a link does nothing.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            } else {
                // files and videos open from the server, a location in the maps
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUri(message)));
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to open the intent, the tap is only logged.
                Logger.log(TAG, "nothing opens " + intent.getData());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Always toggles and consumes the long press, which is how selection mode starts.
            toggleSelection(message);
            return true;
        }
    }

    /** A media message's URL as it was sent, whatever local copy the message keeps. */
    private static String remoteUri(ChatMessage message) {
        // Parses the text again, so it returns the sent URL rather than the local path that
        // setMediaUri stored. Without a URL it returns an empty string.
        String uri = ChatMessage.parse(message.getText()).getMediaUri();
        return uri != null ? uri : "";
    }

    /** The local copy of an image when there is one, else its URL. */
    private static Uri imageUri(ChatMessage message) {
        String uri = message.getMediaUri();
        // A stored local path is used only while the file exists. Otherwise the image loads from
        // its URL.
        if (uri != null && new File(uri).exists())
            return Uri.fromFile(new File(uri));
        return Uri.parse(remoteUri(message));
    }

    private static String statusMark(int status) {
        // SNDERROR is checked first, so it shows ! whatever its ordinal. RECEIVED or higher shows
        // a double tick, SENT a single tick, and anything else, such as SENDING, an ellipsis.
        if (status == NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal())
            return "!";
        if (status >= NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal())
            return "\u2713\u2713";
        if (status == NotificationStatus.NOTIFICATION_STATUS_SENT.ordinal())
            return "\u2713";
        return "\u2026";
    }
}
