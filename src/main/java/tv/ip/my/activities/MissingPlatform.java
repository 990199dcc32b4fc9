/*
 * Reports, in Portuguese, that the platform named by MyHeartJni.platform is unsupported, and
 * offers a close button that shuts the app down.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.myheart.MyHeartJni;

/**
 * This shows an alert in case we are running in not supported platform.
 */
public class MissingPlatform extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missing_platform);

        TextView txt_message = findViewById(R.id.txt_message);
        Button btnClose = findViewById(R.id.btn_close);

        txt_message.setText("Plataforma ".concat(MyHeartJni.platform).concat(" n\u00e3o suportada."));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissingPlatform.this.finish();
                // System.exit(0) ends the whole process, not just this screen, so no other
                // activity resumes behind it.
                System.exit(0);
            }
        });
    }
}
