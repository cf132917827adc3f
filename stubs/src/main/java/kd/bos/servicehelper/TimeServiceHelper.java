// Stand-in for the host platform: date and time settings.
package kd.bos.servicehelper;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Locale;

public class TimeServiceHelper {

    /** The date-time pattern of this process's locale. */
    public static String getDateTimeFormatString() {
        return DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.MEDIUM, FormatStyle.MEDIUM,
                IsoChronology.INSTANCE, Locale.getDefault());
    }
}
