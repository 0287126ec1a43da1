/*
 * Stand-in for the Urovo handheld scanner SDK's trigger modes (see android.device.ScanManager).
 */
package android.device.scanner.configuration;

public enum Triggering {
    HOST,
    CONTINUOUS,
    PULSE
}
