/*
 * Stand-in for TinyPinyin's Pinyin (not served): the members the live room's name sort calls,
 * handing the conversion of Chinese characters to pinyin4j (upper case, no tone).
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.Map;

public final class Pinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    private static final Map<String, String[]> dict = new HashMap<>();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Pinyin() {
    }

    public static Config newConfig() {
        return new Config();
    }

    /**
     * Replaces the user dictionaries with those of the config.
     */
    public static synchronized void init(Config config) {
        dict.clear();
        if (config != null) {
            for (PinyinMapDict d : config.dicts) {
                Map<String, String[]> mapping = d.mapping();
                if (mapping != null) {
                    dict.putAll(mapping);
                }
            }
        }
    }

    /**
     * A character of the basic CJK unified ideographs block (一 to 龥), or 〇.
     */
    public static boolean isChinese(char c) {
        return (c >= '\u4E00' && c <= '\u9FA5') || c == '\u3007';
    }

    /**
     * Each Chinese character becomes its first pinyin reading; other characters stay as they are.
     * The parts are joined by separator.
     */
    public static synchronized String toPinyin(String str, String separator) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(toPinyin(str.charAt(i)));
        }
        return sb.toString();
    }

    private static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        // Only a single character is ever looked up in the user dictionaries, unlike TinyPinyin,
        // which also matches multi-character dictionary words in the text and takes their
        // readings.
        String[] mapped = dict.get(String.valueOf(c));
        if (mapped != null && mapped.length > 0) {
            return mapped[0];
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // WITHOUT_TONE with WITH_V is a valid combination
        }
        return String.valueOf(c);
    }

    public static final class Config {
        private final java.util.List<PinyinMapDict> dicts = new java.util.ArrayList<>();

        private Config() {
        }

        public Config with(PinyinMapDict dict) {
            if (dict != null) {
                dicts.add(dict);
            }
            return this;
        }
    }
}
