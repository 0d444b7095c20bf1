// Stand-in for SQLCipher's net.sqlcipher.SQLException: the unchecked error the stand-in
// SQLiteDatabase throws when a statement fails.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
