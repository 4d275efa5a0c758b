/*
 * Static string helpers with no state: emptiness tests, a mainland mobile number check, an ASCII
 * letter test, UTF-8 URL encoding and mm:ss duration text.
 */
package com.draverex.niaoda.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串常用工具类
 */
public class StringUtils {

    public static final String EMPTY = "";

    // 中国大陆手机号: 1开头的11位数字
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * null、空串或只含空白字符
     */
    public static boolean isBlank(CharSequence text) {
        // trim strips every char up to U+0020, so control characters count as blank. A full-width
        // space U+3000 does not.
        return text == null || text.toString().trim().length() == 0;
    }

    public static String nullToEmpty(String text) {
        return text == null ? EMPTY : text;
    }

    public static boolean isValidPhone(String phone) {
        // The whole string must match, so 13812345678 passes, while a leading +86 or a space
        // fails.
        return phone != null && MOBILE_PATTERN.matcher(phone).matches();
    }

    /**
     * 是否英文字母(A-Z, a-z)
     */
    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * UTF-8 URL编码，null编码为空串
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(nullToEmpty(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return nullToEmpty(text);
        }
    }

    /**
     * 毫秒时长格式化为 mm:ss
     */
    public static String formatDuration(long durationMs) {
        // Seconds are truncated, and minutes never roll over into hours: 125999 ms gives 02:05,
        // and 3725000 ms gives 62:05.
        long seconds = durationMs / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
