package app.core;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Folder helpers for the download storage.
 */
public class FileUtils {
    /** Deletes everything inside the folder and keeps the folder. */
    public static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null)
            throw new IOException("Not a readable directory: " + directory);
        for (File file : files) {
            if (file.isDirectory())
                cleanDirectory(file);
            if (!file.delete())
                throw new IOException("Cannot delete " + file);
        }
    }

    /** The total size in bytes of the files under the folder. */
    public static long sizeOfDirectory(File directory) {
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files)
                size += file.isDirectory() ? sizeOfDirectory(file) : file.length();
        }
        return size;
    }

    /** A byte count for people, e.g. 0 gives "0 B" and 1536 gives "1.5 KB". */
    public static String formatSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}
