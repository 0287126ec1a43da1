/*
 * Uploads finished log files to the server and prunes old ones. doJob blocks overlapping runs
 * through the sending flag, and sendLogsToServer limits runs to one per 120 seconds. sendLogs
 * first deletes every file in the app files directory's "logs" folder. It then walks the
 * LocalStore log folder. Files past the retention period are deleted, and the file still being
 * written for its priority is skipped. Unsent files whose priority passes canSendLog are uploaded
 * and flagged 0x10, and flagged files more than a day old are removed.
 */
package com.galbelix.hc.logger;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.HCApplication;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendLog {
    /**
     * Shared by all callers; compareAndSet lets only one run hold it.
     */
    public static AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Starts one day back so the first run is not throttled.
     */
    public static LocalDateTime lastLogSent = LocalDateTime.now().minusDays(1);

    private static String TAG = "SendLog";
    public static void doJob() {
        try {
            // A rejected call returns inside the try, so it skips the reset below and cannot clear
            // the flag of the run already in progress.
            if (!sending.compareAndSet(false, true))
                return;
            sendLogsToServer();
        } catch (Exception ex) {

        }
        sending.set(false);
    }

    public static void sendLogs() {
        // Every regular file here is deleted, whatever its age or state.
        File oldFilesDir = HCApplication.getAppContext().getFilesDir();

        File oldDir = new File(oldFilesDir, "logs");

        if (oldDir.exists()) {
            File[] list = oldDir.listFiles();
            if (list != null) {
                for (File file : list) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }


        File dir =null;
        try {
            // Any failure leaves dir null and ends the run.
            dir = LocalStore.getFolder("/" + ProcessUtil.getAppName() + "/logs", true);
        } catch (Exception ex){

        }

        if (dir == null)
            return;
        if (!dir.exists())
            return;

        File[] files = dir.listFiles();


        for (int i = 0; i < files.length; i++) {
            File f = files[i];

            try {
                // Skips files under one second old and files whose creation time cannot be read.
                // Each file's own exception is swallowed, so one bad file does not stop the loop.
                if (f.exists() && f.isFile() && LogUtil.isOlderThan(f, 1)) {
                    if (LogUtil.isOlderThanDays(f, HCSettings.keepLogDays())) {
                        f.delete();
                    } else {


                        // Reads the priority from the third "_" field of the simple name. For
                        // example, "16-log_1000_ERROR_5.txt" becomes "log_1000_ERROR_5.txt" and
                        // gives ERROR. A name without that field throws and the file is skipped.
                        LogPriority priority = LogPriority.valueOf(LogUtil.getSimpleName(f).split("_")[2]);

                        // Skips the file currently in use for this priority. This call can also
                        // renew the name after ten minutes, which makes the older file eligible at
                        // once.
                        if (!Logger.getFilename(priority).toLowerCase(Locale.ROOT).contains(LogUtil.getSimpleName(f).toLowerCase(Locale.ROOT))) {


                            int currentFlags = LogUtil.getFlag(f);

                            // 0x10 marks an uploaded file; uploaded files more than a day old are
                            // deleted.
                            if ((currentFlags & 0x10) != 0
                                    && LogUtil.isOlderThanDays(f, 1)) {
                                f.delete();
                            }

                            if ((currentFlags & 0x10) == 0) {//Not sent yet

                                // Upload happens only when the configured level allows this
                                // priority and sending is switched on. A failed upload throws
                                // before markFile, so the file stays unflagged and is retried on a
                                // later run.
                                if (canSendLog(priority) && HCSettings.sendLogs()) {
                                    LogUtil.sendFile(ProcessUtil.LogUrl()  + "/cc/logs?apikey=" + ProcessUtil.ApiKey() + "&deviceid=" + ProcessUtil.getDeviceID(), f);
                                    LogUtil.markFile(f, 0x10);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Allows a priority at or above the configured level. For example, level WARNING allows
     * WARNING and ERROR but refuses INFO and DEBUG. Level DEBUG allows everything, and a level
     * matching no branch also returns true.
     */
    public static boolean canSendLog(LogPriority priority) {
        LogPriority LogLevel = HCSettings.getLogLevel();

        if (LogLevel == LogPriority.DEBUG)
            return true;

        if (LogLevel == LogPriority.INFO && priority == LogPriority.DEBUG)
            return false;

        if (LogLevel == LogPriority.WARNING && (priority == LogPriority.INFO || priority == LogPriority.DEBUG))
            return false;

        if (LogLevel == LogPriority.ERROR && (priority == LogPriority.WARNING || priority == LogPriority.INFO || priority == LogPriority.DEBUG))
            return false;
        return true;
    }

    private static void sendLogsToServer() {
        // Skips the run if less than 120 seconds have passed. The stamp is set before sending, so
        // even a failing run counts toward the wait.
        if (LocalDateTime.now().isBefore(lastLogSent.plusSeconds(120)))
            return;
        lastLogSent = LocalDateTime.now();

        sendLogs();
    }
}
