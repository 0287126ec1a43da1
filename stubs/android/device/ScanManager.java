/*
 * Stand-in for the Urovo handheld's scanner SDK (a device, which no registry serves). It keeps the
 * scanner's power, trigger and output settings so that Camera2Activity can open, set up and
 * trigger it; it reads no barcodes. On the handheld a decoded code arrives as the
 * android.intent.ACTION_DECODE_DATA broadcast, which tests send themselves.
 */
package android.device;

import android.device.scanner.configuration.Triggering;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {
    private boolean powered = false;
    private int outputMode = 1;
    private Triggering triggerMode = Triggering.HOST;
    private final Map<Integer, Integer> parameters = new HashMap<>();

    public boolean openScanner() {
        powered = true;
        return true;
    }

    public boolean closeScanner() {
        powered = false;
        return true;
    }

    public boolean getScannerState() {
        return powered;
    }

    public boolean startDecode() {
        return powered;
    }

    public boolean stopDecode() {
        return true;
    }

    public boolean getTriggerLockState() {
        return false;
    }

    public Triggering getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(Triggering mode) {
        triggerMode = mode;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public void enableAllSymbologies(boolean enable) {
    }

    public int setParameterInts(int[] ids, int[] values) {
        for (int i = 0; i < ids.length; i++)
            parameters.put(ids[i], values[i]);
        return 0;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            values[i] = String.valueOf(parameters.get(ids[i]));
        return values;
    }
}
