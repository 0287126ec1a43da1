/*
 * Relaunches the service through ProcessMainClass for each broadcast received; the intent's action
 * and extras are never read.
 */
package com.galbelix.hc.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers HubCompanionService's "com.galbelix.hcrestarter" broadcast by launching it again.
 */
public class RestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ProcessMainClass().launchService(context);
    }
}
