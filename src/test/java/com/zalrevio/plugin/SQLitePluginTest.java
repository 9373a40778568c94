/*
 * Drives SQLitePlugin through Bridge against a database file in the app's files directory. The
 * flow is open, then executeSql for single statements and executeSqlInTransaction for batches of
 * {sql, params} objects, then close and delete. Answers are JSON objects with rows, rowsAffected,
 * insertId and executionTime, and failures carry a message or a code.
 * closingAPathEndsItsWriteThread reads the plugin's per-path executors to show that close shuts
 * down the one for its path.
 */
package com.zalrevio.plugin;

import com.zalrevio.Bridge;
import com.zalrevio.core.utils.DBOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {

    private Bridge bridge;
    private String db;

    @Before
    public void setUp() {
        bridge = Bridge.start();
        // An absolute path, so the plugin opens the same file the test later checks with
        // File.exists.
        db = new File(bridge.activity.getFilesDir(), "test.db").getAbsolutePath();
    }

    private Bridge.Result call(String action, Object... args) {
        // The varargs become a JSON array argument list; the last answer the call produced within
        // 5000 ms is returned.
        List<Bridge.Result> results = bridge.call("SQLitePlugin", action, new JSONArray(Arrays.asList(args)).toString(), 5000);
        return results.get(results.size() - 1);
    }

    @Test
    public void statementsAndTransactionsAnswerWithDBHandlerShapes() throws Exception {
        assertTrue(call("open", db).ok);
        assertTrue(call("executeSql", db, "CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT)").ok);
        // The parameter holds a backslash-u escape rather than a character; the plugin turns it
        // into one, which is why row 1 reads "ab" below.
        JSONObject insert = new JSONObject(call("executeSql", db, "INSERT INTO t(name) VALUES(?)", new JSONArray().put("a\\u0062")).message);
        assertEquals(1, insert.getInt("insertId"));
        assertEquals(1, insert.getInt("rowsAffected"));
        assertTrue(insert.has("executionTime"));

        JSONArray batch = new JSONArray()
                .put(new JSONObject().put("sql", "INSERT INTO t(name) VALUES(?)").put("params", new JSONArray().put("c")))
                .put(new JSONObject().put("sql", "UPDATE t SET name = ? WHERE id = ?").put("params", new JSONArray().put("d").put(2)));
        // Row 2 is inserted as "c" and then updated to "d" in the same transaction; a successful
        // batch answers with a bare number.
        Bridge.Result tx = call("executeSqlInTransaction", db, batch);
        assertTrue(tx.ok);
        Long.parseLong(tx.message);

        // A failing statement rolls the whole batch back and names itself.
        JSONArray failing = new JSONArray()
                .put(new JSONObject().put("sql", "INSERT INTO t(name) VALUES('x')"))
                .put(new JSONObject().put("sql", "INSERT INTO missing VALUES(1)"));
        Bridge.Result failed = call("executeSqlInTransaction", db, failing);
        assertFalse(failed.ok);
        // The failure message must name the statement that failed.
        assertTrue(failed.message, failed.message.contains("INSERT INTO missing"));

        // Only rows 1 and 2 exist because the 'x' insert from the failed batch was rolled back; a
        // SELECT reports rowsAffected 0.
        JSONObject select = new JSONObject(call("executeSql", db, "SELECT id, name FROM t ORDER BY id").message);
        assertEquals("[{\"id\":1,\"name\":\"ab\"},{\"id\":2,\"name\":\"d\"}]", select.getJSONArray("rows").toString());
        assertEquals(0, select.getInt("rowsAffected"));

        assertTrue(call("close", db).ok);
        assertTrue(call("delete", db).ok);
        assertFalse(new File(db).exists());
    }

    @Test
    public void blobCellsAreReadAndAFailedCommitIsAnError() throws Exception {
        call("open", db);
        call("executeSql", db, "CREATE TABLE parent(id INTEGER PRIMARY KEY, data BLOB)");
        call("executeSql", db, "INSERT INTO parent VALUES(1, X'00FF10')");
        JSONObject select = new JSONObject(call("executeSql", db, "SELECT data FROM parent").message);
        // BLOB cells come back as Base64 text: the bytes 00 FF 10 give "AP8Q".
        assertEquals("AP8Q", select.getJSONArray("rows").getJSONObject(0).getString("data"));

        // A deferred foreign key is checked, and fails, only when the batch commits.
        call("executeSql", db, "CREATE TABLE child(pid INTEGER REFERENCES parent(id) DEFERRABLE INITIALLY DEFERRED)");
        // Foreign keys are switched on for the connection the plugin holds for this path, taken
        // from DBOpenHelper.
        DBOpenHelper.getInstance().getDatabase(db).setForeignKeyConstraintsEnabled(true);
        JSONArray orphan = new JSONArray().put(new JSONObject().put("sql", "INSERT INTO child VALUES(2)"));
        Bridge.Result failed = call("executeSqlInTransaction", db, orphan);
        assertFalse(failed.message, failed.ok);
        assertTrue(failed.message, failed.message.contains("FOREIGN KEY"));
        call("close", db);
    }

    @Test
    public void closingAPathEndsItsWriteThread() throws Exception {
        call("open", db);
        call("executeSql", db, "CREATE TABLE t(id INTEGER)");
        // Reads the plugin's private map of per-path executors by reflection; the executor is
        // captured before close so it can still be awaited afterwards.
        Map<String, ExecutorService> perPath = ReflectionHelpers.getField(
                bridge.webView.getPluginManager().getPlugin("SQLitePlugin"), "serialExecutors");
        ExecutorService writes = perPath.get(db);
        call("close", db);
        // awaitTermination returns true only once the executor has been shut down and its tasks
        // have finished.
        assertTrue(writes.awaitTermination(2, TimeUnit.SECONDS));
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty path fails with 1001, a statement on a path not yet opened answers "database
        // not open", and an empty statement is 1001.
        assertEquals(1001, new JSONObject(call("open", "").message).getInt("code"));
        Bridge.Result notOpen = call("executeSql", db, "SELECT 1");
        assertEquals("database not open", new JSONObject(notOpen.message).getString("msg"));
        assertEquals(1001, new JSONObject(call("executeSql", db, "").message).getInt("code"));

        call("open", db);
        // Transaction control is refused in executeSql with a message containing "no support", and
        // a COMMIT inside a batch fails too; a misspelt statement fails in SQLite.
        Bridge.Result begin = call("executeSql", db, "BEGIN");
        assertFalse(begin.ok);
        assertTrue(begin.message, begin.message.contains("no support"));
        assertFalse(call("executeSql", db, "SELEC 1").ok);
        JSONArray withBegin = new JSONArray().put(new JSONObject().put("sql", "COMMIT"));
        assertFalse(call("executeSqlInTransaction", db, withBegin).ok);
        call("close", db);

        // Deleting a file that does not exist fails with its own message, and an unknown action
        // fails.
        Bridge.Result missing = call("delete", db + ".none");
        assertEquals("db文件不存在", new JSONObject(missing.message).getString("msg"));
        assertFalse(call("nope").ok);
    }
}
