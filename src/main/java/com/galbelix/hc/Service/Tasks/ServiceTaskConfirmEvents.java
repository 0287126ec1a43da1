/*
 * Timer task whose every run is just Scan.processConfirmEvents. The base class skips the run while
 * nobody is logged in.
 */
package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Service.HubCompanionService;

public class ServiceTaskConfirmEvents extends ServiceTask {

    public ServiceTaskConfirmEvents(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() throws Exception {
        Scan.processConfirmEvents();
    }
}
