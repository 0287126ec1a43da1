/*
 * Holds one scan of a cargo and builds its key: center, cargo ID, status and additional status
 * joined by "^", lowercased and passed through ProcessUtil.ReplaceDiacriticHR, with parseKey
 * splitting it back.
 */
package com.galbelix.hc.Classes.Scan;

import com.galbelix.hc.Classes.ProcessUtil;

public class ScanItem {
    public ScanItem() {}
    public Long DatabaseID;
    public Long ScanTime;
    public Short Status;
    public String Address;
    public String CargoID;
    public String Name;
    public String Center;
    public String AdditionalStatus;
    public Boolean Confirmed = false;

    public String getScanKey() {
        return ProcessUtil.ReplaceDiacriticHR(
                (Center + "^" + CargoID + "^" + Status + "^" + AdditionalStatus)
                        .toLowerCase()
        );
    }

    public static String[] parseKey(String input)
    {
        return input.split("\\^");
    }
}
