/*
 * Checks StatusAdditionalActivity, which lists the additional texts of the status given as an
 * extra. Picking a text opens Camera2Activity with both the status and the text, and drops pending
 * scans made with another text. Without a status extra, the activity shows the generic error and
 * finishes.
 */
package com.galbelix.hc;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Interface.Camera2Activity;
import com.galbelix.hc.Interface.StatusAdditionalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusAdditionalActivityTest extends AppTest {

    private StatusAdditionalActivity open(Intent intent) {
        return Robolectric.buildActivity(StatusAdditionalActivity.class, intent).setup().get();
    }

    @Test
    public void pickedTextOpensTheScannerWithStatusAndText() throws Exception {
        logIn("101");
        // This pending scan uses a different text of the same status, so picking Refused must drop
        // it.
        addScan("385000123456780", 67, "Receiver absent");
        // The status must be put as a short, matching how the activity and the Camera2Activity
        // intent read it.
        StatusAdditionalActivity activity = open(new Intent(context, StatusAdditionalActivity.class).putExtra("status", (short) 67));
        RecyclerView grid = activity.findViewById(R.id.gridStatus);
        // Status 67 offers two texts; Refused is the second row.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Refused", text(row(grid, 1), R.id.btn));

        row(grid, 1).findViewById(R.id.btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Camera2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(67, intent.getShortExtra("status", (short) -1));
        assertEquals("Refused", intent.getStringExtra("additional"));
        assertEquals("a pending scan of another text is dropped", 0, Scan.GetCurrent().GetTempCount());
    }

    @Test
    public void noStatusGivesAnErrorAndCloses() throws Exception {
        logIn("101");
        // The intent carries no status extra at all.
        StatusAdditionalActivity activity = open(new Intent(context, StatusAdditionalActivity.class));
        assertEquals(activity.getString(R.string.generic_error), snackText(activity));
        assertTrue(activity.isFinishing());
    }
}
