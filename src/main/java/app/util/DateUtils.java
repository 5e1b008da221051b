package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        Calendar cb = Calendar.getInstance();
        ca.setTime(a);
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat f = DateFormat.getTimeFormat(context);
        f.setTimeZone(zone);
        return f.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat f = DateFormat.getDateFormat(context);
        f.setTimeZone(zone);
        return f.format(date);
    }
}
