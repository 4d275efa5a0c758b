/*
 * Date helpers built on SimpleDateFormat and Calendar in the default time zone. A new formatter is
 * made per call, as SimpleDateFormat is not thread-safe, and Locale.US keeps the digits fixed
 * whatever the device language.
 */
package com.draverex.niaoda.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期常用工具类
 */
public class DateUtils {

    /** 服务器返回的时间文本格式 */
    private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * 服务器时间文本的显示格式: 当天只显示时分，否则加上月日；无法解析则原样返回
     */
    public static String format(String dateText) {
        long time = parseDate(dateText, SERVER_PATTERN);
        // Failed or empty parses come back as 0 and fall through here, so the text is returned as
        // given, with null passed through StringUtils.nullToEmpty.
        if (time <= 0) {
            return StringUtils.nullToEmpty(dateText);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // A time today gives hours and minutes only, such as "14:05"; any other day also shows
        // month and day.
        return format(isToday(calendar) ? "HH:mm" : "MM-dd HH:mm", time);
    }

    /**
     * @return 毫秒时间，文本为空或无法解析时返回0
     */
    public static long parseDate(String dateText, String pattern) {
        if (StringUtils.isEmpty(dateText)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(dateText).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isToday(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        // Same day means the same year and the same day of the year, both read in the default
        // zone.
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 只保留日期，时分秒毫秒清零
     */
    public static void normalizeDate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
