package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import tv.ip.my.R;

/**
 * The people near the user: its last location goes to the API server, which answers with the
 * users who shared theirs nearby, the nearest first. The list and the profiles work as in the
 * people search.
 */
public class MyNearbyUserList extends MySearchUserList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((Toolbar) findViewById(R.id.app_bar)).setTitle(R.string.nearby_people);
        mSearchInput.setVisibility(View.GONE);

        // "latitude,longitude", stored by the location updates that the look-around button
        // turns on.
        String location = mAppController.getAppSettings().getLocation();
        if (location == null) {
            txtEmpty.setText(R.string.location_unavailable);
            txtEmpty.setVisibility(View.VISIBLE);
        } else {
            String[] coordinates = location.split(",");
            mAppController.getMyServicesController().getNearbyUsers(Double.parseDouble(coordinates[0]),
                    Double.parseDouble(coordinates[1]), usersListener);
        }
    }

    @Override
    protected String getDetail(JSONObject user) throws JSONException {
        return String.format(Locale.getDefault(), getString(R.string.distance_km), user.getDouble("distance"));
    }
}
