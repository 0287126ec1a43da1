/*
 * Drives the scanner screen under Robolectric with driver D100 logged in at depot 101 and status
 * 40 in the start intent. Codes come in through the manual-input dialog, through scanner
 * broadcasts or through a replaced scan manager. Helpers open the actions dialog, pick an entry by
 * its text, type a code, and read the newest message and the counter. Each test then checks the
 * screen, the pending list in Scan.GetCurrent() and, where it applies, the registered receivers
 * and the shown dialogs. Scan keys take the form depot^cargo^status^additional, with the last
 * digit of the typed code dropped from the cargo.
 */
package com.galbelix.hc;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.device.ScanManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Interface.Camera2Activity;
import com.galbelix.hc.Interface.TempListActivity;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Camera2ActivityTest extends AppTest {
    static final String CODE = "3850001234567800";   // cargo 385000123456780, check digit 0
    /**
     * Second valid code, used by the decode-broadcast test; its key holds only its first fifteen
     * digits.
     */
    static final String OTHER_CODE = "3850009876543206";

    /**
     * Same as start but returns the activity, for tests that never pause or destroy it.
     */
    private Camera2Activity open() throws Exception {
        return start().get();
    }

    /**
     * Logs in at depot 101 and runs the full create-start-resume setup with status 40 as a short
     * extra; the serial-broadcast test keeps the controller so it can tear the activity down.
     */
    private ActivityController<Camera2Activity> start() throws Exception {
        logIn("101");
        Intent intent = new Intent(context, Camera2Activity.class).putExtra("status", (short) 40);
        return Robolectric.buildActivity(Camera2Activity.class, intent).setup();
    }

    /** The actions dialog, opened as the user does. */
    private static ViewGroup actions(Camera2Activity activity) {
        // Runs two seconds of posted main-looper work before the click, so delayed setup work has
        // run; the dialog read afterwards is simply the latest one shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.camera_actions).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_actions_layout);
    }

    private static void clickAction(Camera2Activity activity, int textId) {
        ViewGroup actions = actions(activity);
        // Clicks every entry whose text equals the string resource; if nothing matches, nothing is
        // clicked and no error is raised.
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(activity.getString(textId)))
                actions.getChildAt(i).performClick();
        }
    }

    private static void typeIn(Camera2Activity activity, String code) {
        clickAction(activity, R.string.manual_input);
        // The latest dialog after the manual-input action is taken to be the input dialog, and the
        // cast fails if it is of another type.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.manualInput)).setText(code);
        input.findViewById(R.id.dialogConfirm).performClick();
        // Idling lets the work posted by the confirm click reach the counter and the message list
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest message on the scanner screen and its colour. */
    private static View message(Camera2Activity activity) {
        LinearLayout messages = activity.findViewById(R.id.previewSnackLayout);
        // The newest message is the last child; on an empty layout the index is -1 and getChildAt
        // returns null.
        return messages.getChildAt(messages.getChildCount() - 1);
    }

    private static void assertMessage(Camera2Activity activity, String text, int colorId) {
        View message = message(activity);
        // Only the end of the text after a newline is checked, so whatever the first line holds is
        // ignored.
        assertTrue(text(message, R.id.codeitSnackText).endsWith("\n" + text));
        // The colour is the default colour of the background's fill, compared with the resolved
        // colour resource.
        int fill = ((MaterialShapeDrawable) message.findViewById(R.id.codeitSnackLayout).getBackground()).getFillColor().getDefaultColor();
        assertEquals(ContextCompat.getColor(activity, colorId), fill);
    }

    private static String counter(Camera2Activity activity) {
        // The count is the second child of the info layout, so moving it within that layout breaks
        // this lookup.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.scanInfoLayout)).getChildAt(1)).getText().toString();
    }

    @Test
    public void typedInCodeIsAddedAndCounted() throws Exception {
        Camera2Activity activity = open();
        typeIn(activity, CODE);
        assertEquals("1", counter(activity));
        assertMessage(activity, "385000123456780", R.color.my_app_color_green);
        // The first pending key: depot 101, the fifteen-digit cargo, status 40, and the literal
        // text null for no additional status.
        assertEquals("101^385000123456780^40^null", Scan.GetCurrent().temp.get(0));
        assertEquals("385000123456780", Scan.GetCurrent().getItem("101^385000123456780^40^null").CargoID);
    }

    @Test
    public void badCodesAreRefused() throws Exception {
        Camera2Activity activity = open();
        // One code with a changed last digit, one with a different leading prefix and one a digit
        // short; each must show the red failure message and add nothing.
        for (String bad : new String[]{"3850001234567801", "4900001234567804", "385000123456780"}) {
            typeIn(activity, bad);
            assertMessage(activity, activity.getString(R.string.failed_to_obtain_package_number), R.color.my_app_color_red);
        }
        assertEquals(0, Scan.GetCurrent().GetTempCount());
        assertEquals("0", counter(activity));
    }

    @Test
    public void sameParcelAgainIsRefused() throws Exception {
        Camera2Activity activity = open();
        typeIn(activity, CODE);
        // The second identical entry maps to the same key, so it is refused and the pending count
        // stays at 1.
        typeIn(activity, CODE);
        assertMessage(activity, activity.getString(R.string.already_scanned), R.color.my_app_color_red);
        assertEquals(1, Scan.GetCurrent().GetTempCount());
    }

    @Test
    public void zebraDataWedgeBroadcastIsScanned() throws Exception {
        // The model is set before the activity opens, and then a broadcast on this action carrying
        // the data_string extra must count one scan.
        ShadowBuild.setModel("TC26");
        Camera2Activity activity = open();
        context.sendBroadcast(new Intent("com.dwbasicintent1.ACTION").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", CODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", counter(activity));
    }

    @Test
    public void ruggedTerminalSerialBroadcastIsScanned() throws Exception {
        // The package is installed before start so that it is present while the activity sets
        // itself up.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.zebra.scanner";
        shadowOf(context.getPackageManager()).installPackage(scanner);
        ActivityController<Camera2Activity> controller = start();
        Camera2Activity activity = controller.get();
        // The first broadcast has no DATA extra. After a second of idling, the one with data must
        // still be counted, and once the activity is destroyed no receiver for the action may
        // remain.
        context.sendBroadcast(new Intent(Camera2Activity.BARCODEPORT_RECEIVEDDATA_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        context.sendBroadcast(new Intent(Camera2Activity.BARCODEPORT_RECEIVEDDATA_ACTION).putExtra("DATA", CODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a read without data does not stop the next", "1", counter(activity));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Camera2Activity.BARCODEPORT_RECEIVEDDATA_ACTION)).isEmpty());
    }

    @Test
    public void urovoScannerIsOpenedAndItsDecodeBroadcastScanned() throws Exception {
        ShadowBuild.setManufacturer("UROVO");
        // Scanner type 1 is chosen before opening, so the screen at first shows the prompt to
        // activate the scanner.
        ProcessUtil.SetSelectedScannerType(1);
        Camera2Activity activity = open();
        assertEquals(activity.getString(R.string.scan_activate_scanner), text(activity.getWindow().getDecorView(), R.id.currentScannerMessageText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the scanner is opened after a second

        // The decode broadcast carries the code as bytes plus its length; the resulting key holds
        // the first fifteen digits of OTHER_CODE.
        context.sendBroadcast(new Intent(Camera2Activity.ACTION_DECODE)
                .putExtra("barcode", OTHER_CODE.getBytes()).putExtra("length", OTHER_CODE.length()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", counter(activity));
        assertEquals("101^385000987654320^40^null", Scan.GetCurrent().temp.get(0));
    }

    @Test
    public void urovoScannerThatStaysOffIsRetriedWithoutBlockingOrStackingDialogs() throws Exception {
        ShadowBuild.setManufacturer("UROVO");
        ProcessUtil.SetSelectedScannerType(1);
        Camera2Activity activity = open();
        Field scanManager = Camera2Activity.class.getDeclaredField("mScanManager");
        scanManager.setAccessible(true);
        // Reflection swaps in a scan manager whose openScanner always returns false, so every
        // retry fails.
        scanManager.set(activity, new ScanManager() {
            @Override
            public boolean openScanner() {
                return false;
            }
        });
        long started = System.currentTimeMillis();
        // Ten simulated seconds of retries must take under five wall seconds, so no retry sleeps
        // on the UI thread. Ten dialogs are shown but only one is still showing, so earlier ones
        // have been dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue("the UI thread slept", System.currentTimeMillis() - started < 5000);
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            showing += dialog.isShowing() ? 1 : 0;
        assertEquals(1, showing);
        assertEquals(10, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void scanWithoutCameraPermissionAsksForIt() throws Exception {
        Camera2Activity activity = open();
        activity.findViewById(R.id.camera_btn_scan).performClick();
        // Without a granted camera permission, the scan button requests exactly that one
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void actionsOfferScannerChangeOnlyWithABuiltInScanner() throws Exception {
        Camera2Activity activity = open();
        // Without a built-in scanner the dialog has two entries. After the model is set, the next
        // opening offers change_scanner, and choosing it selects type 1.
        assertEquals(2, actions(activity).getChildCount());

        ShadowBuild.setModel("TC26");
        clickAction(activity, R.string.change_scanner);
        assertEquals(1, ProcessUtil.GetSelectedScannerType());
        assertEquals(activity.getString(R.string.scan_activate_scanner), text(activity.getWindow().getDecorView(), R.id.currentScannerMessageText));
    }

    @Test
    public void finishScanningOpensThePendingList() throws Exception {
        Camera2Activity activity = open();
        typeIn(activity, CODE);
        clickAction(activity, R.string.finish_scan);
        // Finishing passes status 40 on to the pending list and closes this screen; -1 is only the
        // fallback for a missing extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(40, intent.getShortExtra("status", (short) -1));
        assertTrue(activity.isFinishing());
    }
}
