/*
 * Fills the pending list with three scans in different states. It checks that the list screen
 * shows each scan's status code, additional status and send state. It then checks that a change to
 * one scan appears within two seconds without reopening the screen.
 */
package com.galbelix.hc;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Interface.ListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ListActivityTest extends AppTest {

    @Test
    public void showsEachScansStateAndRefreshesItself() throws Exception {
        logIn("101");
        addScan("385000123456780", 40, null);
        ScanItem sent = addScan("385000987654320", 67, "Refused");
        // A database ID without confirmation reads as sent and waiting; an ID with Confirmed reads
        // as sent and confirmed; a scan with neither reads as waiting to send.
        sent.DatabaseID = 5L;
        ScanItem confirmed = addScan("385000123456790", 70, null);
        confirmed.DatabaseID = 6L;
        confirmed.Confirmed = true;

        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Status 40 is shown as DELY in line4.
        assertEquals("DELY", text(row(grid, 0), R.id.line4));
        assertEquals(activity.getString(R.string.waiting_send), text(row(grid, 0), R.id.line6));
        assertEquals("Refused", text(row(grid, 1), R.id.line5));
        assertEquals(activity.getString(R.string.sent_waiting_confirmation), text(row(grid, 1), R.id.line6));
        assertEquals(activity.getString(R.string.status_sent_and_confirmed), text(row(grid, 2), R.id.line6));

        sent.Confirmed = true;
        // Only the item is changed, so the row must update because the screen refreshes itself
        // within those two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.status_sent_and_confirmed), text(row(grid, 1), R.id.line6));
    }
}
