package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

/**
 * @class BlsHistoricalActivity
 *
 * class for showing the history table
 */
public class BlsHistoricalActivity extends Activity {

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.dMethodIn();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bls_historical);

        // Each history entry becomes one table row: a 1-based index cell followed by one cell per
        // comma-separated field.
        final TableLayout tl = findViewById(R.id.tlHistoryTable);
        String strHistoryList = null;
        // Empty or null history adds no rows, leaving only what the layout itself defines.
        if(null != strHistoryList && !strHistoryList.equals("")) {
            final String[] strHistoryArray = strHistoryList.split(BlsPreference.PREFERENCE_HISTORY_SEPARATOR);

            for(int i = 0; i < strHistoryArray.length; i++) {
                // Rows are split on commas independently, so entries with different field counts
                // give rows of different widths.
                final String[] strHistoryValue = strHistoryArray[i].split(",");
                TableRow tr = new TableRow(tl.getContext());
                tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Even rows are white and odd rows light grey, so the bands alternate from the
                // first row.
                if((i % 2) == 0) {
                    tr.setBackgroundColor(Color.rgb(255, 255, 255));
                } else {
                    tr.setBackgroundColor(Color.rgb(238, 238, 238));
                }
                TextView tv0 = new TextView(tl.getContext());
                tv0.setGravity(Gravity.CENTER);
                tv0.setPadding(10, 0, 10, 0);
                // Locale.US keeps the row number in ASCII digits whatever the device locale is.
                tv0.setText(String.format(Locale.US, "%d", i+1));
                tr.addView(tv0);
                for(int j = 0; j < strHistoryValue.length; j++) {
                    TextView tv = new TextView(tl.getContext());
                    tv.setGravity(Gravity.CENTER);
                    tv.setPadding(10, 0, 10, 0);
                    tv.setText(strHistoryValue[j]);
                    tr.addView(tv);
                }
                // WRAP_CONTENT sizing lets each row size itself to its cells rather than filling
                // the table.
                tl.addView(tr, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Called whenever an item in your options menu is selected.
     *
     * @param item : Selected MenuItems.
     * @return boolean:Depends on whether the process point is processed at the called process or not.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        AppLog.dMethodIn();
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar Up button closes this screen and returns to the caller.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Other items go to the default handling, and its result is returned unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
