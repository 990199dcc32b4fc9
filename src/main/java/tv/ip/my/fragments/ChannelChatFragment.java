/*
 * Shows the channel's public chat messages and sends new ones. On attach the fragment registers
 * with the activity, which then drives it through the ChannelChatInterface callbacks. Incoming
 * messages arrive in setMessage and delivery results in onSendMessageReceived or
 * onSendMessageError; media and Open Graph results update rows already shown, and the lock,
 * visibility and attachment flags change the input. Messages, the selection and link titles live
 * in fields that outlive the view, and callbacks find rows again by their seq value. A picked
 * image is copied to a temp file, uploaded, and then sent as an image= message that carries the
 * returned URL.
 */
package tv.ip.my.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.util.FileUtils;
import tv.ip.my.util.NotificationParams;

/**
 * The channel's public chat (the first page of the channel screen): the messages of the channel,
 * and the input that sends one to everybody in it. A tap on a media message opens it; a long tap
 * selects messages.
 */
public class ChannelChatFragment extends MyBaseFragment implements MyVideoActivity.ChannelChatInterface {

    /**
     * Request code that onActivityResult uses to recognise the image picker's result.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Messages highlighted by a long tap; while this set is non-empty, a tap toggles selection
     * instead of opening media. removeMessages also drops removed messages from it.
     */
    private final Set<ChatMessage> selected = new HashSet<>();
    /**
     * Maps a full link to its Open Graph title, filled by onOpenGraphParsed; describeText appends
     * the title of every link that a message's text contains.
     */
    private final Map<String, String> linkTitles = new HashMap<>();
    private ArrayAdapter<ChatMessage> adapter;
    private ListView listView;
    private View inputView;
    private EditText input;
    private ImageButton btnAttach;
    /**
     * The input state is kept in flags as well as on the views, so a change made while no view
     * exists is applied by applyInputState when onCreateView runs.
     */
    private boolean inputVisible = true;
    private boolean locked = false;
    private boolean attachmentsEnabled = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((VideoActivityInterface) getActivity()).onChannelChatFragmentAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_chat, container, false);
        listView = view.findViewById(R.id.chat_list);
        inputView = view.findViewById(R.id.chat_input_view);
        input = view.findViewById(R.id.chat_input);
        btnAttach = view.findViewById(R.id.btn_attach);

        // Two-line rows: text1 holds the sender, marked when sending failed, and text2 holds the
        // text or a media description. The selected background is set on every bind, because rows
        // are recycled.
        adapter = new ArrayAdapter<ChatMessage>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatMessage message = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(describeSender(message));
                ((TextView) row.findViewById(android.R.id.text2)).setText(describeText(message));
                row.setBackgroundColor(selected.contains(message) ? getResources().getColor(R.color.tool_bar_button_color) : Color.TRANSPARENT);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                ChatMessage message = messages.get(position);
                // While any message is selected, a tap adds or removes that message; otherwise
                // only messages with a media URI react, by opening the URI in another app.
                if (isSelctionModeActive()) {
                    toggleSelection(message);
                } else if (message.getMediaUri() != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getMediaUri())));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                toggleSelection(messages.get(position));
                // Returning true consumes the long tap, so the normal click does not also fire.
                return true;
            }
        });

        view.findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Input made only of whitespace is ignored, and the field keeps its content.
                if (!text.isEmpty()) {
                    send(text);
                    input.setText("");
                }
            }
        });
        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any image type is offered; the result returns to onActivityResult with
                // REQUEST_PICK_IMAGE.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
        // Applies any flag changes made while the view did not exist.
        applyInputState();
        return view;
    }

    @Override
    public void onDestroyView() {
        // View references are dropped so later callbacks skip view work through their null checks;
        // the messages, selection and flags survive for the next view.
        listView = null;
        inputView = null;
        input = null;
        btnAttach = null;
        super.onDestroyView();
    }

    /** A message to the channel; it shows at once, marked as not sent if the engine refuses it. */
    private void send(String text) {
        ChatMessage message = ChatMessage.parse(text);
        message.setSender(mAppController.getAppSettings().getUserInfo().getNick());
        message.setTargetUser(mAppController.getChannel());
        message.setChannelMessage(true);
        message.setTimestamp(mAppController.getCurrentTimeMillis());
        // The timestamp doubles as the local seq, and the delivery callbacks look it up as
        // localId; findBySeq returns the first match, so when two messages share a seq, the
        // earlier one gets the status.
        message.setSeq(message.getTimestamp());
        message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_SENT.ordinal());
        // The status starts as SENT when sendPublicMessage accepts the text; a later
        // onSendMessageError can still change it to SNDERROR.
        message.setStatus((mAppController.sendPublicMessage(text) ? NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENT
                : NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR).ordinal());
        add(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, a cancelled pick, or a result without a URI goes to the superclass
        // unchanged.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The picked content is copied to a temp file whose name ends in the current time; if the
        // copy fails and returns null, nothing is sent.
        File file = FileUtils.createTempFileFromUri(getActivity(), data.getData(), "chat_attachment_" + System.currentTimeMillis());
        if (file == null) {
            return;
        }
        try {
            String type = getActivity().getContentResolver().getType(data.getData());
            // The content resolver's MIME type is used when known, and image/jpeg otherwise.
            mAppController.getMyServicesController().uploadFile(file, type != null ? type : "image/jpeg", new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType tag) throws JSONException {
                    // The upload reply's body.url becomes the attachment; send updates the
                    // adapter, so it is posted to the UI thread.
                    final String url = ((JSONObject) response).getJSONObject("body").getString("url");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The image goes out as text: the prefix image= followed by a
                                    // JSON object holding the url.
                                    send("image=" + new JSONObject().put("url", url));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String describeSender(ChatMessage message) {
        String sender = message.getSender() != null ? message.getSender() : "";
        // A message whose send failed is shown with the chat_send_error string, formatted with the
        // sender name.
        if (message.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()) {
            return getString(R.string.chat_send_error, sender);
        }
        return sender;
    }

    private String describeText(ChatMessage message) {
        // Only a text-type message without a media URI shows its own text; any other message shows
        // chat_media_message formatted with its URI.
        String text = message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal() && message.getMediaUri() == null
                ? message.getText() : getString(R.string.chat_media_message, message.getMediaUri());
        // For each known link that occurs in the raw text, its title is appended on a new line; a
        // message containing link L with title T thus shows its text, a line break, and T.
        for (Map.Entry<String, String> link : linkTitles.entrySet()) {
            if (message.getText() != null && message.getText().contains(link.getKey())) {
                text = text + "\n" + link.getValue();
            }
        }
        return text;
    }

    private void add(ChatMessage message) {
        messages.add(message);
        refresh(true);
    }

    private void refresh(boolean scrollToEnd) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (scrollToEnd && listView != null) {
                // Jumps to the last row so that the newest message is in view.
                listView.setSelection(messages.size() - 1);
            }
        }
    }

    private void toggleSelection(ChatMessage message) {
        // remove returns false when the message was not selected, so a single call either adds or
        // removes it.
        if (!selected.remove(message)) {
            selected.add(message);
        }
        refresh(false);
    }

    /**
     * Linear search that returns the first message with the given seq, or null when none matches.
     */
    private ChatMessage findBySeq(long seq) {
        for (ChatMessage message : messages) {
            if (message.getSeq() == seq) {
                return message;
            }
        }
        return null;
    }

    private void applyInputState() {
        // inputView is null before onCreateView and after onDestroyView; in that case only the
        // flags change, and onCreateView applies them later.
        if (inputView == null) {
            return;
        }
        inputView.setVisibility(inputVisible ? View.VISIBLE : View.GONE);
        input.setEnabled(!locked);
        // A locked chat keeps the input visible but disabled, with a hint that says it is locked.
        input.setHint(locked ? R.string.chat_locked : R.string.chat_hint);
        btnAttach.setVisibility(attachmentsEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChatInputVisibility(boolean visible) {
        inputVisible = visible;
        applyInputState();
    }

    @Override
    public void closeKeyboard() {
        if (input != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    @Override
    public void onSendMessageReceived(long localId, long messageId) {
        setStatus(localId, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SENT);
    }

    @Override
    public void onSendMessageError(long localId, long messageId) {
        setStatus(localId, NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR);
    }

    private void setStatus(long seq, NotificationParams.NotificationStatus status) {
        ChatMessage message = findBySeq(seq);
        // A localId with no matching message, for example one already removed, is ignored.
        if (message != null) {
            message.setStatus(status.ordinal());
            refresh(false);
        }
    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage chatMessage) {
        // The shown message is matched by seq, and the downloaded copy's URI and downloaded flag
        // are copied onto it.
        ChatMessage message = findBySeq(chatMessage.getSeq());
        if (message != null) {
            message.setMediaUri(chatMessage.getMediaUri());
            message.setDownloaded(chatMessage.wasDownloaded());
            refresh(false);
        }
    }

    @Override
    public void onLoadGetMessages(int count) {
        // count is not used; the list is redrawn and scrolled to the newest message.
        refresh(true);
    }

    @Override
    public void removeMessages(List<Long> messageIds) {
        // The explicit iterator allows removal while looping. Ids are compared with each message's
        // seq, and removed messages also leave the selection so that isSelctionModeActive stays
        // accurate.
        for (Iterator<ChatMessage> it = messages.iterator(); it.hasNext(); ) {
            ChatMessage message = it.next();
            if (messageIds.contains(message.getSeq())) {
                it.remove();
                selected.remove(message);
            }
        }
        refresh(false);
    }

    @Override
    public void setMessage(NotificationParams params) {
        // An incoming message takes the server's seq for later lookups but the local clock as its
        // timestamp.
        ChatMessage message = ChatMessage.parse(params.getText());
        message.setSender(params.getFrom());
        message.setTargetUser(params.getConferenceId());
        message.setSeq(params.getSeq());
        message.setChannelMessage(true);
        message.setNotice(params.isNotice());
        message.setTimestamp(mAppController.getCurrentTimeMillis());
        message.setDirection(NotificationParams.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED.ordinal());
        message.setStatus(NotificationParams.NotificationStatus.NOTIFICATION_STATUS_RECEIVED.ordinal());
        add(message);
    }

    @Override
    public void clearSelection() {
        selected.clear();
        refresh(false);
    }

    @Override
    public boolean isSelctionModeActive() {
        return !selected.isEmpty();
    }

    @Override
    public void stopMediaPlayer() {
        // media messages play in other apps: none plays here
    }

    @Override
    public void onOpenGraphParsed(String fullLink, String title, String descrption, String imageUrl) {
        // Only links with a title are recorded, and a repeated link replaces its earlier title;
        // the description and image are not used.
        if (fullLink != null && title != null) {
            linkTitles.put(fullLink, title);
            refresh(false);
        }
    }

    @Override
    public void enableAttachments(boolean enabled) {
        attachmentsEnabled = enabled;
        applyInputState();
    }

    @Override
    public void setChannelFullScreenChat(boolean isActive) {
        // Entering full-screen chat also scrolls to the newest message; leaving it only redraws.
        refresh(isActive);
    }

    @Override
    public void lockChat() {
        locked = true;
        applyInputState();
    }

    @Override
    public void unlockChat() {
        locked = false;
        applyInputState();
    }
}
