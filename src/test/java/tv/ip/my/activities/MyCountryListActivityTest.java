/*
 * Opens the country list, taps the "Portugal (+351)" row and checks that the screen finishes with
 * RESULT_OK and hands back the calling code as an int and the name without the code.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class MyCountryListActivityTest {
    @Test
    public void aChosenCountryReturnsItsCallingCodeAndName() {
        MyCountryListActivity activity = Robolectric.buildActivity(MyCountryListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.country_list);
        // If no row matches, row stays -1 and the click below has nothing valid to pick; with
        // several matches the last one wins.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals("Portugal (+351)")) row = i;

        // The view is null; only the position and id are passed.
        list.performItemClick(null, row, row);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of 0 means a missing extra fails against 351 instead of throwing.
        assertEquals(351, result.getIntExtra("code", 0));
        assertEquals("Portugal", result.getStringExtra("name"));
    }
}
