/*
 * Checks the home screen after logIn at depot 101. It covers the user's name and the depot name,
 * also used as title, and the numbered action buttons that open StatusActivity and ListActivity.
 * It also covers the About menu entry showing the build's version and the redirect to
 * LoginActivity when nobody is logged in.
 */
package com.galbelix.hc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galbelix.hc.Interface.ListActivity;
import com.galbelix.hc.Interface.LoginActivity;
import com.galbelix.hc.Interface.MainActivity;
import com.galbelix.hc.Interface.StatusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private static View indexButton(MainActivity activity, int index) {
        ViewGroup actions = activity.findViewById(R.id.layoutActions);
        // The index is the row's position in the actions layout, so reordering the rows changes
        // which screen a test opens.
        return actions.getChildAt(index).findViewById(R.id.codeitIconButtonInner);
    }

    @Test
    public void showsUserAndDepotAndOpensBothJobs() throws Exception {
        logIn("101");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ana Kovač", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        // Depot 101 is shown by its name, Zagreb, taken from the settings.
        assertEquals("Zagreb", ((TextView) activity.findViewById(R.id.centerName)).getText().toString());
        assertEquals("Zagreb", activity.getTitle().toString());

        View add = indexButton(activity, 0);
        // Buttons are numbered from 1 while child indexes count from 0.
        assertEquals("1", ((TextView) add.findViewById(R.id.codeitIconButtonIndex)).getText().toString());
        assertEquals(activity.getString(R.string.add_status), ((TextView) add.findViewById(R.id.codeitIconButtonText)).getText().toString());
        add.performClick();
        next(activity, StatusActivity.class);

        indexButton(activity, 1).performClick();
        next(activity, ListActivity.class);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        logIn("101");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item ID 1 is the About entry; clickMenuItem returns false if no item handled the click.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void nobodyLoggedInIsSentToTheLogin() {
        // Only create runs: with no user, the activity finishes itself and starts the login at
        // once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
