/*
 * Static helpers for files. join builds a path with the platform separator, touchIfNeed creates a
 * missing file together with its folders, and accessible checks for a regular file that can be
 * read and written.
 */
package com.mivaria.operate.support.persist;

import java.io.File;
import java.io.IOException;

public class SdkFileIO {

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * Makes the file and its parent folders where they are missing.
     *
     * @return true if the file exists afterwards.
     */
    public static boolean touchIfNeed(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked. If it fails, createNewFile throws an
                // IOException, which becomes a false result.
                parent.mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean accessible(File file) {
        return file.isFile() && file.canRead() && file.canWrite();
    }
}
