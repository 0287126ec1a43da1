/*
 * Starts HubCompanionService as a foreground service; screens and the restarter receiver both call
 * this.
 */
package com.galbelix.hc.Service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts HubCompanionService as a foreground service.
 */
public class ProcessMainClass {

    public void launchService(Context context) {
        context.startForegroundService(new Intent(context, HubCompanionService.class));
    }
}
