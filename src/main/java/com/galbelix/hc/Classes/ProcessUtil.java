/*
 * Static helpers that all reach Android through the application context kept by HCApplication.
 * They work only after HCApplication.onCreate has run. They cover device identity, the gateway
 * address and key, logging of exceptions, folders, the keyboard, the login check, the scanner
 * choice stored in the default shared preferences, and device detection. Device detection works
 * from the build's manufacturer and model, or from an installed scanner package.
 */
package com.galbelix.hc.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galbelix.hc.BuildConfig;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.R;
import com.galbelix.hc.logger.LogPriority;
import com.galbelix.hc.logger.Logger;

import java.io.File;

/**
 * Static helpers shared by the screens, the service and the logger.
 */
public class ProcessUtil {
    /**
     * Preference key under which SetSelectedScannerType stores the scanner choice and
     * GetSelectedScannerType reads it.
     */
    private static final String SCANNER_TYPE = "selected_scanner_type";
    /**
     * Set through setLastConnectSucceeded; no read of it appears here.
     */
    private static boolean lastConnectSucceeded = false;

    /**
     * Null until HCApplication.onCreate has stored the context, so every helper that uses it needs
     * the application to be created first.
     */
    private static Context context() {
        return HCApplication.getAppContext();
    }

    public static String getDeviceID() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName() {
        return context().getString(R.string.app_name);
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The gateway's base address: the setting api_url, else the resource of that name.
     */
    public static String LogUrl() {
        // A value saved under api_url in the default preferences overrides the built-in resource
        // of the same name.
        return PreferenceManager.getDefaultSharedPreferences(context()).getString("api_url", context().getString(R.string.api_url));
    }

    public static String ApiKey() {
        return context().getString(R.string.api_key);
    }

    public static void recordException(Exception e, String tag) {
        // String.valueOf turns a null message into the text "null", so the logger always gets a
        // string.
        Logger.Log(tag, String.valueOf(e.getMessage()), e);
    }

    public static void recordException(Exception e, String tag, LogPriority priority) {
        Logger.Log(tag, String.valueOf(e.getMessage()), e, priority);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void setLastConnectSucceeded(boolean value) {
        lastConnectSucceeded = value;
    }

    /**
     * Creates each level of the path in turn; true when the last one exists.
     */
    public static boolean prepareFolders(String[] path) {
        try {
            String folder = "";
            File f = null;
            for (String part : path) {
                // Each pass adds one level, e.g. {"a","b"} asks for "a" and then "a/b". Each
                // parent is therefore created before its child.
                folder = folder.isEmpty() ? part : folder + "/" + part;
                f = LocalStore.getFolder(folder, true);
            }
            // An empty path never sets f, so it gives false. Any exception is logged and also
            // gives false.
            return f != null && f.exists();
        } catch (Exception e) {
            recordException(e, "ProcessUtil");
            return false;
        }
    }

    public static Float parseNumber(String text) {
        // Trims first, so " 3.5 " gives 3.5. A null or non-numeric text throws.
        return Float.valueOf(text.trim());
    }

    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still gives a window token, which
        // hideSoftInputFromWindow needs.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard(Activity activity, View view) {
        // The view takes focus first, since the soft keyboard is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isLoginNeeded() {
        // Login is needed while either the user or the settings are missing; both are kept only in
        // memory.
        return User.getUser() == null || HCSettings.getSettings() == null;
    }

    /**
     * 0 is the camera, 1 the built-in scanner.
     */
    public static int GetSelectedScannerType() {
        // Defaults to 0, the camera, when no choice has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context()).getInt(SCANNER_TYPE, 0);
    }

    public static void SetSelectedScannerType(int type) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt(SCANNER_TYPE, type).apply();
    }

    public static boolean IsDeviceUrovo() {
        // The manufacturer and model checks ignore case.
        return "UROVO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean IsDeviceZebraT26() {
        return "TC26".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * A rugged terminal is known by its scanner service's package being installed.
     */
    public static boolean IsDeviceRuggedTerminal() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // gives false.
            context().getPackageManager().getPackageInfo("com.zebra.scanner", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasIntegratedScanner() {
        // Any one of the three checks is enough.
        return IsDeviceUrovo() || IsDeviceZebraT26() || IsDeviceRuggedTerminal();
    }

    public static String ReplaceDiacriticHR(String text) {
        // Each Croatian letter becomes its plain ASCII base in both cases, e.g. "Šđž" gives "Sdz".
        // All other characters are kept.
        return text.replace('č', 'c').replace('ć', 'c').replace('đ', 'd').replace('š', 's').replace('ž', 'z')
                .replace('Č', 'C').replace('Ć', 'C').replace('Đ', 'D').replace('Š', 'S').replace('Ž', 'Z');
    }
}
