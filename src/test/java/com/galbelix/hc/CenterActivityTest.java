/*
 * Checks the depot chooser after logIn with the stub's settings. It covers which depots the
 * drop-down lists and preselects, and that a chosen depot's key lands in User's center before
 * MainActivity opens. It also covers the fallback to every depot when the available list is empty,
 * the skip of the choice for a user who already has a depot, and the snackbar shown when nothing
 * is chosen.
 */
package com.galbelix.hc;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Interface.CenterActivity;
import com.galbelix.hc.Interface.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

public class CenterActivityTest extends AppTest {

    @Test
    public void availableDepotsListedFirstPreselectedAndTheChosenKeyStored() throws Exception {
        logIn(null);
        CenterActivity activity = Robolectric.buildActivity(CenterActivity.class).setup().get();
        AutoCompleteTextView drop = activity.findViewById(R.id.drop_center);
        ListAdapter adapter = drop.getAdapter();
        // Two available depots, listed as Zagreb then Split, with the first already filled into
        // the field.
        assertEquals(2, adapter.getCount());
        assertEquals("Zagreb", adapter.getItem(0));
        assertEquals("Split", adapter.getItem(1));
        assertEquals("Zagreb", drop.getText().toString());

        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // The click goes straight to the listener at position 1, through a ListView holding the
        // same adapter, so Split is chosen and its key 102 is stored.
        drop.getOnItemClickListener().onItemClick(list, null, 1, 1);
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("102", User.getUser().center);
        next(activity, MainActivity.class);
    }

    @Test
    public void everyDepotWhenNoAvailableListIsGiven() throws Exception {
        logIn(null);
        HCSettings.getSettings().AvailableDepos = new ArrayList<>();
        CenterActivity activity = Robolectric.buildActivity(CenterActivity.class).setup().get();
        // With an empty available list, all three depots are offered.
        assertEquals(3, ((AutoCompleteTextView) activity.findViewById(R.id.drop_center)).getAdapter().getCount());
    }

    @Test
    public void userWithADepotGoesStraightOn() throws Exception {
        logIn("102");
        CenterActivity activity = Robolectric.buildActivity(CenterActivity.class).setup().get();
        next(activity, MainActivity.class);
    }

    @Test
    public void noChoiceIsRefused() throws Exception {
        logIn(null);
        // Only create and start run, not the resume that setup adds; submit then shows
        // empty_center and leaves center null.
        CenterActivity activity = Robolectric.buildActivity(CenterActivity.class).create().start().get();
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.empty_center), snackText(activity));
        assertEquals(null, User.getUser().center);
    }
}
