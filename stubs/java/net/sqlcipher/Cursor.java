// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library can't load on a JVM):
// a plain wrapper around the android.database.Cursor that the stand-in SQLiteDatabase gets back.
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
