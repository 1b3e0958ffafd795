/*
 * Stream and file helpers: a close and a recursive delete that ignore failures, and a buffered
 * copy that can report progress and stop early.
 */
package ru.pellatec.system;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {
    private static final int BUFFER_SIZE = 8 * 1024;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteQuietly(File file) {
        if (file == null) return;
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteQuietly(child);
        file.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, null);
    }

    /**
     * Copies until the end of in. Returns false when the progress asked to stop.
     */
    public static boolean copy(InputStream in, OutputStream out, CopyProgress progress) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            // Progress is checked after each write, so the chunk before a stop is already written,
            // and neither stream is closed here.
            if (progress != null && !progress.progress(total))
                return false;
        }
        return true;
    }
}
