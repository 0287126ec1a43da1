/*
 * Names three scan states with fixed integer codes 0, 1 and 2, which getValue returns.
 */
package com.galbelix.hc.Classes.Scan;

public enum ScanItemStatus {
    TEMP(0),
    QUEUED(1),
    PROCESSED(2);

    private final int code;

    public int getValue() {
        return code;
    }

    private ScanItemStatus(int code){
        this.code = code;
    }
}
