/*
 * Decodes backslash-u escape sequences embedded in text into the characters they stand for, and
 * leaves all other text as it is; DBHandler uses it on strings it stores and reads. A separate
 * helper removes a fixed set of control and space characters.
 */
package com.zalrevio.plugin.sqlite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeConverter {

    /**
     * 从字符串中寻找\\u开头的Unicode编码内容并转换为字符串
     */
    public static String mixToString(String unicode) {
        int start = 0;
        Pattern pattern = Pattern.compile("\\\\u[a-f0-9A-F]{1,4}");
        Matcher matcher = pattern.matcher(unicode);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group();
            String value = unicodeEscapeToString(group);
            int indexOf = matcher.start();
            result.append(unicode, start, indexOf).append(value);
            start = indexOf + group.length();
        }
        result.append(unicode, start, unicode.length());
        return result.toString();
    }

    /**
     * Unicode编码的字符串称转换为真正的字符串
     * 支持格式:
     * "\u0020"
     * "\u0041\u0042\u0043"
     * "\u0041 \u0042\u0043"
     */
    private static String unicodeEscapeToString(String unicode) {
        StringBuilder result = new StringBuilder();
        // The group begins with the sequence, so element 0 of the split is empty and the loop
        // starts at 1. At most four hex digits means the value fits in a char.
        String[] hex = unicode.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            int data = Integer.parseInt(hex[i], 16);
            result.append((char) data);
        }
        return result.toString();
    }


    /**
     * 过滤掉以下特殊字符：
     * 退格键、tab键、垂直制表符、换页符、回车符、不间断空格、
     * 零宽度非间断空格、行分隔符、段落分隔符
     */

    private static String removeSpecialChars(String unicode) {
        // Characters in the switch below are skipped; every other character is copied in its
        // original order.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < unicode.length(); i++) {
            char chr = unicode.charAt(i);
            //过滤掉特殊特殊字符
            switch (chr) {
                case 8://退格键
                case 9://tab键
                case 11://垂直制表符
                case 12://换页符
                case 13://回车符
                case 160://不间断空格
                case 65279://零宽度非间断空格
                case 8232://行分隔符
                case 8233://段落分隔符
                    continue;
            }
            result.append(chr);
        }

        return result.toString();

    }
}
