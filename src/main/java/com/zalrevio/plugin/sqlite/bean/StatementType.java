/*
 * Classifies SQL by its leading keyword. Null or blank text is other; otherwise the text is
 * trimmed, cut at the first run of whitespace, parentheses or semicolons, lower-cased and compared
 * with the constant names.
 */
package com.zalrevio.plugin.sqlite.bean;

import java.util.Locale;

/**
 * Kind of an SQL statement, named after its first keyword; any other keyword is {@link #other}.
 */
public enum StatementType {
    select, insert, update, delete, begin, commit, rollback, other;

    public static StatementType of(String sql) {
        if (sql == null) {
            return other;
        }
        String trimmed = sql.trim();
        if (trimmed.isEmpty()) {
            return other;
        }
        // "  SELECT(*) FROM t" gives "select", while "WITH x AS ..." gives "with", which is other;
        // Locale.ROOT keeps lower-casing independent of the device language.
        String first = trimmed.split("[\\s(;]+", 2)[0].toLowerCase(Locale.ROOT);
        for (StatementType type : values()) {
            if (type.name().equals(first)) {
                return type;
            }
        }
        return other;
    }
}
