/*
 * Represents one log entry, which Logger serialises to JSON. Every constructor stores the tag and
 * message, records the device ID, and fills Username from the current user when that lookup
 * succeeds. Overloads add a stack trace, priority and category. Priority defaults to ERROR and
 * category to GENERAL when not given. The creation instant is captured both as epoch milliseconds
 * and as local time.
 */
package com.galbelix.hc.logger;

import com.galbelix.hc.Classes.ProcessUtil;
import com.galbelix.hc.Classes.User;

import java.time.LocalDateTime;

public class LogMessage {

    public String TAG;
    public String message;
    public LogPriority priority = LogPriority.ERROR;
    public LogCategory  category = LogCategory.GENERAL;
    /**
     * Transient, so Gson leaves it out of the JSON. Logger sets it after writing, which stops a
     * second write of the same entry and lets the in-memory queue drop it.
     */
    public  transient boolean writtenToFile = false;
    public String UID;
    public String Username;
    public String stackTrace;
    /**
     * Both values are fixed when the object is created. Logger uses time to decide when the entry
     * may leave its memory queue.
     */
    public  long timestamp = System.currentTimeMillis();
    public  LocalDateTime time = LocalDateTime.now();
    public LogMessage(String TAG, String message) {
        this.TAG  = TAG;
        this.message = message;

        this.UID  = ProcessUtil.getDeviceID();
        // Any exception from the user lookup is swallowed, leaving Username null; the same applies
        // in every constructor.
        try {

            this.Username = User.getUser().username;
        } catch (Exception ex){

        }
    }

    public LogMessage(String TAG, String message, String stackTrace) {
        this.TAG = TAG;
        this.message = message;
        this.stackTrace = stackTrace;

        this.UID  = ProcessUtil.getDeviceID();
        try {
            this.Username = User.getUser().username;
        } catch (Exception ex){

        }
    }

    public LogMessage(String TAG, String message, String stackTrace, LogCategory category) {
        this.TAG = TAG;
        this.message = message;
        this.stackTrace = stackTrace;
        this.category  = category;
        this.UID  = ProcessUtil.getDeviceID();
        try {
            this.Username = User.getUser().username;
        } catch (Exception ex){

        }
    }

    /**
     * Overrides the priority while the category stays GENERAL.
     */
    public LogMessage(String TAG, String message, String stackTrace,  LogPriority priority) {
        this.TAG = TAG;
        this.message = message;
        this.stackTrace = stackTrace;
        this.priority  = priority;
        this.UID  = ProcessUtil.getDeviceID();
        try {
            this.Username = User.getUser().username;
        } catch (Exception ex){

        }
    }
    public LogMessage(String TAG, String message, String stackTrace,  LogPriority priority, LogCategory category) {
        this.TAG = TAG;
        this.message = message;
        this.stackTrace = stackTrace;
        this.priority  = priority;
        this.category  = category;
        this.UID  = ProcessUtil.getDeviceID();
        try {
            this.Username = User.getUser().username;
        } catch (Exception ex){

        }
    }
}
