package com.galbelix.hc.Classes.API.APIResults;

/**
 * Command is null, or the name of a command for this device, such as "reset".
 */
public class HCCommandResult extends GatewayAPIResult {
    public String Command;
}
