/*
 * Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement
 * and rethrows a constraint error as net.sqlcipher's SQLiteConstraintException.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            // Other engine errors stay Android's, where SQLCipher throws its own SQLiteException
            // types.
            throw new SQLiteConstraintException(e);
        }
    }

    public void close() {
        statement.close();
    }
}
