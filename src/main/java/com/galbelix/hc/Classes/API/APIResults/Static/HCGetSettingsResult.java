/*
 * The reply to the settings call; Data holds the gateway's HCSettings.
 */
package com.galbelix.hc.Classes.API.APIResults.Static;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;

public class HCGetSettingsResult extends GatewayAPIResult {
    public HCSettings Data;
}
