/*
 * Tests the log writer and uploader against the gateway stub. Entries are written as JSON,
 * separated by a comma and newline, into a file named by priority and version. Finished files are
 * uploaded into the stub's log folder and renamed locally with a prefix, and the settings' level
 * and send switch decide which files go.
 */
package com.galbelix.hc;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.logger.LogPriority;
import com.galbelix.hc.logger.Logger;
import com.galbelix.hc.logger.SendLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogTest extends AppTest {

    /** A log file of an earlier run; SendLog passes over files made within the last second. */
    private File logFile(String name) throws Exception {
        // The file sits in the logs folder under the app name, created on request, and holds one
        // fixed entry that the upload test compares byte for byte.
        File f = LocalStore.getFile("/" + ProcessUtil.getAppName() + "/logs/" + name, true);
        Files.write(f.toPath(), "{\"message\":\"old\"}".getBytes(StandardCharsets.UTF_8));
        // Using 1100 ms rather than exactly 1000 keeps the file clearly outside the one-second
        // window.
        Thread.sleep(1100);
        return f;
    }

    @Test
    public void messagesAreWrittenAsJsonPerPriority() throws Exception {
        Logger.Log("Test", "first", null, LogPriority.INFO);
        Logger.Log("Test", "second", null, LogPriority.INFO);
        File f = LocalStore.getFile(Logger.getFilename(LogPriority.INFO), false);
        // The name holds digits, the priority, and the build's version name.
        assertTrue(f.getName().matches("log_\\d+_INFO_" + BuildConfig.VERSION_NAME + "\\.txt"));
        // Splitting into exactly two entries means entries are joined by comma-newline, with no
        // separator after the last.
        String[] entries = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split(",\n");
        assertEquals(2, entries.length);
        JsonObject first = JsonParser.parseString(entries[0]).getAsJsonObject();
        assertEquals("first", first.get("message").getAsString());
        // Each entry carries the device ID set in setUp as UID, and a time that
        // LocalDateTime.parse accepts in ISO local form; otherwise parse throws.
        assertEquals(DEVICE, first.get("UID").getAsString());
        LocalDateTime.parse(first.get("time").getAsString());
    }

    @Test
    public void finishedFilesAreUploadedAndMarkedSent() throws Exception {
        Logger.Log("Test", "current file", null, LogPriority.ERROR);
        File current = LocalStore.getFile(Logger.getFilename(LogPriority.ERROR), false);
        File finished = logFile("log_1700000000_ERROR_2.3.txt");
        // The last send is set a day back so that a recent send does not hold doJob back.
        SendLog.lastLogSent = LocalDateTime.now().minusDays(1);

        SendLog.doJob();
        assertEquals("{\"message\":\"old\"}", new String(Files.readAllBytes(new File(gatewayLogs, finished.getName()).toPath()), StandardCharsets.UTF_8));
        assertFalse(finished.exists());
        // After upload, the local file is renamed with the prefix 16- rather than deleted.
        assertTrue(new File(finished.getParent(), "16-" + finished.getName()).exists());
        assertTrue("the file in use stays", current.exists());
        assertFalse(new File(gatewayLogs, current.getName()).exists());
        // Compressing an empty array still yields a valid gzip stream whose first read is end of
        // stream, -1.
        assertEquals("an empty body compresses too", -1, new GZIPInputStream(new ByteArrayInputStream(LocalStore.compressBlockG(new byte[0]))).read());
    }

    @Test
    public void logLevelAndSendSwitchAreHonoured() throws Exception {
        logIn("101");   // LogLevel INFO
        File debug = logFile("log_1700000000_DEBUG_2.3.txt");
        SendLog.sendLogs();
        // A DEBUG file, below the INFO level, stays unsent.
        assertTrue("below the level: kept unsent", debug.exists());

        // With sending switched off, even an ERROR file above the level stays local and never
        // reaches the stub.
        HCSettings.getSettings().SendLogs = false;
        File error = logFile("log_1700000001_ERROR_2.3.txt");
        SendLog.sendLogs();
        assertTrue("sending switched off", error.exists());
        assertFalse(new File(gatewayLogs, error.getName()).exists());
    }

    @Test
    public void levelFilter() {
        HCSettings.updateSettings(new HCSettings());
        HCSettings.getSettings().LogLevel = LogPriority.WARNING;
        // canSendLog lets through the set level and above: with WARNING, INFO is refused while
        // WARNING and ERROR pass, and with DEBUG as the level, DEBUG passes.
        assertFalse(SendLog.canSendLog(LogPriority.INFO));
        assertTrue(SendLog.canSendLog(LogPriority.WARNING));
        assertTrue(SendLog.canSendLog(LogPriority.ERROR));
        HCSettings.getSettings().LogLevel = LogPriority.DEBUG;
        assertTrue(SendLog.canSendLog(LogPriority.DEBUG));
    }
}
