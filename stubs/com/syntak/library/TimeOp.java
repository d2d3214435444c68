/*
 * Stand-in for TimeOp of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls.
 */
package com.syntak.library;

import java.util.Calendar;

public class TimeOp {

    /**
     * Epoch milliseconds of a date and time (month 1-12) in the device's time zone.
     */
    public static long DateTimeToMs(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
