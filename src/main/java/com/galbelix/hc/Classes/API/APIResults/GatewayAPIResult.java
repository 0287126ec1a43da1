package com.galbelix.hc.Classes.API.APIResults;

/**
 * The part every gateway reply has: a GatewayAPIResultStatus code and a message.
 */
public class GatewayAPIResult {
    public Integer status;
    public String message;
}
