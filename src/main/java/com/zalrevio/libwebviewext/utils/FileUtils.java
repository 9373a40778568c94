/*
 * Helpers used around downloads. One pulls a file name out of a Content-Disposition header: it
 * prefers the extended filename* form and falls back to plain filename. The other formats a byte
 * count in 1024-based units for display.
 */
package com.zalrevio.libwebviewext.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File name and size helpers for downloads.
 */
public class FileUtils {

    /**
     * Group 1 is the charset and group 2 the percent-encoded value; the language tag between the
     * quotes is skipped. For example, filename*=UTF-8''na%C3%AFve.txt gives charset UTF-8 and
     * value na%C3%AFve.txt.
     */
    private static final Pattern EXTENDED_NAME =
            Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds the contents of a quoted name. Group 1 holds the whole value, and an unquoted
     * value stops at a semicolon or whitespace.
     */
    private static final Pattern PLAIN_NAME =
            Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /** The file name that a Content-Disposition header gives, or null when it names none. */
    public static String getFileNameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = EXTENDED_NAME.matcher(contentDisposition);
        if (m.find()) {
            try {
                String charset = m.group(1).isEmpty() ? "UTF-8" : m.group(1);
                // URLDecoder would turn '+' into a space. Escaping it to %2B first keeps a literal
                // plus. An unknown charset or a bad % sequence drops to the plain form.
                return URLDecoder.decode(m.group(2).replace("+", "%2B"), charset);
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // fall back to the plain name
            }
        }
        m = PLAIN_NAME.matcher(contentDisposition);
        if (m.find()) {
            String name = m.group(2) != null ? m.group(2) : m.group(1);
            // An empty quoted name, filename="", yields null rather than an empty string.
            return name.isEmpty() ? null : name;
        }
        return null;
    }

    /** A byte count as text, e.g. 512 B, 1.50 KB, 2.00 MB; a negative size is unknown. */
    public static String formatFileSize(long size) {
        if (size < 0) {
            return "未知大小";
        }
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 per unit and stops at TB. For example, 1572864 gives 1536.0 KB, then
        // 1.5, shown as "1.50 MB". Sizes past 1024 TB stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a decimal point whatever the device locale.
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
