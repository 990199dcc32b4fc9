/*
 * Builds the channel name once from the stored nick and suffix, lets the user pick a category on a
 * separate chooser screen, then on the button sends channel, trimmed topic and category in one
 * setup request. Only after that request succeeds does it open the video screen and close itself.
 * The category is the one required field: goLive refuses to send while none is chosen, while the
 * topic may be empty. The button stays disabled from sending until a failure turns it back on, so
 * a second tap cannot start a second request while one is pending.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.ip.my.R;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.NotificationParams;

/**
 * Go live: the user's own channel (its nick with the user channel suffix) gets a topic and a
 * category on the API server, then the channel screen enters it; the realtime server creates the
 * channel on that first entry, owned by the user.
 */
public class MyCreateChannelActivity extends MyBaseActivity {

    /**
     * Request code that ties the chooser's reply back to this screen in onActivityResult.
     */
    private static final int ACTION_CHOSE_CATEGORY = 1;

    private EditText mTopicInput;
    private TextView mTxtCategory;
    private Button mBtnGoLive;
    private String mChannel;
    /**
     * Category key as the chooser returns it; null until one is picked, which makes goLive stop
     * with a toast.
     */
    private String mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);

        setUpAppBar(getString(R.string.create_channel_title));

        // Fixed for the life of the screen; the setup request and the channel screen both get this
        // same string.
        mChannel = mAppController.getAppSettings().getUserInfo().getNick() + mAppController.getAppSettings().getUserChannelSuffix();

        mTopicInput = findViewById(R.id.edit_topic);
        mTxtCategory = findViewById(R.id.txt_category);
        mBtnGoLive = findViewById(R.id.btn_go_live);

        mTxtCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyCreateChannelActivity.this, MyChannelCategoryFilterActivity.class);
                intent.putExtra("ACTION_CHOSE", true);
                // The current choice goes along so the chooser can show it; it is null on the
                // first pick.
                intent.putExtra("CATEGORY", mCategory);
                startActivityForResult(intent, ACTION_CHOSE_CATEGORY);
            }
        });

        mBtnGoLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goLive();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or one that returns no category, leaves the previous choice in
        // place.
        if (requestCode == ACTION_CHOSE_CATEGORY && resultCode == RESULT_OK && data.getStringExtra("CATEGORY") != null) {
            mCategory = data.getStringExtra("CATEGORY");
            ChannelCategory category = mAppController.getChannelCategory(mCategory);
            // Falls back to the raw key when the controller knows no category by that key.
            mTxtCategory.setText(category != null ? category.getLocalizedName(this) : mCategory);
        }
    }

    private void goLive() {
        if (mCategory == null) {
            Toast.makeText(this, R.string.choose_category, Toast.LENGTH_SHORT).show();
            return;
        }
        final String topic = mTopicInput.getText().toString().trim();
        // Disabled before the request so repeated taps cannot send it twice; only onError enables
        // it again, since success leaves the screen.
        mBtnGoLive.setEnabled(false);

        mAppController.getMyServicesController().setupChannel(mChannel, topic, mCategory, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) {
                // Both callbacks post their work with runOnUiThread so that starting a screen or
                // touching views runs on the UI thread, whatever thread the reply arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enterChannel(topic);
                    }
                });
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType notificationType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnGoLive.setEnabled(true);
                        Toast.makeText(MyCreateChannelActivity.this, R.string.create_channel_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The channel screen sets the topic once the user is in its channel.
     */
    private void enterChannel(String topic) {
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", mChannel);
        // An empty topic is left out of the intent entirely rather than sent as an empty string.
        if (!topic.isEmpty()) {
            intent.putExtra("EXTRA_CHANNEL_TOPIC", topic);
        }
        startActivity(intent);
        // Closing this screen means Back from the channel screen does not return to the form.
        finish();
    }
}
