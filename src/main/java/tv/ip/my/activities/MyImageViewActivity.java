package tv.ip.my.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.my.R;

/**
 * Shows one picture, full screen: the image at the IMAGE_FILE_URL extra (a URL, or a file:
 * URI of a local copy). Without it the screen closes.
 */
public class MyImageViewActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("IMAGE_FILE_URL");
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_image_view);
        ((SimpleDraweeView) findViewById(R.id.image_view)).setImageURI(Uri.parse(url));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
