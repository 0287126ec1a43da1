/*
 * Service task whose only work in doTask is Scan.processTrackEvents; the handler and service are
 * simply passed on to ServiceTask.
 */
package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Service.HubCompanionService;

public class ServiceTaskTrackEvents extends ServiceTask {

    public ServiceTaskTrackEvents(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() throws Exception {
        Scan.processTrackEvents();
    }
}
