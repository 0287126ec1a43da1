package com.galbelix.hc.Classes.API.APIResults.Processing;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;

import java.util.HashMap;

/**
 * Data maps an event id to its confirmation, which is null while the event is not confirmed.
 */
public class HCConfirmEventsResult extends GatewayAPIResult {
    public HashMap<Long, String> Data;
}
