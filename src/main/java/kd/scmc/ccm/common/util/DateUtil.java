/*
 * Computes day bounds and whole-day differences in the JVM's default time zone; getEndOfDay builds
 * on getStartOfDay.
 */
package kd.scmc.ccm.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 当天 00:00:00.000
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Next midnight minus one millisecond, so a day of any length, such as one with a clock
        // change, still ends at 23:59:59.999.
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * 两日期相差的整天数（不计时分秒），from 早于 to 时为正；from 为空时为0
     */
    public static Long getDiffDays(Object from, Date to) {
        if (from == null) {
            return 0L;
        }
        ZoneId zone = ZoneId.systemDefault();
        // Copying into a plain Date lets a java.sql.Date through, whose toInstant throws; a from
        // that is not a Date fails the cast. From 2026-12-03 23:00 to 2026-12-04 01:00 gives 1.
        return ChronoUnit.DAYS.between(new Date(((Date) from).getTime()).toInstant().atZone(zone).toLocalDate(),
                to.toInstant().atZone(zone).toLocalDate());
    }
}
