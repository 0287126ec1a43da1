/*
 * Request codes exposed as ints through getValue: INSTALL_PACKAGES is 1000, INSTALL_SCREEN is
 * 1001.
 */
package com.galbelix.hc.Enums;

public enum RequestCode {
    
    INSTALL_PACKAGES(1000),  // Install packages request code
    INSTALL_SCREEN(1001);
    
    private final int code;

    public int getValue() {
        return code;
    }

    private RequestCode(final int type) {
        this.code = type;
    }
    
}
