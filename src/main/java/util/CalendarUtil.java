package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarUtil {
    /** The date that many days from today, in the given format (yyyyMMdd when empty). */
    public String getOffsetDate(int days, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(format == null || format.isEmpty() ? "yyyyMMdd" : format, Locale.US)
                .format(calendar.getTime());
    }
}
