/*
 * Static file helpers for listing files, deleting recursively, closing streams, writing sizes as
 * text and cleaning file names.
 */
package io.vec.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;

public final class FileUtils {

    private FileUtils() {
    }

    public static void fill(byte[] array, byte value) {
        Arrays.fill(array, value);
    }

    /**
     * The visible files of dir; an empty array when there are none or dir can't be read.
     */
    public static File[] listFiles(String dir) {
        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories and hidden files are left out.
                return file.isFile() && !file.isHidden();
            }
        });
        return files != null ? files : new File[0];
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is dropped.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes what dir holds, and dir itself when deleteDir is true.
     */
    public static void clearDirectory(File dir, boolean deleteDir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Recursion empties a subfolder before deleting it, because File.delete
                    // removes only empty directories. Failed deletes are not reported.
                    clearDirectory(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    /**
     * 0 gives "0B", 1536 gives "1.5KB", 5242880 gives "5.0MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at TB: 2^50 bytes gives 1024.0TB rather than moving to a larger unit.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal mark, whatever the device locale.
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    /**
     * Replaces what a file name can't hold (separators, reserved characters, white space) with "_".
     */
    public static String toFileName(String name) {
        // A run of such characters becomes a single underscore: " a/b  c " is trimmed to "a/b  c"
        // and gives "a_b_c".
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }
}
