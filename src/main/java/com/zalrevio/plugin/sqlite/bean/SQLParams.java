/*
 * Holds a statement and its arguments, neither of which changes after construction.
 * isQueryStatement classifies the SQL through StatementType, so only text whose first keyword is
 * select counts as a query.
 */
package com.zalrevio.plugin.sqlite.bean;

import org.json.JSONArray;

/**
 * One SQL statement with its bind arguments (null when there are none).
 */
public class SQLParams {

    private final String sql;
    private final JSONArray args;

    public SQLParams(String sql, JSONArray args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public JSONArray getArgs() {
        return args;
    }

    public boolean isQueryStatement() {
        return StatementType.of(sql) == StatementType.select;
    }

    @Override
    public String toString() {
        return "SQLParams{sql='" + sql + "', args=" + args + "}";
    }
}
