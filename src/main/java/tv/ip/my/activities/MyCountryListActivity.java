/*
 * Reads the asset as UTF-8 text, parses it as a JSON array, and fills two parallel lists, mCodes
 * and mNames, together with the display rows. A click looks up its position in both lists to build
 * the result. If the asset is missing or malformed, the stack trace is printed and only the rows
 * parsed before the error are shown.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.ip.my.R;

/**
 * The country picker of the phone registration: the countries of the asset phone_code.json, each
 * shown as "name (+code)". Choosing one returns RESULT_OK with "code" (its calling code, an int)
 * and "name"; back returns nothing.
 */
public class MyCountryListActivity extends AppCompatActivity {
    /**
     * The first entries of mCodes and mNames line up with the list's rows by index, because all
     * three are appended in the same loop iteration.
     */
    private final List<Integer> mCodes = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        // The names are in Portuguese on a Portuguese device, as in the registration screen.
        String name = Locale.getDefault().getLanguage().equalsIgnoreCase("pt") ? "name_pt" : "name_en";
        List<String> rows = new ArrayList<>();
        try {
            JSONArray countries = new JSONArray(readAsset("phone_code.json"));
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                mCodes.add(country.getInt("e164"));
                mNames.add(country.getString(name));
                // Example: an entry with e164 351 and name Portugal shows as "Portugal (+351)";
                // Locale.US keeps the digits ASCII whatever the device language.
                rows.add(String.format(Locale.US, "%s (+%d)", mNames.get(i), mCodes.get(i)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        ListView list = findViewById(R.id.country_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // intValue unboxes the code so the extra is stored as an int.
                result.putExtra("code", mCodes.get(position).intValue());
                result.putExtra("name", mNames.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Collects the whole asset before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads is still decoded correctly.
     */
    private String readAsset(String fileName) throws IOException {
        try (InputStream in = getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
