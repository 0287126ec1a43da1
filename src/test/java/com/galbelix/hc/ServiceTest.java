/*
 * Runs the background service's tasks one at a time by calling each task's run() directly, then
 * checks the shared state in Scan.GetCurrent() and on the scan items. A scan moves from the
 * pending temp list into queued (see queue). ServiceTaskTrackEvents then sends a batch, gives each
 * sent item the gateway's event id and moves its key to unconfirmed. ServiceTaskConfirmEvents then
 * marks the items whose ids the gateway confirms. The other tests cover parcel details, settings
 * sync, remote commands, the login guard, the ongoing notification, restarting the service and
 * pruning old day folders.
 */
package com.galbelix.hc;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.MyDateTime;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.Communication.HttpRequest;
import com.galbelix.hc.Service.HubCompanionService;
import com.galbelix.hc.Service.ProcessMainClass;
import com.galbelix.hc.Service.Tasks.ServiceTaskConfirmEvents;
import com.galbelix.hc.Service.Tasks.ServiceTaskGetShipments;
import com.galbelix.hc.Service.Tasks.ServiceTaskProcessCommand;
import com.galbelix.hc.Service.Tasks.ServiceTaskRestart;
import com.galbelix.hc.Service.Tasks.ServiceTaskSyncSettings;
import com.galbelix.hc.Service.Tasks.ServiceTaskTrackEvents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {
    /**
     * Main-looper handler given to every task; the notification and task-removal tests idle the
     * main looper after acting, so that work posted there runs before they assert.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The service as Android creates it, with its timers stopped so the tests run its tasks. */
    private HubCompanionService service() {
        HubCompanionService service = Robolectric.buildService(HubCompanionService.class).create().get();
        service.reset();
        return service;
    }

    /**
     * Moves the given pending scans into the send queue by key, which is where the track task
     * picks them up.
     */
    private void queue(ScanItem... items) {
        for (ScanItem item : items)
            Scan.GetCurrent().addToQueue(item.getScanKey());
        // The whole temp list is cleared, not just the given items, so any other pending scan is
        // dropped as well.
        Scan.GetCurrent().temp.clear();
    }

    @Test
    public void sentScansGetEventIdsThenConfirmations() throws Exception {
        logIn("101");
        ScanItem item = addScan("385000123456780", 67, "Refused");
        queue(item);
        HubCompanionService service = service();

        new ServiceTaskTrackEvents(handler, service).run();
        // The id is 1 because this is the first event the gateway has been sent in the test.
        assertEquals(Long.valueOf(1), item.DatabaseID);
        assertTrue(Scan.GetCurrent().queued.isEmpty());
        // The key leaves queued and lands in unconfirmed, so confirmation is a second, separate
        // round trip.
        assertEquals(Arrays.asList(item.getScanKey()), Scan.GetCurrent().unconfirmed);

        new ServiceTaskConfirmEvents(handler, service).run();
        assertTrue(item.Confirmed);
        assertTrue(Scan.GetCurrent().unconfirmed.isEmpty());
    }

    @Test
    public void aRemovedSentScanDoesNotHoldUpTheConfirmations() throws Exception {
        logIn("101");
        ScanItem item = addScan("385000123456780", 40, null);
        ScanItem removed = addScan("385000987654320", 40, null);
        queue(item, removed);
        new ServiceTaskTrackEvents(handler, service()).run();
        Scan.GetCurrent().removeItem(removed);

        // A fresh service instance is used on purpose: the queues live in Scan.GetCurrent(), not
        // in the service, so they carry over between instances.
        new ServiceTaskConfirmEvents(handler, service()).run();
        assertTrue(item.Confirmed);
        assertTrue(Scan.GetCurrent().unconfirmed.isEmpty());
    }

    @Test
    public void onlyABatchIsSentAndOnlyHeldIdsAreConfirmed() throws Exception {
        logIn("101");
        // A batch size of 1 lets one track run send only the first queued scan, so the second gets
        // no DatabaseID.
        HCSettings.getSettings().BatchSizeQueued = 1;
        ScanItem first = addScan("385000123456780", 40, null);
        ScanItem second = addScan("385000987654320", 40, null);
        queue(first, second);
        new ServiceTaskTrackEvents(handler, service()).run();
        assertEquals(Long.valueOf(1), first.DatabaseID);
        assertNull(second.DatabaseID);

        second.DatabaseID = 99L;   // an id the gateway does not hold
        // The key is added to unconfirmed by hand so that id 99 goes into the confirm request. The
        // gateway confirms only ids it issued, so first is confirmed while second stays
        // unconfirmed and keeps its key in the list.
        Scan.GetCurrent().addUnconfirmed(second.getScanKey());
        new ServiceTaskConfirmEvents(handler, service()).run();
        assertTrue(first.Confirmed);
        assertFalse(second.Confirmed);
        assertEquals(Arrays.asList(second.getScanKey()), Scan.GetCurrent().unconfirmed);
    }

    @Test
    public void knownParcelsGetReceiverNameAndAddress() throws Exception {
        logIn("101");
        ScanItem known = addScan("385000123456780", 40, null);
        ScanItem unknown = addScan("385000123456790", 40, null);
        // The gateway knows the parcel ending 780 but not the one ending 790. The unknown one
        // simply gets no name, and noData is empty after the run.
        new ServiceTaskGetShipments(handler, service()).run();
        assertEquals("Marija Novak", known.Name);
        assertEquals("Ilica 10, Zagreb", known.Address);
        assertNull(unknown.Name);
        assertTrue(Scan.GetCurrent().noData.isEmpty());
    }

    @Test
    public void anUnknownGatewayHostIsAFailureNotAnEmptyReply() throws Exception {
        logIn("101");
        queue(addScan("385000123456780", 40, null));
        // The .invalid top-level domain is reserved and never resolves. Setting the api_url
        // preference to it makes both the direct request and processTrackEvents fail at the DNS
        // lookup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", "http://gateway.invalid").commit();
        assertEquals(HttpRequest.Result.FAIL, new HttpRequest().sendRequest("http://gateway.invalid/hc/command"));
        // The lookup failure has to surface as UnknownHostException, not as a reply with no
        // events, so the queue is not treated as sent.
        assertThrows(UnknownHostException.class, Scan::processTrackEvents);
    }

    @Test
    public void settingsAreKeptInStep() throws Exception {
        logIn("101");
        // A local value that differs from the gateway's must be overwritten by the sync with the
        // driver's gateway value, here 385.
        HCSettings.getSettings().LandNr = "999";
        new ServiceTaskSyncSettings(handler, service()).run();
        assertEquals("385", HCSettings.landNr());
    }

    @Test
    public void resetCommandEmptiesTheScans() throws Exception {
        // Commands are queued per device id, so the test sets the id under which the gateway holds
        // a reset command before the task asks for it.
        setDevice("7f3e0b9c2a6d1e45");
        logIn("101");
        addScan("385000123456780", 40, null);
        new ServiceTaskProcessCommand(handler, service()).run();
        // After the reset command both the scan data and the pending list are empty.
        assertNull(Scan.GetCurrent().Data);
        assertEquals(0, Scan.GetCurrent().GetTempCount());
    }

    @Test
    public void tasksDoNothingWhileNobodyIsLoggedIn() throws Exception {
        logIn("101");
        ScanItem item = addScan("385000123456780", 40, null);
        // Clearing the static user makes the app look logged out, so the task must leave the item
        // untouched.
        setStatic(User.class, "user", null);
        new ServiceTaskGetShipments(handler, service()).run();
        assertNull(item.Name);
    }

    @Test
    public void goneNotificationIsPostedAgain() throws Exception {
        logIn("101");
        HubCompanionService service = service();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Creating the service alone already posts the ongoing notification.
        assertEquals(HubCompanionService.ONGOING_NOTIFICATION_ID, manager.getActiveNotifications()[0].getId());
        manager.cancelAll();

        new ServiceTaskRestart(handler, service).run();
        // The notification comes back only once the main looper has run what the restart task
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(HubCompanionService.ONGOING_NOTIFICATION_ID, manager.getActiveNotifications()[0].getId());
        // reset() again, so that timers the restart task may have set going do not run on after
        // the test.
        service.reset();
    }

    @Test
    public void appStartsTheServiceAndARemovedServiceIsStartedAgain() {
        new ProcessMainClass().launchService(context);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HubCompanionService.class.getName(), started.getComponent().getClassName());

        HubCompanionService service = service();
        // A null intent is accepted. The restart request reaches the application as a new
        // started-service intent only after the main looper is idled.
        service.onTaskRemoved(null);
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HubCompanionService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void oldDayFoldersArePruned() throws Exception {
        // Takes the century digits of today's yyyyMMdd and adds 000101, so the folder name is in
        // the same format but always older than today.
        String old = MyDateTime.get_yyyyMMdd().substring(0, 2) + "000101";
        assertTrue(ProcessUtil.prepareFolders(new String[]{ProcessUtil.getAppName(), "scan", old}));
        assertTrue(LocalStore.getFile(ProcessUtil.getAppName() + "/scan/" + old + "/D100_Ana.json", true).exists());
        assertTrue(ProcessUtil.prepareFolders(new String[]{ProcessUtil.getAppName(), "scan", MyDateTime.get_yyyyMMdd()}));

        // startCommand is what triggers the pruning. reset() right after stops the timers without
        // stopping the prune.
        Robolectric.buildService(HubCompanionService.class).create().startCommand(0, 1).get().reset();
        File oldFolder = LocalStore.getFolder(ProcessUtil.getAppName() + "/scan/" + old, false);
        // The old folder is polled for rather than checked at once, because it disappears after
        // startCommand has returned.
        waitFor(() -> !oldFolder.exists());
        // Today's folder must survive the prune.
        assertTrue(LocalStore.getFolder(ProcessUtil.getAppName() + "/scan/" + MyDateTime.get_yyyyMMdd(), false).exists());
    }
}
