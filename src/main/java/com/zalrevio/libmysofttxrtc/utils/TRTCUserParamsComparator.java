/*
 * Orders room members for display: first by role and media state, then by the kind of character
 * their name starts with, then by that first character alone. Members rank as local user, anchor,
 * audio and video on, video only, audio only, neither. Name classes go symbols, digits, Chinese,
 * then letters; within a class Chinese characters compare by pinyin and letters ignore case. Only
 * the first character is compared, so names sharing it compare as equal.
 */
package com.zalrevio.libmysofttxrtc.utils;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.pinyinhelper.PinyinMapDict;
import com.zalrevio.libmysofttxrtc.TRTCHolder;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TRTCUserParamsComparator implements Comparator<TRTCUserParams> {

    /**
     * Pinyin.init sets a global configuration, so each new comparator applies it again; the custom
     * dictionary fixes the reading of two characters.
     */
    public TRTCUserParamsComparator() {
        // 初始化拼音库
        Pinyin.init(Pinyin.newConfig()
                // 覆盖内置词库，用于修改生僻字的声母韵母和声调，传入自定义配置好的PinyinDict对象
                .with(new PinyinMapDict() {
                    @Override
                    public Map<String, String[]> mapping() {
                        Map<String, String[]> map = new HashMap<>();
                        map.put("覃", new String[]{"QIN"});
                        map.put("曾", new String[]{"ZENG"});
                        return map;
                    }
                }));
    }


    @Override
    public int compare(TRTCUserParams params1, TRTCUserParams params2) {
        // 第一步：比较两个 TRTCUserParams 的优先级
        int priorityResult = comparePriority(params1, params2);
        if (priorityResult != 0) {
            return priorityResult;
        }
        // 第二步：比较用户名的首字符优先级
        char firstChar1 = TextUtils.isEmpty(params1.getUserName()) ? 'z' : params1.getUserName().charAt(0);
        char firstChar2 = TextUtils.isEmpty(params2.getUserName()) ? 'z' : params2.getUserName().charAt(0);
        // A non-zero result here means different classes, so the steps below only compare
        // characters of the same class.
        int firstCharPriorityResult = comparePriority(firstChar1, firstChar2);
        if (firstCharPriorityResult != 0) {
            return firstCharPriorityResult;
        }
        // 第三步：比较中文字符的拼音顺序
        if (Pinyin.isChinese(firstChar1) && Pinyin.isChinese(firstChar2)) {
            // 转拼音
            String pinYin1 = Pinyin.toPinyin(String.valueOf(firstChar1), "");
            String pinYin2 = Pinyin.toPinyin(String.valueOf(firstChar2), "");
            // Only the single first character is converted, so full names are never compared
            // syllable by syllable.
            return pinYin1.compareTo(pinYin2);
        }

        // 第四步：比较数字字符的顺序
        if (Character.isDigit(firstChar1) && Character.isDigit(firstChar2)) {
            // Digit char codes follow their value, so '2' sorts before '9'.
            return Integer.compare(firstChar1, firstChar2);
        }
        //  第五步：比较英文字符的顺序，不区分大小写
        if (Character.isLetter(firstChar1) && Character.isLetter(firstChar2)) {
            // Example: "Bob" and "alice" compare as 'b' and 'a', so "alice" comes first.
            return Character.compare(Character.toLowerCase(firstChar1), Character.toLowerCase(firstChar2));
        }
        // 第六步：其它字符的顺序
        return Character.compare(firstChar1, firstChar2);
    }

    /**
     * 比较两个TRTCUserParams的优先级
     *
     * @param params1 第一个TRTCUserParams
     * @param params2 第二个TRTCUserParams
     * @return 如果params1在前，返回负数；如果params2在前，返回正数；如果优先级相等，返回0
     */
    private int comparePriority(TRTCUserParams params1, TRTCUserParams params2) {
        return Integer.compare(calculatePriority(params1), calculatePriority(params2));
    }

    // 比较两个字符的优先级
    private int comparePriority(char char1, char char2) {
        return Integer.compare(calculateFirstCharPriority(char1), calculateFirstCharPriority(char2));
    }

    // 计算用户名的首字符的优先级
    private int calculateFirstCharPriority(char firstChar) {
        // Chinese characters are tested before letters because Character.isLetter also accepts
        // them.
        if (Character.isDigit(firstChar))
            return 7;
        if (Pinyin.isChinese(firstChar))
            return 8;
        if (Character.isLetter(firstChar))
            return 9;
        return 6;
    }

    /**
     * 根据TRTCUserParams的用户ID和视频音频可用性计算优先级
     *
     * @param params TRTCUserParams对象
     * @return 优先级的整数值，值越小优先级越高
     */
    private int calculatePriority(TRTCUserParams params) {
        // params.userId must not be null; the ids it is matched against come from TRTCHolder, the
        // local user's join parameters and the anchor id.
        if (params.userId.equals(TRTCHolder.sharedInstance().getTRTCParams().userId)) {//本地的摄像头
            return 0;
        }
        if (params.userId.equals(TRTCHolder.sharedInstance().getAnchorId())) {//管理员
            return 1;
        }
        if (params.isVideoAvailable() && params.isAudioAvailable()) {//开麦也开摄像头的用户优先展示
            return 2;
        } else if (params.isVideoAvailable()) {//开摄像头的用户次优先展示
            return 3;
        } else if (params.isAudioAvailable()) {//单纯开麦的用户再优先展示
            return 4;
        }
        return 5;//两个都没开的暂后展示
    }

}
