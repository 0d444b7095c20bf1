/*
 * Keeps one static connection under the class lock, reusing it while it stays open for the same
 * path. The first call, or any call after the connection has closed or the path has changed,
 * creates the folder if needed, opens the file with the passphrase and makes sure qclogin exists.
 * saveAccount in TaskRegisterAccount reads and writes qclogin through this connection.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import com.privirix.qcsdk.SdkConst;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * Opens the encrypted database "qcsdk.db" (passphrase SdkConst.ENCRYPT_KEY) holding the cached
 * logins in table qclogin, and keeps it open for later calls.
 */
public class SQLiteHelper {
    private static final String DB_NAME = "qcsdk.db";
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS qclogin ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, password TEXT, login_type INTEGER, "
            + "access_token TEXT, token_expire INTEGER, last_login_time INTEGER, create_time INTEGER, "
            + "update_time INTEGER)";

    private static SQLiteDatabase sDb;
    private static String sPath;

    /** The cached database while it is open and for the same file; otherwise opened again. */
    public static synchronized SQLiteDatabase getInstance(Context context) {
        File dbFile = context.getDatabasePath(DB_NAME);
        // The path check makes a context that resolves to a different database file open that file
        // instead of reusing the cached connection.
        if (sDb != null && sDb.isOpen() && dbFile.getAbsolutePath().equals(sPath)) {
            return sDb;
        }
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists()) {
            // On first run the databases folder may not exist yet, so it is created before the
            // file is opened.
            dir.mkdirs();
        }
        sDb = SQLiteDatabase.openOrCreateDatabase(dbFile, SdkConst.ENCRYPT_KEY, null);
        sPath = dbFile.getAbsolutePath();
        // CREATE TABLE IF NOT EXISTS is safe to run on every open, so the table is present before
        // any caller queries it.
        sDb.execSQL(CREATE_TABLE);
        return sDb;
    }
}
