/*
 * Checks TempListActivity, which lists the pending scans of one status and additional text. Each
 * row shows an index, name, address and parcel number, and the submit button shows the count.
 * Submitting asks for confirmation, then moves every listed scan into queued, empties the pending
 * list and finishes. Deleting a row asks first, and only a positive answer removes the scan and
 * rebinds the list. With nothing pending, the submit button is gone.
 */
package com.galbelix.hc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Interface.TempListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TempListActivityTest extends AppTest {

    private TempListActivity open(int status, String additional) {
        // Additional may be null for statuses without texts, as in the delete and empty tests.
        Intent intent = new Intent(context, TempListActivity.class).putExtra("status", (short) status).putExtra("additional", additional);
        return Robolectric.buildActivity(TempListActivity.class, intent).setup().get();
    }

    @Test
    public void listsThePendingScansAndSendsThemAfterAConfirm() throws Exception {
        logIn("101");
        ScanItem first = addScan("385000123456780", 67, "Refused");
        first.Name = "Marija Novak";
        first.Address = "Ilica 10, Zagreb";
        addScan("385000987654320", 67, "Refused");
        TempListActivity activity = open(67, "Refused");
        RecyclerView grid = activity.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getItemCount());
        View row = row(grid, 0);
        // Row indices shown to the user start at 1.
        assertEquals("1", text(row, R.id.index));
        assertEquals("Marija Novak", text(row, R.id.line1));
        assertEquals("Ilica 10, Zagreb", text(row, R.id.line2));
        assertEquals("385000123456780", text(row, R.id.line3));
        // The button label ends with the number of pending scans in brackets.
        assertEquals(activity.getString(R.string.send_status) + " (2)", text(activity.getWindow().getDecorView(), R.id.btn_submit));

        activity.findViewById(R.id.btn_submit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm text pairs a label for the status with the additional text.
        assertEquals("NCOL - Refused", text(confirm.getWindow().getDecorView(), R.id.confirmStatusText));
        confirm.findViewById(R.id.dialogConfirmBtnSubmit).performClick();

        // Queued keys keep the listed order and carry the additional text in lower case.
        assertEquals(Arrays.asList("101^385000123456780^67^refused", "101^385000987654320^67^refused"), Scan.GetCurrent().queued);
        assertEquals(0, Scan.GetCurrent().GetTempCount());
        assertEquals(activity.getString(R.string.statuses_will_be_sent_shortly), snackText(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheScan() throws Exception {
        logIn("101");
        addScan("385000123456780", 40, null);
        addScan("385000987654320", 40, null);
        addScan("385000123456790", 40, null);
        TempListActivity activity = open(40, null);
        RecyclerView grid = activity.findViewById(R.id.grid);
        // The third row's view is taken before any dialog is opened.
        View third = row(grid, 2);
        row(grid, 0).findViewById(R.id.btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button must leave all three scans pending.
        assertEquals("cancelled: still pending", 3, Scan.GetCurrent().GetTempCount());

        // the rows are not rebound yet
        third.findViewById(R.id.btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal and rebinding run on the main looper, so the test advances it by 100 ms
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(Scan.GetCurrent().getItem("101^385000123456790^40^null"));
        assertEquals(2, grid.getAdapter().getItemCount());
        // The remaining rows keep their original order after the third is removed.
        assertEquals("385000123456780", text(row(grid, 0), R.id.line3));
        assertEquals("385000987654320", text(row(grid, 1), R.id.line3));
        // The count in the button label follows the removal.
        assertEquals(activity.getString(R.string.send_status) + " (2)", text(activity.getWindow().getDecorView(), R.id.btn_submit));
    }

    @Test
    public void nothingScannedShowsNoSendButton() throws Exception {
        logIn("101");
        TempListActivity activity = open(40, null);
        // With no pending scans the button is removed from the layout, not merely disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_submit).getVisibility());
    }
}
