/*
 * Opens the history screen and checks that its table starts with no rows, that the screen stays
 * open, and that the Up (home) item is consumed and finishes the activity.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BlsHistoricalActivityTest {

    @Test
    public void opensWithItsTableAndUpClosesIt() {
        BlsHistoricalActivity activity = Robolectric.buildActivity(BlsHistoricalActivity.class).setup().get();
        TableLayout table = activity.findViewById(R.id.tlHistoryTable);
        assertEquals(0, table.getChildCount());
        assertFalse(activity.isFinishing());

        // A RoboMenuItem with android.R.id.home plays a tap on the action bar's Up arrow; true
        // means the screen handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
