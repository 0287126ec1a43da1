/*
 * Result statuses with integer codes: OK is 0, Error 1, ValidationFailed 2.
 */
package com.galbelix.hc.Enums;

public enum GatewayAPIResultStatus {
    
    OK(0),
    ValidationFailed(2),
    Error(1);
    
    public final Integer code;

    private GatewayAPIResultStatus(Integer code) {
        this.code = code;
    }
}
