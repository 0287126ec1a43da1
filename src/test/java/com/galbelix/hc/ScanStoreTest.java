/*
 * Checks how pending scans reach storage. A scan is saved to a per-day JSON file named after the
 * driver ID and user name, and the next PIN login reloads it. A sent scan is backed up by the
 * tracking task when the settings ask for it, and a stored location reads back correctly under a
 * German locale. folder builds the dated folder path under the app name without creating it.
 */
package com.galbelix.hc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.MyDateTime;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.Classes.Utils.StoredLocation;
import com.galbelix.hc.Interface.LoginActivity;
import com.galbelix.hc.Service.HubCompanionService;
import com.galbelix.hc.Service.Tasks.ServiceTaskTrackEvents;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScanStoreTest extends AppTest {

    private static File folder(String kind) throws Exception {
        return LocalStore.getFolder(ProcessUtil.getAppName() + "/" + kind + "/" + MyDateTime.get_yyyyMMdd(), false);
    }

    @Test
    public void scansSurviveARestartAndTheNextLoginLoadsThem() throws Exception {
        logIn("101");
        addScan("385000123456780", 67, "Refused");
        // The file name is the driver ID, an underscore, then the user name; it is written off the
        // main thread, so its content is polled for.
        File saved = new File(folder("scan"), "D100_Ana Kovač.json");
        waitFor(() -> {
            try {
                return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("385000123456780");
            } catch (IOException e) {
                return false;
            }
        });

        // Clearing the statics as setUp does acts as a restart, so only the file can carry the
        // scan into the new login.
        setStatic(User.class, "user", null);
        setStatic(Scan.class, "instance", null);
        HCSettings.updateSettings(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputEditText) login.findViewById(R.id.InputPIN)).setText("1234");
        login.findViewById(R.id.ButtonSubmit).performClick();
        waitFor(login::isFinishing);

        // After reload, the key's additional part reads as lower-case refused, while the item
        // keeps Refused as entered.
        assertEquals("101^385000123456780^67^refused", Scan.GetCurrent().temp.get(0));
        assertEquals("Refused", Scan.GetCurrent().getItem("101^385000123456780^67^refused").AdditionalStatus);
    }

    @Test
    public void sentScansAreBackedUpWhenTheSettingsSaySo() throws Exception {
        logIn("101");   // DoBackup
        // With lastBackupTime at 0 a backup is due at once; the scan is also queued before the
        // tracking task runs.
        setStatic(Scan.class, "lastBackupTime", 0L);
        Scan.GetCurrent().addToQueue(addScan("385000123456780", 40, null).getScanKey());
        HubCompanionService service = Robolectric.buildService(HubCompanionService.class).create().get();
        service.reset();
        new ServiceTaskTrackEvents(new Handler(Looper.getMainLooper()), service).run();

        File backups = folder("backup");
        // the backup is written to a "_" file first and then renamed
        waitFor(() -> backups.exists() && backups.list().length == 1 && !backups.list()[0].startsWith("_"));
        // The backup name holds three two-digit groups and a three-digit group, then the driver ID
        // and user name.
        assertTrue(backups.list()[0].matches("\\d\\d_\\d\\d_\\d\\d_\\d{3}_D100_Ana Kovač\\.json"));
    }

    @Test
    public void aStoredLocationReadsBackAsWrittenInAnyLocale() {
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, so the round trip must not depend on the default
        // locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            StoredLocation read = new StoredLocation(new StoredLocation(45.81f, 15.98f, 5f, 120f, 90f, 1.5f, 1700000000000L, "gps").toString());
            assertEquals(45.81f, read.Latitude, 0.0001f);
            assertEquals(15.98f, read.Longitude, 0.0001f);
            assertEquals(1700000000000L, read.Time);
        } finally {
            // The default locale is restored even when an assertion fails, since later tests share
            // it.
            Locale.setDefault(locale);
        }
    }
}
