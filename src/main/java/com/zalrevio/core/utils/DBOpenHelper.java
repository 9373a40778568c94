/*
 * Keeps a process-wide singleton that maps file paths to open SQLiteDatabase connections. open
 * registers a connection, getDatabase returns it while it is open, close removes and closes it,
 * and delete closes it before removing the file. The ConcurrentHashMap lets these be called from
 * several threads.
 */
package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open SQLite databases, one connection per file path.
 */
public class DBOpenHelper {

    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    /** Opens the database file at path, creating it when missing. */
    public SQLiteDatabase open(String path) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        // Opening the same path again replaces the stored connection, and the earlier one is then
        // no longer reached by close.
        databases.put(path, db);
        return db;
    }

    public void close(String path) {
        SQLiteDatabase db = databases.remove(path);
        if (db != null) {
            db.close();
        }
    }

    /** Deletes the database file with its journal files. */
    public boolean delete(String path) {
        // Closed first so the file is not deleted under a tracked connection.
        close(path);
        return SQLiteDatabase.deleteDatabase(new File(path));
    }

    /** The open database at path, or null when it is not open. */
    public SQLiteDatabase getDatabase(String path) {
        SQLiteDatabase db = databases.get(path);
        // A connection that was closed elsewhere reads as not open.
        return db != null && db.isOpen() ? db : null;
    }
}
