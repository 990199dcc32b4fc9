/*
 * Shows the About screen: an app bar whose up arrow closes the screen, two buttons that open the
 * terms and privacy pages in MyWebViewActivity with chat and invite disabled, and a version line
 * built from package information.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;

public class AboutActivity extends MyBaseActivity
{
    private Toolbar mAppBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        mAppBar = findViewById(R.id.app_bar);

        // The bar is set up only if the layout provides it; otherwise the screen has no action bar
        // or up arrow.
        if (mAppBar != null)
        {
            mAppBar.setTitle(getString(R.string.about));
            this.setSupportActionBar(mAppBar);

            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button btnPrivacy = findViewById(R.id.btn_privacy);
        Button btnTerms = findViewById(R.id.btn_terms);

        btnTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(AboutActivity.this, MyWebViewActivity.class);
                // The page address comes from string resources, and both feature extras are false
                // for these plain documents.
                intent.putExtra("href", getString(R.string.terms_url));
                intent.putExtra("enableChat", false);
                intent.putExtra("enableInvite", false);

                startActivity(intent);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(AboutActivity.this, MyWebViewActivity.class);
                intent.putExtra("href", getString(R.string.privacy_url));
                intent.putExtra("enableChat", false);
                intent.putExtra("enableInvite", false);

                startActivity(intent);
            }
        });

        TextView textVersion = findViewById(R.id.version);

        // These defaults are shown if the package lookup fails, giving a line that starts " (0)".
        int versionCode = 0;
        String versionName = "";

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Locale.ENGLISH keeps the digits in Western form whatever the device language. For
        // example, name 1.2 and code 5 give "1.2 (5)", and with DEBUG on the two appends below
        // give "1.2 (5) [DEBUG] [X264]".
        String version = String.format(Locale.ENGLISH, "%s (%d)", versionName, versionCode);
        
        if (AppController.DEBUG)
            version += " [DEBUG]";
        
        version += " [" + "X" + "2" + "6" + "4" + "]";

        textVersion.setText(version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The up arrow set up above only finishes this screen.
            case android.R.id.home:
            {
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
