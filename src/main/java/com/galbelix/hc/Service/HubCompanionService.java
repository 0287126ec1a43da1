/*
 * Keeps a foreground service alive that runs the app's background work on timers.
 * restartForeground posts the ongoing notification and starts the timers. It is called from
 * onCreate on Android 8.0+ and from onStartCommand on older versions, and onStartCommand then
 * calls startTimer again. Because startTimer always begins with reset, repeated starts replace the
 * schedules instead of stacking them. Each start command also spawns a thread that deletes old
 * dated folders under scan and backup. When the task is removed or the service is destroyed, all
 * timers stop and a com.galbelix.hcrestarter broadcast is sent within this package.
 */
package com.galbelix.hc.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galbelix.hc.Classes.API.APIObjects.HCSettings;
import com.galbelix.hc.Classes.MyDateTime;
import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.Utils.LocalStore;
import com.galbelix.hc.R;
import com.galbelix.hc.Service.Tasks.ServiceTaskConfirmEvents;
import com.galbelix.hc.Service.Tasks.ServiceTaskGetShipments;
import com.galbelix.hc.Service.Tasks.ServiceTaskProcessCommand;
import com.galbelix.hc.Service.Tasks.ServiceTaskRestart;
import com.galbelix.hc.Service.Tasks.ServiceTaskSyncSettings;
import com.galbelix.hc.Service.Tasks.ServiceTaskTrackEvents;
import com.galbelix.hc.logger.SendLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

public class HubCompanionService extends Service {

    /**
     * Static handle to the service, assigned at the end of onCreate. startTimer takes its main
     * looper from it and passes it to every scheduled task.
     */
    public static HubCompanionService instance = null;
    /**
     * startForeground requires a non-zero notification ID.
     */
    public static int ONGOING_NOTIFICATION_ID = 7;
    /**
     * Ticks once a second from timerTask and is set back to 0 in onStartCommand.
     */
    private int counter = 0;
    private final static String TAG = "Service";
    /**
     * These fields are static, so reset on any instance cancels the timers and executor started by
     * another.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * This executor is created only while the field is null, so the log job runs once. reset nulls
     * the field so that the next start builds a fresh executor.
     */
    private static ScheduledExecutorService sendServerExec;

    private static Timer timerForTasks = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8.0+ a service started for the foreground must call startForeground promptly,
        // so this is done as soon as the service is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            restartForeground();
        }
        instance = this;

    }

    public void restartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0+ the channel must exist before a notification can be posted
                    // on it.
                    createNotificationChannel();
                }

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, getString(R.string.servicechannel))
                        .setContentTitle(getText(R.string.service_notification_title))
                                .setContentText(getText(R.string.service_notification))
                                .setSound(null).setNotificationSilent()
                                .setSmallIcon(R.drawable.ic_notification);
                notification = builder.build();
                startForeground(ONGOING_NOTIFICATION_ID, notification);
                // The timers start here only after startForeground succeeds. Any exception is
                // recorded and the timers are skipped.
                startTimer();
            } catch (Exception e) {
                ProcessUtil.recordException(e, TAG);
            }
        }
    }

    public void startTimer() {
        Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);

        // Cancelling the previous timers and executor first keeps a second call from doubling
        // every schedule.
        reset();
        timer = new Timer();
        initializeTimerTask();
        // The first tick comes after 1 s, then every 1 s.
        timer.schedule(timerTask, 1000, 1000);
        Handler handler = new Handler(instance.getMainLooper());
        timerForTasks = new Timer();
        // A java.util.Timer runs all its tasks one after another on a single thread, so a slow
        // task delays the rest. Each task first runs immediately, then repeats every 1 s, 1 s, 2
        // s, 30 s, 30 s and 30 s respectively.
        timerForTasks.schedule(new ServiceTaskGetShipments(handler, instance), 0, 1000);
        timerForTasks.schedule(new ServiceTaskTrackEvents(handler, instance), 0, 1000);
        timerForTasks.schedule(new ServiceTaskConfirmEvents(handler, instance), 0, 2000);
        timerForTasks.schedule(new ServiceTaskSyncSettings(handler, instance), 0, 30000);
        timerForTasks.schedule(new ServiceTaskProcessCommand(handler, instance), 0, 30000);
        timerForTasks.schedule(new ServiceTaskRestart(handler, instance), 0, 30000);



        if(sendServerExec==null){
            sendServerExec= Executors.newSingleThreadScheduledExecutor();
            sendServerExec.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    SendLog.doJob();
                }
            },10,5, TimeUnit.SECONDS);
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                counter++;
            }
        };
    }

    /**
     * Cancels only the one-second counter timer. The task timer and the log executor keep running.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        reset();
        // Naming the package limits the broadcast to receivers inside this app.
        Intent broadcastIntent = new Intent("com.galbelix.hcrestarter").setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Old folders are cleaned on every start command, on a separate thread.
        doCleanup();
        counter = 0;
        // With START_STICKY, a service the system recreates after its process was killed receives
        // a null intent here.
        if (intent == null) {
            ProcessMainClass bck = new ProcessMainClass();
            bck.launchService(this);
        }
        // Before Android 8.0, foreground mode is entered here rather than in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            restartForeground();
        }

        startTimer();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent broadcastIntent = new Intent("com.galbelix.hcrestarter").setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
        reset();
    }

    /**
     * Each stage has its own try so that a failure in one does not skip the others. Nulling the
     * fields lets the method be called repeatedly.
     */
    public void reset() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (timerForTasks != null) {
                timerForTasks.cancel();
                timerForTasks.purge();
                timerForTasks = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(sendServerExec!=null) {
            try {
                // shutdownNow also interrupts a doJob run that is in progress.
                sendServerExec.shutdownNow();
            }catch (Exception ex){

            }
            sendServerExec=null;
        }
    }

    /**
     * Map keys are folder names under the app folder. Values are suffixes that subfolder names
     * must end with, and an empty suffix matches every subfolder.
     */
    private void cleanupFolders(HashMap<String,String> map){
        for (String key : map.keySet()) {

            try {
                File scan = LocalStore.getFolder(ProcessUtil.getAppName() + "/" + key, false);
                if (scan.exists()) {
                    String[] folders = scan.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File current, String name) {
                            return new File(current, name).isDirectory();
                        }
                    });

                    // File.list returns null on an I/O error, and that key is then skipped.
                    if (folders != null) {
                        for (int i = 0; i < folders.length; i++) {

                            File fold = LocalStore.getFolder(ProcessUtil.getAppName() + "/" + key + "/" + folders[i], false);
                            if (fold.exists() && fold.getName().endsWith(map.get(key))) {
                                // folder names start with their date, followed by "_"
                                String[] dateFolder = fold.getName().split("_");
                                // This is the part before the first "_". A name without "_" is
                                // passed whole.
                                String date = dateFolder[0];

                                // The comparison is strict, so with keepFilesDays 7, a difference
                                // of 7 days keeps the folder and 8 deletes it.
                                if (MyDateTime.getDayDiff(date) > HCSettings.keepFilesDays()) {
                                    try {
                                        // The inner try lets one failing folder leave the rest of
                                        // the key's folders still processed.
                                        removeFolder(fold);
                                    } catch (Exception ex) {
                                        ProcessUtil.recordException(ex, TAG);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ProcessUtil.recordException(ex, TAG);
            }
        }
    }
    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. Any file that cannot
     * be deleted leaves its parent folders in place.
     */
    private void removeFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File fi : files) {
            if (fi.isDirectory()) {
                removeFolder(fi);
            } else {
                fi.delete();
            }
        }
        folder.delete();
    }

    private void doCleanup(){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> mapFolder = new HashMap<>();
                // Both keys use an empty suffix, so every subfolder of scan and backup is checked
                // by age.
                mapFolder.put("scan","");
                mapFolder.put("backup","");
                cleanupFolders(mapFolder);
            }});
        th.start();
    }

    private Uri NotificationSoundUri() {
        return Uri.parse("android.resource://" +
                getApplicationContext().getPackageName() + "/" + R.raw.error_tone);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    getString(R.string.servicechannel),
                    getString(R.string.servicechannel),
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // Sound and importance belong to the channel. Once the channel exists, calling
            // createNotificationChannel again with the same ID does not change them.
            serviceChannel.setSound(NotificationSoundUri(), audioAttributes);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            serviceChannel.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
