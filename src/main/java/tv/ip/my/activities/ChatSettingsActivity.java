package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

        Toolbar appBar = (Toolbar) findViewById(R.id.app_bar);
        appBar.setTitle(getString(R.string.chat_settings));
        setSupportActionBar(appBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final SwitchCompat readReceipts = (SwitchCompat) findViewById(R.id.switch_read_receipts);
        Boolean enabled = MyDatabaseHelper.getInstance().getConfigBooleanValue(PrivateMessageFragment.CONFIG_READ_RECEIPTS);
        readReceipts.setChecked(enabled == null || enabled);
        readReceipts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDatabaseHelper.getInstance().setConfigValue(PrivateMessageFragment.CONFIG_READ_RECEIPTS, readReceipts.isChecked());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
