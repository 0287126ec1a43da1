package com.galbelix.hc.logger;

import java.time.LocalDateTime;

/**
 * Log file name chosen for one priority and the time it was chosen.
 */
public class FileNameType {
    String _fileName;
    LocalDateTime _filenameTime;
    LogPriority _priority;
}
