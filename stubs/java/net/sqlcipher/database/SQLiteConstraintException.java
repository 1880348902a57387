/*
 * Stand-in for SQLCipher's constraint error: SQLiteStatement rethrows Android's
 * SQLiteConstraintException as this one, as the real engine throws it.
 */
package net.sqlcipher.database;

/**
 * Unlike SQLCipher's, not an SQLiteException.
 */
public class SQLiteConstraintException extends RuntimeException {
    public SQLiteConstraintException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
