/*
 * Runs SQLite operations for the JavaScript side on databases keyed by file path, with connections
 * held by DBOpenHelper. Action names are first mapped to integer codes and then dispatched; any
 * unlisted name gets a defError reply, and onExecute returns true in every case. open, close and
 * delete work synchronously on the calling thread, while statements run off it. Queries share one
 * pool sized to the CPU count. Writes use a single-thread executor per path, so writes to one
 * database run one at a time in submission order. Whole transactions go to Cordova's thread pool.
 * close and delete retire the path's write executor, and onDestroy shuts every executor down.
 */
package com.zalrevio.plugin;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.sqlite.DBHandler;
import com.zalrevio.plugin.sqlite.SQLiteCallback;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class SQLitePlugin extends BaseCordovaPlugin {

    //每个数据库对应一个executor
    private Map<String, ExecutorService> serialExecutors = new ConcurrentHashMap<>();
    //所有查询语句使用同一个executor
    private ExecutorService parallelExecutor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() );

    @Override
    public void onDestroy() {
        // shutdown() refuses new submissions but lets queued statements finish; it does not wait
        // for them.
        for (ExecutorService executor : serialExecutors.values()) {
            executor.shutdown();
        }
        parallelExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        // Wraps the bridge callback once, so every handler reports through SQLiteCallback.
        SQLiteCallback sqLiteCallback = new SQLiteCallback(callback);
        int actionCode = -1;
        switch (action) {
            case "open":
                actionCode = 0;
                break;
            case "close":
                actionCode = 1;
                break;
            case "delete":
                actionCode = 2;
                break;
            case "executeSql":
                actionCode = 3;
                break;
            case "executeSqlInTransaction":
                actionCode = 4;
                break;
        }
        switch (actionCode) {
            case 0:
                open(data, sqLiteCallback);
                break;
            case 1:
                close(data, sqLiteCallback);
                break;
            case 2:
                delete(data, sqLiteCallback);
                break;
            case 3:
                executeSql(data, sqLiteCallback);
                break;
            case 4:
                executeSqlInTransaction(data, sqLiteCallback);
                break;
            default:
                callback.defError("android not support " + action);
                break;
        }
        return true;
    }

    private void open(JSONArray data, final SQLiteCallback callback) {
        String path = data.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        try {
            // Closing first means that opening a path that is already open reopens it, rather than
            // relying on the helper's behaviour for a duplicate open.
            DBOpenHelper.getInstance().close(path);
            DBOpenHelper.getInstance().open(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    private void close(JSONArray data, final SQLiteCallback callback) {
        String path = data.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        try {
            DBOpenHelper.getInstance().close(path);
            // With the executor removed, the next write to this path gets a fresh single-thread
            // executor from executeSql.
            shutdownSerialExecutor(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    private void delete(JSONArray data, final SQLiteCallback callback) {
        String path = data.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        // Existence is checked on the raw path, so a missing file or a directory returns
        // paramsError before any connection is touched.
        File dbFile = new File(path);
        if (!dbFile.exists() || !dbFile.isFile()) {
            callback.paramsError("db文件不存在");
            return;
        }
        try {
            DBOpenHelper.getInstance().close(path);
            DBOpenHelper.getInstance().delete(path);
            shutdownSerialExecutor(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    /**
     * Ends the path's write thread once its queued statements ran; a later write makes a new one.
     */
    private void shutdownSerialExecutor(String path) {
        ExecutorService executor = serialExecutors.remove(path);
        if (executor != null) executor.shutdown();
    }

    private void executeSql(JSONArray data, final SQLiteCallback callback) {
        String dbPath = data.optString(0);
        String sql = data.optString(1);
        JSONArray bindArgs = data.optJSONArray(2);
        if (StrUtils.isEmpty(dbPath) || StrUtils.isEmpty(sql)) {
            callback.paramsError("path和sql不能为空");
            return;
        }
        // A null result is treated as "not opened", so no statement is queued.
        SQLiteDatabase database = DBOpenHelper.getInstance().getDatabase(dbPath);
        if (database == null) {
            callback.paramsError("database not open");
            return;
        }
        final SQLParams sqlParams = new SQLParams(sql, bindArgs);
        //select语句使用并行执行器，其它操作使用串行
        ExecutorService executor = parallelExecutor;
        // The choice rests on SQLParams.isQueryStatement(): a statement it classes as a query runs
        // on the shared pool, while anything else, such as an INSERT, waits behind earlier writes
        // to the same path.
        if (!sqlParams.isQueryStatement()) {
            executor = serialExecutors.get(dbPath);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
                serialExecutors.put(dbPath, executor);
            }
        }
        // The lambda captures the database instance looked up now, not at run time. The outcome is
        // delivered from the executor thread through the adapter below.
        executor.submit(() -> DBHandler.executeSql(database, sqlParams, new SQLitePluginExecuteCallback( callback ) ));
    }

    private void executeSqlInTransaction(JSONArray data, final SQLiteCallback callback) {
        String dbPath = data.optString(0);
        JSONArray statements = data.optJSONArray(1);
        if ( StrUtils.isEmpty(dbPath) || statements == null) {
            callback.paramsError("path和statements不能为空");
            return;
        }
        SQLiteDatabase database = DBOpenHelper.getInstance().getDatabase(dbPath);
        if (database == null) {
            callback.paramsError("database not open");
            return;
        }
        // The whole statements array is one job on Cordova's pool, outside the per-path write
        // executor, so it is not ordered against executeSql writes to the same database.
        cordova.getThreadPool().submit(() -> DBHandler.executeSqlInTransaction(database, statements, new SQLitePluginExecuteCallback( callback)));
    }

    /**
     * Adapts DBHandler's callback to SQLiteCallback. Every failure, whatever its cause, is
     * reported as paramsError carrying DBHandler's message.
     */
    class SQLitePluginExecuteCallback implements DBHandler.ExecuteCallback {

        SQLiteCallback callback;

        public SQLitePluginExecuteCallback(SQLiteCallback callback) {
            this.callback = callback;
        }

        @Override
        public void success(Object result) {
            callback.success(result);
        }

        @Override
        public void fail(String message) {
            callback.paramsError(message);
        }
    }
}
