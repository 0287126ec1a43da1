package com.galbelix.hc.Classes.API.APIResults.Processing;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;

import java.util.HashMap;

/**
 * Data maps each cargo ID the gateway took to the id of its new event.
 */
public class HCProcessEventsResult extends GatewayAPIResult {
    public HashMap<String, Long> Data;
}
