/*
 * Fetches the gateway settings for the current user's driver ID and user ID and stores them
 * through HCSettings.updateSettings only when the result passes isOK and carries data, so a failed
 * or empty answer leaves the stored settings as they were.
 */
package com.galbelix.hc.Service.Tasks;

import android.os.Handler;

import com.galbelix.hc.Classes.API.APIHelper;
import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.API.APIResults.Static.HCGetSettingsResult;
import com.galbelix.hc.Classes.User;
import com.galbelix.hc.Service.HubCompanionService;

/**
 * Keeps the settings in step with the gateway's for the logged-in driver.
 */
public class ServiceTaskSyncSettings extends ServiceTask {

    public ServiceTaskSyncSettings(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() throws Exception {
        User user = User.getUser();
        HCGetSettingsResult res = APIHelper.GetSettings(user.driverId, user.userID);
        if (isOK(res) && res.Data != null)
            HCSettings.updateSettings(res.Data);
    }
}
