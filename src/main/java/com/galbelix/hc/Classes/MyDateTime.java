package com.galbelix.hc.Classes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * A point in time, shown in the device's time zone.
 */
public class MyDateTime {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private final LocalDateTime time;

    public MyDateTime(long millis) {
        time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public String getTextWithOffset(String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String get_yyyyMMdd() {
        return LocalDate.now().format(DAY);
    }

    /**
     * Days from the given yyyyMMdd day to today; throws when the text is no such day.
     */
    public static long getDayDiff(String yyyyMMdd) {
        return ChronoUnit.DAYS.between(LocalDate.parse(yyyyMMdd, DAY), LocalDate.now());
    }
}
