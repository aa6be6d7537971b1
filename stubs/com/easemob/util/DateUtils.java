/* Replacement for the chat SDK's DateUtils: message time stamps (in-process, see README). */
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final long CLOSE_ENOUGH_MS = 60 * 1000;

    /** "HH:mm" today, else with the day, and with the year when not this year. */
    public static String getTimestampString(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern = "yyyy年M月d日 HH:mm";
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "M月d日 HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Two message times close enough to share one time stamp. */
    public static boolean isCloseEnough(long time1, long time2) {
        return Math.abs(time1 - time2) < CLOSE_ENOUGH_MS;
    }
}
