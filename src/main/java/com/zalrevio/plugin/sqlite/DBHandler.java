/*
 * Runs SQL on a SQLiteDatabase and reports the outcome as JSON through callbacks. executeSql
 * handles one statement: StatementType classifies the SQL text, SELECTs run as raw queries outside
 * any transaction, and other statements run inside their own transaction; the reply carries
 * executionTime in milliseconds. executeSqlInTransaction runs an array of {sql, params} entries in
 * one shared transaction and reports only the elapsed time, or an error that names the failing
 * statement. Explicit BEGIN, COMMIT and ROLLBACK are rejected by both paths.
 */
package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.zalrevio.plugin.sqlite.bean.SQLParams;
import com.zalrevio.plugin.sqlite.bean.StatementType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHandler {

    public interface Callback {
        void success(JSONObject result);

        void fail(JSONObject result);
    }

    public static void executeSql(SQLiteDatabase db,
                                  SQLParams p,
                                  Callback callback) {
        try {
            // The time covers only statement execution. The callback is called exactly once, and
            // any exception becomes fail with code 0.
            long startMillis = System.currentTimeMillis();
            JSONObject rows = executeSqlStatement(db, p);
            long endMillis = System.currentTimeMillis();
            if (rows != null) {
                rows.put("executionTime", endMillis - startMillis);
                callback.success(rows);
            } else {
                callback.fail(SQLiteError.error(0, p.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(SQLiteError.error(0, e));
        }
    }

    private static JSONObject executeSqlStatement(SQLiteDatabase db, SQLParams params)
            throws Exception {
        // The statement type comes from the SQL text alone and decides the execution path.
        StatementType type = StatementType.of(params.getSql());
        if (type == StatementType.select) {
            return executeRawQuery(db, params);
        }

        // transaction control statements are not supported
        if (type == StatementType.begin
                || type == StatementType.commit
                || type == StatementType.rollback) {
            throw new RuntimeException("no support '" + type.name() + "'");
        }

        final JSONObject rowsAffectedObj;
        try {
            // The single statement commits only if setTransactionSuccessful is reached; otherwise
            // endTransaction in the finally block rolls it back.
            db.beginTransactionNonExclusive();
            switch (type) {
                case update:
                case delete:
                    rowsAffectedObj = executeUpdateDelete(db, params);
                    break;
                case insert:
                    rowsAffectedObj = executeInsert(db, params);
                    break;
                default:
                    // Any other statement type runs through rawQuery, so its reply is rowsAffected
                    // 0 with no rows.
                    rowsAffectedObj = executeRawQuery(db, params);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
        return rowsAffectedObj;
    }


    /**
     * SQLite parameter positions are 1-based, so argument i binds to i + 1. Example: [1, 2.5,
     * null, "a"] binds long 1, double 2.5, NULL and string "a". Booleans and nested JSON are bound
     * as their string form. The caller owns the returned statement and must close it.
     */
    private static SQLiteStatement bindStatement(SQLiteDatabase mydb, SQLParams params) throws Exception {
        SQLiteStatement myStatement = mydb.compileStatement(params.getSql());
        JSONArray queryParams = params.getArgs();
        if (queryParams != null) try {
            for (int i = 0; i < queryParams.length(); i++) {
                if (queryParams.get(i) instanceof Float || queryParams.get(i) instanceof Double) {
                    myStatement.bindDouble(i + 1, queryParams.getDouble(i));
                } else if (queryParams.get(i) instanceof Number) {
                    myStatement.bindLong(i + 1, queryParams.getLong(i));
                } else {
                    if (queryParams.isNull(i)) {
                        myStatement.bindNull(i + 1);
                    } else {
                        // convert unicode to string before store in SQLite
                        String s = queryParams.getString(i);
                        myStatement.bindString(i + 1, UnicodeConverter.mixToString(s));
                    }
                }
            }
        } catch (Exception e) {
            // A value that does not bind leaves no statement open behind the error.
            myStatement.close();
            throw e;
        }
        return myStatement;
    }

    private static JSONObject executeInsert(SQLiteDatabase db, SQLParams params) throws Exception {
        JSONObject rowsAffectedObj = new JSONObject();
        long insertId;
        SQLiteStatement myStatement = bindStatement(db, params);
        try {
            // executeInsert returns -1 when no row was inserted; that case reports rowsAffected 0
            // and no insertId.
            insertId = myStatement.executeInsert();
            // statement has finished with no constraint violation
            if (insertId != -1) {
                rowsAffectedObj.put("insertId", insertId);
                rowsAffectedObj.put("rowsAffected", 1);
            } else {
                rowsAffectedObj.put("rowsAffected", 0);
            }
        } finally {
            myStatement.close();
        }
        return rowsAffectedObj;
    }

    private static JSONObject executeUpdateDelete(SQLiteDatabase db, SQLParams params)
            throws Exception {

        JSONObject rowsAffectedObj = new JSONObject();
        int rowsAffected;
        SQLiteStatement myStatement = bindStatement(db, params);
        try {
            // The returned count is the number of rows the UPDATE or DELETE changed.
            rowsAffected = myStatement.executeUpdateDelete();
            // statement has finished with no constraint violation
            if (rowsAffected != -1) {
                rowsAffectedObj.put("rowsAffected", rowsAffected);
            } else {
                rowsAffectedObj.put("rowsAffected", 0);
            }
        } finally {
            myStatement.close();
        }
        return rowsAffectedObj;
    }

    private static JSONObject executeRawQuery(SQLiteDatabase db, SQLParams p)
            throws Exception {

        JSONObject rowsResult = new JSONObject();

        Cursor cur = null;
        try {
            JSONArray queryParams = p.getArgs();
            // rawQuery takes only strings, so numbers pass as their text (3 becomes "3"), and a
            // JSON null is passed as an empty string, not as SQL NULL; string arguments are not
            // unescaped here.
            if (queryParams == null) queryParams = new JSONArray();
            int pLen = queryParams.length();
            String[] params = new String[pLen];
            for (int i = 0; i < pLen; i++) {
                if (queryParams.isNull(i)) {
                    params[i] = "";
                } else {
                    params[i] = queryParams.getString(i);
                }
            }
            cur = db.rawQuery(p.getSql(), params);

            // "rows" is present only when at least one row came back; an empty result holds only
            // rowsAffected 0.
            if (cur != null && cur.moveToFirst()) {
                JSONArray rowsArrayResult = new JSONArray();
                String key;
                int colCount = cur.getColumnCount();

                // Build up JSON result object for each row
                do {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < colCount; ++i) {
                        // Column names are the keys, so when two columns share a name, as with two
                        // id columns from a join, the later one overwrites the earlier in the row
                        // object.
                        key = cur.getColumnName(i);
                        // check the value's type
                        switch (cur.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(key, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(key, cur.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(key, cur.getDouble(i));
                                break;
                            // Blobs are read as Base64 text, strings as text with escapes decoded.
                            case Cursor.FIELD_TYPE_BLOB:
                                row.put(key, Base64.encodeToString(cur.getBlob(i), Base64.NO_WRAP));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                            default: /* (just in case) */
                                // convert unicode escapes to string
                                row.put(key, UnicodeConverter.mixToString(cur.getString(i)));
                                break;
                        }
                    }
                    rowsArrayResult.put(row);
                } while (cur.moveToNext());
                rowsResult.put("rows", rowsArrayResult);
            }
            rowsResult.put("rowsAffected", 0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return rowsResult;
    }

    public interface TransactionCallback {
        /**
         * Receives the batch's elapsed time in milliseconds.
         */
        void success(long execution);

        void fail(JSONObject error);
    }

    /** One adapter for both callbacks: results as an Object, failures as their JSON text. */
    public interface ExecuteCallback extends Callback, TransactionCallback {
        /**
         * The JSONObject and long overloads from the two parent interfaces all funnel into these
         * two methods, so an implementer writes only success(Object) and fail(String).
         */
        void success(Object result);
        void fail(String message);
        default void success(JSONObject result) { success((Object) result); }
        default void success(long execution) { success((Object) execution); }
        default void fail(JSONObject error) { fail(error.toString()); }
    }

    public static void executeSqlInTransaction(SQLiteDatabase db,
                                               JSONArray array,
                                               TransactionCallback callback) {
        // Holds the statement currently running, so that an error can report its SQL and
        // arguments.
        SQLParams params = null;
        try {
            long startMillis = System.currentTimeMillis();
            db.beginTransactionNonExclusive();
            // Any failure rolls back every earlier statement and becomes fail with code -1: a bad
            // entry, a missing "sql" key, an SQL error or a rejected type. SELECT results are run
            // but discarded, and an empty array commits nothing yet reports success.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String sql = json.getString("sql");
                // "params" is optional; when it is absent the statement has no arguments.
                JSONArray args = json.optJSONArray("params");
                params = new SQLParams(sql, args);
                StatementType type = StatementType.of(params.getSql());
                if (type == StatementType.select) {
                    executeRawQuery(db, params);
                } else {
                    // transaction control statements are not supported
                    if (type == StatementType.begin
                            || type == StatementType.commit
                            || type == StatementType.rollback) {
                        throw new RuntimeException("no support '" + type.name() + "'");
                    }
                    switch (type) {
                        case update:
                        case delete:
                            executeUpdateDelete(db, params);
                            break;
                        case insert:
                            executeInsert(db, params);
                            break;
                        default:
                            executeRawQuery(db, params);
                            break;
                    }
                }
            }
            db.setTransactionSuccessful();
            // Commits here, so that a failed commit reaches the caller as an error (naming no statement).
            params = null;
            db.endTransaction();
            long endMillis = System.currentTimeMillis();
            callback.success(endMillis - startMillis);
        } catch (Exception ex) {
            ex.printStackTrace();
            JSONObject error = SQLiteError.error(-1, ex);
            if (params != null) {
                try {
                    error.put("sqlStatement", params.getSql());
                    error.put("sqlParam", params.getArgs());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            callback.fail(error);
        } finally {
            // Rolls back a batch that failed before its commit. A failure here is only logged,
            // since the callback has already been called.
            if (db.inTransaction()) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
