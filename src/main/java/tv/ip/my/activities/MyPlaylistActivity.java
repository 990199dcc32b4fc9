/*
 * Asks the cloud stream controller for the playlist on every resume. On success it shows the
 * playlist's name as the title and its file names in a plain list, with the empty view showing
 * while the list has no rows. On error it only shows a toast with the error's detailed message.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.model.ClsMedia;

/**
 * The playlist the channel's bot plays: its files in play order, reloaded each time the screen
 * comes back.
 */
public class MyPlaylistActivity extends MyBaseActivity {
    private TextView mTitle;
    private ListView mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        mTitle = findViewById(R.id.playlist_title);
        mFiles = findViewById(R.id.playlist_files);
        mFiles.setEmptyView(findViewById(R.id.playlist_empty));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mAppController.getCloudStreamController().getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                // The reply can arrive after the screen has started closing; it is dropped then,
                // so the views of a finishing screen are not touched.
                if (isFinishing())
                    return;
                // An empty name keeps the title from the layout.
                if (!playlist.getName().isEmpty())
                    mTitle.setText(playlist.getName());
                List<String> names = new ArrayList<>();
                for (ClsMedia media : playlist.getFiles())
                    names.add(media.getName());
                // A new adapter for each reply replaces the previous rows.
                mFiles.setAdapter(new ArrayAdapter<>(MyPlaylistActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
