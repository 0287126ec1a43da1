/*
 * Static logger that writes every message as JSON into a file chosen per priority and usually also
 * echoes it to logcat. Each Log overload turns an optional exception into stack-trace text, builds
 * a LogMessage and hands it to writeToDisk under lockObject. writeToDisk asks getFilename for that
 * priority's file, which keeps one name for ten minutes and then starts a new one, so files
 * rotate. Entries in a file are separated by ",\n" with no enclosing brackets. Messages also sit
 * briefly in an in-memory queue until they are written and five minutes old. Synchronized blocks
 * nest on the same lock, which Java allows because monitors are reentrant.
 */
package com.galbelix.hc.logger;

import android.util.Log;

import com.google.gson.Gson;
import com.galbelix.hc.Classes.API.GsonHelper;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.HashMap;

public class Logger {
    public static String TAG = "Logger";
    /**
     * Oldest entries first; writeToDisk adds at the tail and trims from the head.
     */
    private static ArrayDeque<LogMessage> _log = new ArrayDeque<>();
    private static final Object lockObject = new Object();
    /**
     * One cached name and creation time per priority, shared by all writers under lockObject.
     */
    private static HashMap<LogPriority, FileNameType> filenames = new HashMap<>();


    /**
     * Uses priority ERROR and category GENERAL, and always echoes at error level.
     */
    public static void Log(String TAG, String message) {
        LogMessage mess = new LogMessage(TAG, message);
        synchronized (lockObject) {
            writeToDisk(mess);
        }
        try {
            Log.e(TAG, message);
        } catch (Exception ex) {

        }

    }

    /**
     * A null exception gives an empty stack-trace string. If building or writing fails, a "Failed
     * to log" line goes through the two-argument overload instead.
     */
    public static void Log(String TAG, String message, Exception e) {

        try {
            StringWriter sw = new StringWriter();
            if (e != null) {
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.flush();
            }
            LogMessage mess = new LogMessage(TAG, message, sw.toString());
            synchronized (lockObject) {
                writeToDisk(mess);
            }
        } catch (Exception ex) {
            Log(TAG, "Failed to log - " + ex.getMessage());
        }
        try {
            Log.e(TAG, message);
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike the other overloads, this one and the Throwable version below do not echo to logcat.
     */
    public static void Log(String TAG, String message, Exception e, LogPriority priority) {

        try {
            StringWriter sw = new StringWriter();
            if (e != null) {
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.flush();
            }
            LogMessage mess = new LogMessage(TAG, message, sw.toString(), priority);
            synchronized (lockObject) {
                writeToDisk(mess);
            }
        } catch (Exception ex) {
            Log(TAG, "Failed to log - " + ex.getMessage());
        }
    }


    /**
     * Takes Throwable, so Errors as well as Exceptions can be logged with a priority.
     */
    public static void Log(String TAG, String message, Throwable e, LogPriority priority) {

        try {
            StringWriter sw = new StringWriter();
            if (e != null) {
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.flush();
            }
            LogMessage mess = new LogMessage(TAG, message, sw.toString(), priority);
            synchronized (lockObject) {
                writeToDisk(mess);
            }
        } catch (Exception ex) {
            Log(TAG, "Failed to log - " + ex.getMessage());
        }
    }

    public static void Log(String TAG, String message, Exception e, LogCategory category) {

        try {
            StringWriter sw = new StringWriter();
            if (e != null) {
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.flush();
            }
            LogMessage mess = new LogMessage(TAG, message, sw.toString(), category);
            synchronized (lockObject) {
                writeToDisk(mess);
            }
        } catch (Exception ex) {
            Log(TAG, "Failed to log - " + ex.getMessage());
            // When logging fails, this returns before the logcat echo, so only the fallback line
            // is printed.
            return;
        }
        try {
            Log.e(TAG, message);
        } catch (Exception ex) {

        }
    }

    public static void Log(String TAG, String message, Exception e, LogPriority priority, LogCategory category) {

        try {
            StringWriter sw = new StringWriter();
            if (e != null) {
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sw.flush();
            }
            LogMessage mess = new LogMessage(TAG, message, sw.toString(), priority, category);
            synchronized (lockObject) {
                writeToDisk(mess);
            }
            // Chooses the logcat level from the priority: ERROR to Log.e, WARNING to Log.w, and
            // INFO or DEBUG to Log.d.
            if (mess.priority == LogPriority.ERROR)
                try {
                    Log.e(TAG, message);
                } catch (Exception ex) {

                }
            if (mess.priority == LogPriority.WARNING)
                try {
                    Log.w(TAG, message);
                } catch (Exception ex) {

                }
            if (mess.priority == LogPriority.INFO || mess.priority == LogPriority.DEBUG)
                try {
                    Log.d(TAG, message);
                } catch (Exception ex) {

                }


        } catch (Exception ex) {
            Log(TAG, "Failed to log - " + ex.getMessage());
        }
    }

    /**
     * Returns the cached name while it is under ten minutes old; otherwise it builds
     * "/<app>/logs/log_<epochSeconds>_<PRIORITY>_<version>.txt". For example, a WARNING name made
     * at epoch second 1000 is returned again nine minutes later, and a call eleven minutes later
     * yields a name with the new epoch.
     */
    public static String getFilename(LogPriority priority) {
        synchronized (lockObject) {
            FileNameType ft = null;
            if (filenames.containsKey(priority))
                ft = filenames.get(priority);

            if (ft == null)
                ft = new FileNameType();

            boolean renewFilename = false;
            // Renews when there is no name yet, no time yet, or the time is more than ten minutes
            // old.
            if (ft._fileName == null || ft._filenameTime == null || LocalDateTime.now().minusMinutes(10).isAfter(ft._filenameTime))
                renewFilename = true;

            if (!renewFilename)
                return ft._fileName;

            // The time is stamped before the name is built. If building fails, the previous name
            // (null on first use) is kept and returned until the next renewal.
            ft._filenameTime = LocalDateTime.now();
            try {
                // Called only for its side effect; its return value is not used.
                LocalStore.getFolder("logs", true);

                ZoneId zoneId = ZoneId.systemDefault();
                long epoch = ft._filenameTime.atZone(zoneId).toEpochSecond();

                ft._fileName = "/" + ProcessUtil.getAppName() + "/logs/log_" + epoch + "_" + priority + "_" + ProcessUtil.getVersion() + ".txt";
            } catch (Exception e) {
                // To logcat only: logging this to a file would need a file name again.
                Log.e("Logger", "Failed to get log folder", e);
            }

            if (filenames.containsKey(priority))
                filenames.replace(priority, ft);
            else
                filenames.put(priority, ft);
            return ft._fileName;
        }

    }

    /**
     * Queues the item, then opens the priority's current file through LocalStore.getFile and
     * appends the JSON. The first entry in an empty file has no separator, and later ones are
     * preceded by ",\n". Failures go only to logcat, so callers never see an exception from here.
     */
    public static void writeToDisk(LogMessage item) {


        try {
            _log.add(item);
            synchronized (lockObject) {
                File file = LocalStore.getFile(getFilename(item.priority), true);
                boolean isempty = true;
                FileOutputStream fo;
                // A non-empty file is opened for appending. An empty one is opened without append,
                // which makes no difference because there is nothing to overwrite.
                if (file.length() > 0) {

                    fo = new FileOutputStream(file.getAbsolutePath(), true);
                    isempty = false;
                } else
                    fo = new FileOutputStream(file.getAbsolutePath(), false);

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fo, "UTF-8");
                try {
                    Gson gson = GsonHelper.getGson();

                    // The writtenToFile guard means an entry passed in twice is written only once.
                    if (item.writtenToFile == false) {
                        if (isempty)
                            outputStreamWriter.write(gson.toJson(item));
                        else
                            outputStreamWriter.write(",\n" + gson.toJson(item));
                    }
                    item.writtenToFile = true;
                } finally {
                    outputStreamWriter.close();
                }
            }
        } catch (Exception ex) {
            try {
                Log.e(TAG, "Writing to log failed!", ex);
            } catch (Exception e) {

            }
        }

        //Clean previous items if they are already logged
        try {
            // Drops entries from the head while the head is both written and more than five
            // minutes old. It stops at the first recent or unwritten entry, so anything newer
            // behind it stays even if already written.
            while (_log.peek().time.isBefore(LocalDateTime.now().minusMinutes(5)) && _log.peek().writtenToFile)
                _log.pop();
        } catch (Exception ex) {
            try {
                Log.e(TAG, "Clearing log failed!", ex);
            } catch (Exception e) {

            }
        }


    }
}
