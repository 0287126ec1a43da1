package com.galbelix.hc.Classes.API.APIResults.Processing;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;
import com.galbelix.hc.Classes.Scan.ScanItem;

import java.util.HashMap;

/**
 * Data maps each cargo ID the gateway knows to its receiver's Name and Address.
 */
public class HCShipmentsResult extends GatewayAPIResult {
    public HashMap<String, ScanItem> Data;
}
