/*
 * The reply to the authenticate call: the courier's identity and the newest app version.
 */
package com.galbelix.hc.Classes.API.APIResults.Users;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;

public class HCAuthenticateResult extends GatewayAPIResult {
    public String DriverId;
    public String Username;
    public Integer Id;
    public Float LatestAppVersion;
}
