/*
 * On each run, asks the gateway for this device's pending command and acts on it.
 */
package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIResults.HCCommandResult;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Service.HubCompanionService;

/**
 * Carries out the gateway's command for this device: "reset" clears all scans.
 */
public class ServiceTaskProcessCommand extends ServiceTask {

    public ServiceTaskProcessCommand(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() throws Exception {
        HCCommandResult res = APIHelper.GetCommand();
        // Only an OK reply counts. The match ignores case, so "RESET" also clears all scans, and a
        // null Command matches nothing. Without a current scan nothing happens.
        if (isOK(res) && "reset".equalsIgnoreCase(res.Command) && Scan.GetCurrent() != null)
            Scan.GetCurrent().resetAll();
    }
}
