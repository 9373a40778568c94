/*
 * Stand-in for TinyPinyin's PinyinMapDict (not served): a user dictionary of single words mapped
 * to their pinyin, consulted by Pinyin before pinyin4j.
 */
package com.github.promeg.pinyinhelper;

import java.util.Map;

public abstract class PinyinMapDict {

    public abstract Map<String, String[]> mapping();
}
