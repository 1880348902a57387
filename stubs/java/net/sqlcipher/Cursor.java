/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor, for running this library on the JVM under
 * Robolectric (SQLCipher ships only Android-native engines). It is Android's own Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
