/*
 * Shows the app's log file in a text view and offers menu actions to reload it, clear it through
 * Logger, or share it with another app. updateLogs is the single path that reads
 * Logger.getFileContent and replaces the shown text. It runs at creation and after a refresh or
 * clear.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.util.Logger;

public class LogActivity extends MyBaseActivity {

    private Toolbar appBar;
    private TextView mLogTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);

        appBar = findViewById(R.id.app_bar);
        if (appBar != null) {
            // The toolbar gets an empty title and a close icon whose tap finishes the activity.
            appBar.setTitle("");
            appBar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(appBar);
            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mLogTextView = findViewById(R.id.logTxtView);
        updateLogs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_update_log) {
            updateLogs();
        } else if(id == R.id.action_send_log) {
            // Sharing wraps the log file on external storage in a content Uri from FileProvider.
            // The authority must match a provider declared for the app, or getUriForFile throws.
            // The read-permission flag lets the chosen app open that Uri.
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@app.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Log File");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Log file");
            ArrayList<Uri> fileList = new ArrayList<Uri>();
            String filePath = Environment.getExternalStorageDirectory() + "/manoBox/log.html";
            Uri imageUri = FileProvider.getUriForFile(this, "tv.ip.manotv.fileprovider", new File(filePath));
            fileList.add(imageUri);
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileList);
            startActivity(Intent.createChooser(sendIntent, "Send Log"));
        } else if(id == R.id.action_clear_log) {
            // Clears the log first and then reloads it, so the view shows the emptied file.
            Logger.clearLog();
            updateLogs();
        }
        // Every branch falls through to the superclass result instead of returning true itself.
        return super.onOptionsItemSelected(item);
    }

    private void updateLogs() {
        String logString = Logger.getFileContent();
        mLogTextView.setText(logString);
    }
}
