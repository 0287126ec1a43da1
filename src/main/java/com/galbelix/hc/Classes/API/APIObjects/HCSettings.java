package com.galbelix.hc.Classes.API.APIObjects;

import com.galbelix.hc.Classes.API.APIObjects.GW.CNStatus;
import com.galbelix.hc.logger.LogPriority;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings the gateway hands out. The static getters give defaults while no settings are
 * loaded or a value is missing.
 */
public class HCSettings {
    private static HCSettings settings;

    /** Depot key to depot name. */
    public LinkedHashMap<String, String> Depos;
    /** Depot keys this user may choose; empty or null means all. */
    public ArrayList<String> AvailableDepos;
    public LinkedHashMap<String, CNStatus> Statuses;
    /** Status ID as text to the additional texts of that status. */
    public LinkedHashMap<String, ArrayList<String>> AdditionalStatusText;
    public Integer KeepLogDays;
    public Boolean SendLogs;
    public LogPriority LogLevel;
    public Integer BatchSizeNoData;
    public Integer BatchSizeQueued;
    public Integer BatchSizeUnconfirmed;
    public Boolean DoBackup;
    /** Milliseconds between two backups. */
    public Long BackupInterval;
    public Integer KeepFilesDays;
    /** The country number every parcel code starts with. */
    public String LandNr;

    public static HCSettings getSettings() {
        return settings;
    }

    public static void updateSettings(HCSettings newSettings) {
        settings = newSettings;
    }

    private static <T> T get(T value, T fallback) {
        return value == null ? fallback : value;
    }

    /** The loaded settings, or empty ones while none are loaded. */
    private static HCSettings current() {
        return settings == null ? new HCSettings() : settings;
    }

    public static int keepLogDays() {
        return get(current().KeepLogDays, 7);
    }

    public static boolean sendLogs() {
        return get(current().SendLogs, true);
    }

    public static LogPriority getLogLevel() {
        return get(current().LogLevel, LogPriority.WARNING);
    }

    public static int getBatchSizeNoData() {
        return get(current().BatchSizeNoData, 20);
    }

    public static int getBatchSizeQueued() {
        return get(current().BatchSizeQueued, 20);
    }

    public static int getBatchSizeUnconfirmed() {
        return get(current().BatchSizeUnconfirmed, 20);
    }

    public static boolean doBackup() {
        return get(current().DoBackup, false);
    }

    public static long getBackupInterval() {
        return get(current().BackupInterval, 60000L);
    }

    public static int keepFilesDays() {
        return get(current().KeepFilesDays, 30);
    }

    public static String landNr() {
        return get(current().LandNr, "");
    }

    /**
     * The name of the depot with this key, or "" when there is none.
     */
    public static String getCenterName(String key) {
        Map<String, String> depos = current().Depos;
        if (depos == null || key == null)
            return "";
        return get(depos.get(key), "");
    }

    /**
     * The key of the depot with this name, or null when there is none.
     */
    public static String getCenterMandnr(String name) {
        Map<String, String> depos = current().Depos;
        if (depos == null)
            return null;
        for (Map.Entry<String, String> depot : depos.entrySet()) {
            if (depot.getValue().equals(name))
                return depot.getKey();
        }
        return null;
    }
}
