/*
 * Reads the current time in the device's default time zone: getTodayDate formats it as yyyy-MM-dd,
 * and getTodayTimestamp returns epoch milliseconds for a given clock time today.
 */
package com.talreria.open.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间工具：获取当天日期与时间戳。
 */
public class DateUtils {

    public static String getTodayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Calendar is lenient by default, so out-of-range fields roll over; for example, hour 24 gives
     * midnight at the start of tomorrow.
     */
    public static long getTodayTimestamp(int hour, int min, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
