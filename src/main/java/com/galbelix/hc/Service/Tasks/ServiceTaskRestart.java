/*
 * On each run, looks through the service's active notifications for its ongoing one. When that
 * notification is gone, the service is asked to restore its foreground state.
 */
package com.galbelix.hc.Service.Tasks;

import android.app.NotificationManager;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import com.galbelix.hc.Service.HubCompanionService;

/**
 * Posts the service's foreground notification again when it is no longer shown.
 */
public class ServiceTaskRestart extends ServiceTask {

    public ServiceTaskRestart(Handler handler, HubCompanionService service) {
        super(handler, service);
    }

    @Override
    protected void doTask() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Finding any active notification with ONGOING_NOTIFICATION_ID means it is still shown, so
        // the run ends here.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == HubCompanionService.ONGOING_NOTIFICATION_ID)
                return;
        }
        // restartForeground is posted to the handler's thread instead of running on the Timer
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.restartForeground();
            }
        });
    }
}
