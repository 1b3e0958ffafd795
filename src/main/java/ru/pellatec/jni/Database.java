package ru.pellatec.jni;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The one open connection to a town database (an SQLite file). Opening another file closes the
 * previous connection.
 */
public final class Database {

    private static SQLiteDatabase connection;
    private static File connectedFile;

    private Database() {
    }

    /**
     * Keeps the open connection when it is already to this file.
     */
    public static synchronized void connect(File db) {
        if (connection != null && connection.isOpen() && db.equals(connectedFile)) {
            return;
        }

        disconnect();
        connection = SQLiteDatabase.openDatabase(db.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        connectedFile = db;
    }

    public static synchronized void disconnect() {
        if (connection != null) {
            connection.close();
        }

        connection = null;
        connectedFile = null;
    }

    /**
     * Throws IllegalStateException when no town database is connected.
     */
    public static synchronized SQLiteDatabase connection() {
        if (connection == null) {
            throw new IllegalStateException("No town database is connected");
        }

        return connection;
    }
}
