/*
 * Reads and builds date fields on a fresh Calendar each call, in the default time zone; day bounds
 * are delegated to DateUtil.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期的年、月（1-12）、日，与按年月日取日期
 */
public class DateUtils {

    public static Date getStartOfDay(Date date) {
        return DateUtil.getStartOfDay(date);
    }

    public static Date getEndOfDay(Date date) {
        return DateUtil.getEndOfDay(date);
    }

    public static Date getYearsLaterDate(Date date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    public static int getDateYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    public static int getDateMonth(Date date) {
        // Calendar months count from 0, so January reads 0 and is returned as 1.
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDateDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * 某年某月（1-12）某日的 00:00:00；超出当月的日子顺延到下月
     */
    public static Date getSpecialDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing the calendar leaves the time of day at 00:00:00.000 instead of the current
        // time.
        calendar.clear();
        // The default Calendar is lenient, so getSpecialDate(2026, 2, 30) rolls over to 2 March
        // 2026.
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}
