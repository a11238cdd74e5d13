/*
 * Tells whether external storage is mounted for writing, and deletes a file or a whole directory
 * tree depth first.
 */
package za.co.lannelor.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file, which ends the recursion, and children go first
        // because File.delete does not remove a directory that still has entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
