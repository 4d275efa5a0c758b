/*
 * Turns Chinese characters into lowercase, toneless pinyin through pinyin4j, so that contacts can
 * be sorted and grouped by letter. One lazily created instance holds the output format. The
 * constructor sets that format once, and toPinyin only reads it.
 */
package com.draverex.niaoda.common.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(pinyin4j)，用于联系人按字母排序和分组
 */
public class PinyinHelper {

    private static PinyinHelper instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinHelper() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 女 gives nv, which keeps every result within a to z.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Synchronized so that two threads asking at the same moment still end up sharing a single
     * instance.
     */
    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    /**
     * 汉字换成它的(第一个读音的)拼音，其他字符原样保留，如"张三a"为"zhangsana"
     */
    public String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        // The text must not be null, because toCharArray is called on it. Characters that have no
        // reading, such as digits and Latin letters, come back null and are copied by the else
        // branch.
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A bad format combination is only logged, and the character is then copied
                // unchanged.
                e.printStackTrace();
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
