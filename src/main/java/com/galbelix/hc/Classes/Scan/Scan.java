/*
 * Keeps one shared, in-memory record of a user's and driver's cargo scans, grouped by center and
 * then by cargo ID, along with key lists that track each scan's progress toward the server. Scans
 * enter through addItem, which files the scan and adds its key to temp, current, noData and
 * scanIndex. Keys move from queued to unconfirmed when processTrackEvents gets database IDs back,
 * and processConfirmEvents later drops them through MarkConfirmed. All of this state is guarded by
 * lockObject, and GetCurrent(user, driverID) must run before the no-argument GetCurrent, save or a
 * backup see an instance. State is written as JSON on background threads: the main file is written
 * under a temporary name and then renamed, and timestamped backups are throttled and limited to
 * one writer at a time.
 */
package com.galbelix.hc.Classes.Scan;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.API.APIObjects.Processing.HCEventRequest;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCConfirmEventsResult;
import com.galbelix.hc.Classes.API.APIResults.Processing.HCProcessEventsResult;
import com.galbelix.hc.Classes.API.GsonHelper;
import com.galbelix.hc.Classes.MyDateTime;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.Enums.GatewayAPIResultStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Scan {

    private static final String TAG = "Scan";
    /**
     * The single shared Scan; it stays null until GetCurrent(user, driverID) runs, and load or
     * SetCurrent can replace it.
     */
    private static Scan instance;
    /**
     * Static monitor shared by every instance and by the static save, so mutation, serialization
     * and file swaps cannot interleave.
     */
    private static final Object lockObject = new Object();
    /**
     * One permit; each backup thread tries it with zero wait, so a backup that starts while
     * another is writing returns without writing anything.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    /**
     * DriverId and User together name the save file, and save does nothing while either is null or
     * empty.
     */
    public String DriverId;
    public String User;

    //region Scan data
    public LinkedTreeMap<String, LinkedTreeMap<String, ArrayList<ScanItem>>> Data = new LinkedTreeMap<>();
    //endregion

    //region Index of all scan keys, in insertion order
    public LinkedHashSet<String> scanIndex = new LinkedHashSet<>();
    //endregion

    //region Caches (contains only keys)
    public ArrayList<String> temp;
    /**
     * Keys added by addToQueue that are waiting to be sent; addUnconfirmed takes a key out again.
     */
    public ArrayList<String> queued;
    /**
     * Every added key lands here; in this class only removeItem takes keys out.
     */
    public ArrayList<String> noData;
    /**
     * Keys that were sent and given a DatabaseID; MarkConfirmed removes them.
     */
    public ArrayList<String> unconfirmed;
    /**
     * Filled by addItem and emptied only by removeItem.
     */
    public ArrayList<String> current;
    //endregion

    //region To clear all cargo (DANGEROUS)
    public void resetAll() {
        // Later adds recreate each structure lazily; triggerSave then writes the nulled state, so
        // the saved file loses everything too.
        temp = null;
        queued = null;
        noData = null;
        unconfirmed = null;
        current = null;
        Data = null;
        scanIndex = null;
        triggerSave();
    }
    //endregion

    //region To remove scanned cargo
    public void removeItem(ScanItem item)
    {
        removeItem(item.getScanKey());
    }
    public void removeItem(String key) {
        synchronized (lockObject) {
            // A key is "center^cargo^status^additional", so for example "zg^123^1^x" gives center
            // "zg" and cargo "123"; a key without a caret yields one group, and reading groups[1]
            // throws ArrayIndexOutOfBoundsException.
            String[] groups = ScanItem.parseKey(key);
            String center = groups[0];
            String cargoID = groups[1];
            if (Data == null) return;
            if (!Data.containsKey(center)) return;
            if (!Data.get(center).containsKey(cargoID)) return;
            // The search runs from the end, so only the newest matching scan is removed, and each
            // cache loses just one occurrence of the key.
            int i = Data.get(center).get(cargoID).size() - 1;
            ArrayList<ScanItem> scans = Data.get(center).get(cargoID);
            while (i >= 0) {
                ScanItem s = scans.get(i);
                if (s.getScanKey().equals(key)) {
                    scans.remove(i);
                    if (noData != null) {
                        noData.remove(key);
                    }
                    if (current != null) {
                        current.remove(key);
                    }
                    if (temp != null) {
                        temp.remove(key);
                    }
                    if (queued != null) {
                        queued.remove(key);
                    }
                    if (unconfirmed != null) {
                        unconfirmed.remove(key);
                    }
                    if (scanIndex != null) {
                        scanIndex.remove(key);
                    }
                    // An emptied cargo list is dropped, but its center map stays even when it
                    // becomes empty.
                    if (scans.size() == 0) {
                        Data.get(center).remove(cargoID);
                    }
                    break;
                }
                i--;
            }
        }
    }
    //endregion

    //region To check whether cargo is scanned or not
    public boolean containsItem(ScanItem item) {
        synchronized (lockObject) {
            // The index is recreated if resetAll or a load left it null; membership goes by key
            // alone, so scans with the same center, cargo, status and additional status count as
            // one.
            if (scanIndex == null) {
                scanIndex = new LinkedHashSet<>();
            }
            return scanIndex.contains(item.getScanKey());
        }
    }
    //endregion

    //region To retrieve full scan item
    public ScanItem getItem(String key) {
        // This uses the same lookup as removeItem and returns the newest matching scan, or null
        // when the center, the cargo or the key is missing.
        synchronized (lockObject) {
            String[] groups = ScanItem.parseKey(key);
            String center = groups[0];
            String cargoID = groups[1];
            if (Data == null) return null;
            if (!Data.containsKey(center)) return null;
            if (!Data.get(center).containsKey(cargoID)) return null;
            int i = Data.get(center).get(cargoID).size() - 1;
            ArrayList<ScanItem> scans = Data.get(center).get(cargoID);
            while (i >= 0) {
                ScanItem s = scans.get(i);
                if (s.getScanKey().equals(key)) {
                    return s;
                }
                i--;
            }
            return null;
        }
    }
    //endregion

    //region To add item
    public void addItem(ScanItem item) {
        // Nothing stops duplicates: adding the same item twice appends it twice to its list and to
        // each list cache, while scanIndex, being a set, holds the key once.
        synchronized (lockObject) {
            if (Data == null) {
                Data = new LinkedTreeMap<>();
            }
            if (!Data.containsKey(item.Center)) {
                Data.put(item.Center, new LinkedTreeMap<>());
            }
            if (!Data.get(item.Center).containsKey(item.CargoID)) {
                Data.get(item.Center).put(item.CargoID, new ArrayList<>());
            }
            Data.get(item.Center).get(item.CargoID).add(item);
            {
                String key = item.getScanKey();
                if (temp == null) {
                    temp = new ArrayList<>();
                }
                temp.add(key);
                if (current == null) {
                    current = new ArrayList<>();
                }
                current.add(key);
                if (noData == null) {
                    noData = new ArrayList<>();
                }
                noData.add(key);
                if (scanIndex == null) {
                    scanIndex = new LinkedHashSet<>();
                }
                scanIndex.add(key);
            }
        }
        // This runs after the lock is released; save takes the lock itself on its own thread.
        triggerSave();
    }
    //endregion

    //region Triggers Scan save
    public static void triggerSave() {
        // Each call starts a new thread, so saves can finish in any order; each one serializes the
        // instance at the moment it gets the lock, and failures are only recorded.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    save();
                } catch (Exception e) {
                    ProcessUtil.recordException(e, TAG);
                }
            }
        });
        th.start();
    }
    //endregion

    //region Caches

    //region To count Temp cache
    public int GetTempCount()
    {
        if (temp == null) return 0;
        return temp.size();
    }
    //endregion
    //region To get items without data
    public ArrayList<String> GetWithoutData() {
        // Up to the batch size of keys is copied from the front in insertion order without
        // removing them; for example, with a batch of 50 and 120 keys it returns the first 50.
        // Because the size check follows the add, a batch size of zero or less still returns one
        // key.
        int maxItems = HCSettings.getBatchSizeNoData();
        ArrayList<String> keys = new ArrayList<>();
        if (noData == null) return keys;
        for (String key : noData) {
            keys.add(key);
            if (keys.size() >= maxItems) break;
        }
        return keys;
    }
    //endregion

    //region To get items to queue
    public ArrayList<String> GetQueued() {
        // Keys are taken by the same front-first rule as GetWithoutData, and they stay in queued
        // until addUnconfirmed removes them.
        int maxItems = HCSettings.getBatchSizeQueued();
        ArrayList<String> keys = new ArrayList<>();
        if (queued == null) return keys;
        for (String key : queued) {
            keys.add(key);
            if (keys.size() >= maxItems) break;
        }
        return keys;
    }
    //endregion

    //region To get unconfirmed items
    public ArrayList<String> GetUnconfirmed() {
        // Keys are taken by the same front-first rule as GetWithoutData, and they stay until
        // MarkConfirmed removes them.
        int maxItems = HCSettings.getBatchSizeUnconfirmed();
        ArrayList<String> keys = new ArrayList<>();
        if (unconfirmed == null) return keys;
        for (String key : unconfirmed) {
            keys.add(key);
            if (keys.size() >= maxItems) break;
        }
        return keys;
    }
    //endregion

    //region To clean temp cache
    public void CleanupTemp() {
        synchronized (lockObject) {
            if (temp == null) return;
            // The loop iterates over a copy because removeItem removes entries from temp;
            // re-entering lockObject inside removeItem works because Java monitors are reentrant.
            ArrayList<String> keys = new ArrayList<String>(temp);
            for (String key : keys) {
                removeItem(key);
            }
        }
    }
    //endregion

    //region To add cargo to queued cache
    public void addToQueue(String key) {
        synchronized (lockObject) {
            if (queued == null) {
                queued = new ArrayList<>();
            }
            // The key is not checked against existing entries, so queuing it twice sends it twice.
            queued.add(key);
        }
    }
    //endregion

    //region To add cargo to unconfirmed cache
    public void addUnconfirmed(String key) {
        synchronized (lockObject) {
            // The key moves out of queued so that the next GetQueued does not send it again.
            if (queued != null) {
                queued.remove(key);
            }
            if (unconfirmed == null) {
                unconfirmed = new ArrayList<>();
            }
            unconfirmed.add(key);
        }
    }
    //endregion

    //region To mark cargo as confirmed
    public void MarkConfirmed(String key) {
        // getItem takes the lock itself; the key leaves only unconfirmed, and the scan stays in
        // Data and in the other caches.
        ScanItem item = getItem(key);
        synchronized (lockObject) {
            if (item != null) {
                item.Confirmed = true;
            }
            if (unconfirmed != null) {
                unconfirmed.remove(key);
            }
        }
    }
    //endregion

    //endregion

    //region To get Scan instance
    public static Scan GetCurrent(String user, String driverID) {
        // The first call loads the pair's file, and an empty Scan is created when the file is
        // absent or loading fails; User and DriverId are then set over any loaded values. Once an
        // instance exists, calls with another user or driver get it back unchanged.
        synchronized (lockObject) {
            if (instance == null) {
                try {
                    load(user, driverID);
                } catch (Exception e) {
                    ProcessUtil.recordException(e, TAG);
                } finally {
                    if (instance == null) {
                        instance = new Scan();
                    }
                }
                instance.User = user;
                instance.DriverId = driverID;
            }
            return instance;
        }
    }

    /**
     * The in-memory instance is discarded without being saved, the new pair's file is loaded, and
     * the result is saved under the new names.
     */
    public static void SetCurrent(String user, String driverID) {
        synchronized (lockObject) {
            instance = null;
        }
        GetCurrent(user, driverID);
        triggerSave();
    }

    /**
     * No lock is taken; this returns null until the two-argument GetCurrent has run.
     */
    public static Scan GetCurrent() {
        return instance;
    }
    //endregion

    //region Folder preparation
    private static String[] getPath() throws Exception {
        // The folder is the app name, then "scan", then the MyDateTime.get_yyyyMMdd() value, so
        // load finds a saved file only when that value matches the one used when it was saved.
        String[] path = new String[]{ProcessUtil.getAppName(), "scan", MyDateTime.get_yyyyMMdd()};
        if (!ProcessUtil.prepareFolders(path)) {
            throw new Exception("Failed to prepare folder for scan");
        }
        return path;
    }
    //endregion

    //region Backup folder preparation
    private static String[] getBackupPath() throws Exception {
        String[] path = new String[]{ProcessUtil.getAppName(), "backup", MyDateTime.get_yyyyMMdd()};
        if (!ProcessUtil.prepareFolders(path)) {
            throw new Exception("Failed to prepare folder for backup");
        }
        return path;
    }
    //endregion

    //region Save / Load
    public static void save() throws Exception {
        // The whole save runs under the lock, so no scan changes while it is serialized and the
        // files are swapped.
        synchronized (lockObject) {
            if (instance == null) return;
            if (ProcessUtil.isNullOrEmpty(instance.User)) return;
            if (ProcessUtil.isNullOrEmpty(instance.DriverId)) return;
            String fnTemp;
            String fnOriginal;
            String path = String.join("/", getPath());
            // The data is written under an underscore-prefixed name and then renamed over the real
            // name, so a failed write leaves the previous file intact.
            fnTemp = path + "/_" + instance.DriverId + "_" + instance.User + ".json";
            fnOriginal = path + "/" + instance.DriverId + "_" + instance.User + ".json";
            File f = LocalStore.getFile(fnTemp, true);
            Gson gson = new Gson();
            // Gson writes every instance field, including User, DriverId and all caches; static
            // fields are left out.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
            try {
                String str = gson.toJson(instance);
                if(str != null)
                {
                    out.write(str);
                    out.flush();
                }
            } finally {
                out.close();
            }
            // The old file is deleted before the rename, so between these steps no main file
            // exists.
            File fo = LocalStore.getFile(fnOriginal, true);
            if (fo.exists()) {
                fo.delete();
            }
            fo = LocalStore.getFile(fnOriginal, true);
            f.renameTo(fo);
        }
    }

    private static void load(String user, String driverId) throws Exception {
        // With an empty user, or when the file is absent, instance is left as it is and GetCurrent
        // creates an empty one.
        if (ProcessUtil.isNullOrEmpty(user)) return;
        File f;
        String path = String.join("/", getPath());
        f = LocalStore.getFile(path + "/" + driverId + "_" + user + ".json", false);
        if (f.exists()) {
            BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8));
            try {
                StringBuilder sb = new StringBuilder();
                String s;
                // readLine strips line breaks; Gson's default output has none, so joining the
                // lines reproduces the JSON.
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                }
                Gson gson = GsonHelper.getGson();
                // This replaces instance wholesale, and fields missing from the JSON stay null;
                // the methods above recreate caches lazily when they find null.
                instance = gson.fromJson(sb.toString(), Scan.class);
            } finally {
                br.close();
            }
        }
    }
    //endregion

    //region Backups
    private static Long lastBackupTime = 0L;

    //region Save backup
    public static void saveBackup() {
        // Backups are throttled: with an interval of 60000 and the last backup at 1000000, a call
        // at 1030000 returns because 30000 is less than 60000. lastBackupTime is set only after a
        // backup succeeds, so a failed backup is retried on the next call.
        if(!HCSettings.doBackup()) return;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackupTime < HCSettings.getBackupInterval()) return;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A zero wait means that if another backup holds the permit, this thread ends
                    // at once.
                    if (!semaphore.tryAcquire(0, TimeUnit.MILLISECONDS)) return;
                } catch (Exception ignore) {}
                Writer out = null;
                try{
                    Gson gson = new Gson();
                    String path = String.join("/", getBackupPath());
                    // Each name includes the time to the millisecond, so every backup creates a
                    // new file and earlier ones are kept; the two names are formatted separately
                    // and can differ.
                    String fnTemp = path + "/_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH_mm_ss_SSS")) + "_" + instance.DriverId + "_" + instance.User + ".json";
                    String fnOriginal = path + "/" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH_mm_ss_SSS")) + "_" + instance.DriverId + "_" + instance.User + ".json";
                    File f = LocalStore.getFile(fnTemp, true);
                    out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(f.toPath()), StandardCharsets.UTF_8));
                    String str;
                    // Only serialization holds the lock; disk writes happen outside it, so adding
                    // scans is not held up by file I/O.
                    synchronized (lockObject) {
                        str = gson.toJson(instance);
                    }
                    if(str != null)
                    {
                        out.write(str);
                        out.flush();
                    }
                    out.close();

                    File fo = LocalStore.getFile(fnOriginal, true);
                    if (fo.exists()) {
                        fo.delete();
                    }
                    fo = LocalStore.getFile(fnOriginal, true);
                    f.renameTo(fo);
                    lastBackupTime = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    ProcessUtil.recordException(e, TAG);
                }
                finally {
                    // Releasing the permit is tried up to 5 times, with a 100 ms sleep after each
                    // failure.
                    int attempts = 0;
                    while (attempts < 5) {
                        try {
                            semaphore.release();
                            break;
                        } catch (Exception e) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {}
                            ProcessUtil.recordException(e, TAG);
                        }
                        attempts++;
                    }
                    try {
                        // This second close covers a failure before the close in the try; closing
                        // a Writer that is already closed has no effect.
                        if(out != null)
                        {
                            out.close();
                        }
                    }
                    catch (Exception ignored){}
                }
            }
        });
        th.start();
    }
    //endregion
    //endregion

    //region Process track events
    public static boolean processTrackEvents() throws Exception {
        // Returns false only when the gateway call fails or reports a status other than OK; empty
        // work counts as success, and exceptions thrown while building the payload reach the
        // caller.
        Scan scan = Scan.GetCurrent();
        if (scan == null) return true;
        if (scan.Data == null) return true;

        ArrayList<String> data = scan.GetQueued();
        ArrayList<HCEventRequest> payload = new ArrayList<>();
        for (String key : data) {
            ScanItem item = scan.getItem(key);
            HCEventRequest request = new HCEventRequest();
            MyDateTime dt = new MyDateTime(item.ScanTime.longValue());
            request.EventDate = dt.getTextWithOffset("dd.MM.yyyy");
            request.EventTime = dt.getTextWithOffset("HH:mm:ss");
            request.EventText = item.AdditionalStatus;
            // Status is sent as the text of its number, so Status 1 becomes "1".
            request.EventType = item.Status.toString();
            request.EventLocation = item.Center;
            request.EventUser = scan.User;
            request.FullCargoID = item.CargoID;
            payload.add(request);
        }

        if (payload.isEmpty()) return true;

        HCProcessEventsResult res = APIHelper.ProcessEvents(payload);

        // A failed or non-OK response leaves every key in queued for the next call.
        if (res == null || res.status.intValue() != GatewayAPIResultStatus.OK.code.intValue()) return false;

        if (res.Data == null || res.Data.isEmpty()) return true;

        // res.Data maps cargo ID to database ID and is matched by the cargo part of each key, so
        // all scans of one cargo in the batch get the same ID. A failure on one key is recorded
        // and skipped so the other keys still move.
        for (String key : data) {
            try {
                String[] groups = ScanItem.parseKey(key);
                String cargoID = groups[1];
                if (res.Data.containsKey(cargoID)) {
                    Long id = res.Data.get(cargoID);
                    ScanItem item = scan.getItem(key);
                    item.DatabaseID = id;
                    scan.addUnconfirmed(key);
                }
            }
            catch (Exception ex)
            {
                ProcessUtil.recordException(ex, TAG);
            }
        }

        // The main file is saved before the throttled backup is attempted.
        Scan.triggerSave();
        Scan.saveBackup();
        return true;
    }
    //endregion

    //region Confirm events
    public static boolean processConfirmEvents() throws Exception {
        // Follows the same pattern as processTrackEvents, sending the DatabaseIDs of up to one
        // batch of unconfirmed keys.
        Scan scan = Scan.GetCurrent();
        if (scan == null) return true;
        if (scan.Data == null) return true;

        ArrayList<String> data = scan.GetUnconfirmed();
        ArrayList<Long> payload = new ArrayList<>();
        for (String key : data) {
            ScanItem item = scan.getItem(key);
            payload.add(item.DatabaseID);
        }

        if (payload.isEmpty()) return true;

        HCConfirmEventsResult res = APIHelper.ConfirmEvents(payload);

        if (res == null || res.status.intValue() != GatewayAPIResultStatus.OK.code.intValue()) return false;

        if (res.Data == null || res.Data.isEmpty()) return true;

        for (String key : data) {
            try {
                ScanItem item = scan.getItem(key);
                // A key is confirmed only when its DatabaseID appears in the response with a
                // non-null value; other keys stay unconfirmed for the next call.
                if (res.Data.containsKey(item.DatabaseID)) {
                    if (res.Data.get(item.DatabaseID) != null) {
                        scan.MarkConfirmed(key);
                    }
                }
            }
            catch (Exception ex)
            {
                ProcessUtil.recordException(ex, TAG);
            }
        }

        Scan.triggerSave();
        Scan.saveBackup();
        return true;
    }
    //endregion
}
