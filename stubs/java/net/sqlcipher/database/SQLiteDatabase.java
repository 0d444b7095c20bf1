// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library can't
// load on a JVM, so this hands each call on to android.database.sqlite (real SQLite under
// Robolectric) and rows are really stored. The passphrase is accepted but NOT used: the file is
// not encrypted.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import java.io.File;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Opens the database file, creating it when absent. password is ignored (no encryption);
     * factory is accepted for the usual opener shape and not used.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, Object factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] args) {
        try {
            mDb.execSQL(sql, args);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Runs a query; each argument is bound as its text (toString), null stays null. */
    public Cursor rawQuery(String sql, Object[] args) {
        String[] strArgs = null;
        if (args != null) {
            strArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                strArgs[i] = args[i] == null ? null : args[i].toString();
            }
        }
        try {
            return new Cursor(mDb.rawQuery(sql, strArgs));
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void close() {
        mDb.close();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }
}
