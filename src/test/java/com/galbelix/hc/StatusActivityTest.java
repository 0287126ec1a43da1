/*
 * Checks StatusActivity's grid of statuses for a logged-in user. It shows three statuses in two
 * columns, with the odd last one spanning both. Picking a plain status opens Camera2Activity with
 * the status code and finishes, while picking a status with additional texts opens
 * StatusAdditionalActivity. Picking a status other than the one of the pending scans drops those
 * scans; picking the same status keeps them.
 */
package com.galbelix.hc;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Interface.Camera2Activity;
import com.galbelix.hc.Interface.StatusActivity;
import com.galbelix.hc.Interface.StatusAdditionalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusActivityTest extends AppTest {

    private RecyclerView grid(StatusActivity activity) {
        return activity.findViewById(R.id.gridStatus);
    }

    @Test
    public void statusesInTwoColumnsLastSpanningAndPickOpensTheScanner() throws Exception {
        logIn("101");
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        RecyclerView grid = grid(activity);
        assertEquals(3, grid.getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(0));
        // With three items, position 2 sits alone on the last row, so the span lookup gives it
        // both columns.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(2));
        assertEquals("Delivered", text(row(grid, 0), R.id.btn));

        row(grid, 0).findViewById(R.id.btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Camera2Activity.class.getName(), intent.getComponent().getClassName());
        // The status travels as a short extra; -1 as the default makes a missing extra fail the
        // check.
        assertEquals(40, intent.getShortExtra("status", (short) -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusWithAdditionalTextsOpensThem() throws Exception {
        logIn("101");
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        row(grid(activity), 1).findViewById(R.id.btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusAdditionalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(67, intent.getShortExtra("status", (short) -1));
    }

    @Test
    public void anotherStatusDropsThePendingScansTheSameKeepsThem() throws Exception {
        logIn("101");
        addScan("385000123456780", 40, null);
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Row 0 is status 40, the same as the pending scan, so the scan is kept.
        row(grid(activity), 0).findViewById(R.id.btn).performClick();
        assertEquals(1, Scan.GetCurrent().GetTempCount());

        // A new activity is built because the first one finished after the pick.
        activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        row(grid(activity), 2).findViewById(R.id.btn).performClick();
        assertEquals(0, Scan.GetCurrent().GetTempCount());
        // Scan keys join user id, parcel number, status and additional text with ^; a scan without
        // text ends in null.
        assertNull(Scan.GetCurrent().getItem("101^385000123456780^40^null"));
    }
}
