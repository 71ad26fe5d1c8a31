package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: the served SQLCipher library ships only Android native
 * libraries, which do not load on this JVM. It offers the members this app calls and hands them on
 * to android.database.sqlite.SQLiteDatabase. It encrypts nothing, so it opens only plain databases
 * (as SQLCipher does with an empty password).
 */
public class SQLiteDatabase {
    /** Creates cursors for a query; accepted for the API's shape, null takes the default. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native libraries here; this stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        if (password != null && !password.isEmpty())
            throw new UnsupportedOperationException("This stand-in opens only plain databases");
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
