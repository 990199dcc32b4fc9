package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PrivateMessageFragment;

/**
 * The chat settings: whether the people the user chats with see when the user read their
 * messages (PrivateMessageFragment sends read acks only while this is on; it starts on).
 */
public class ChatSettingsActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);

        setUpAppBar(getString(R.string.chat_settings));

        final SwitchCompat readReceipts = findViewById(R.id.switch_read_receipts);
        Boolean enabled = MyDatabaseHelper.getInstance().getConfigBooleanValue(PrivateMessageFragment.CONFIG_READ_RECEIPTS);
        readReceipts.setChecked(enabled == null || enabled);
        readReceipts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDatabaseHelper.getInstance().setConfigValue(PrivateMessageFragment.CONFIG_READ_RECEIPTS, readReceipts.isChecked());
            }
        });
    }
}
