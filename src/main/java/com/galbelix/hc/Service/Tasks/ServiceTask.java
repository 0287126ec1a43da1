package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.API.APIResults.GatewayAPIResult;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Enums.GatewayAPIResultStatus;
import com.galbelix.hc.Service.HubCompanionService;

import java.util.TimerTask;

/**
 * One of the service's timer tasks. It does nothing while nobody is logged in, and records its
 * own errors, since an uncaught one would end the Timer that all the tasks share.
 */
public abstract class ServiceTask extends TimerTask {
    protected final Handler handler;
    protected final HubCompanionService service;

    protected ServiceTask(Handler handler, HubCompanionService service) {
        this.handler = handler;
        this.service = service;
    }

    protected abstract void doTask() throws Exception;

    @Override
    public void run() {
        if (User.getUser() == null)
            return;
        try {
            doTask();
        } catch (Exception ex) {
            ProcessUtil.recordException(ex, getClass().getSimpleName());
        }
    }

    protected static boolean isOK(GatewayAPIResult result) {
        return result != null && result.status != null && result.status.intValue() == GatewayAPIResultStatus.OK.code.intValue();
    }
}
