/*
 * Reads and writes a Properties file through streams that try-with-resources closes, and logs any
 * I/O failure through AlLog. load signals failure with null, while store only logs, so a failed
 * store shows up nowhere but the log.
 */
package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SdkProperties {

    /**
     * @return the file's properties, or null where it cannot be read.
     */
    public static Properties load(File file) {
        try (InputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            AlLog.e(e, "load %s failed", file);
            return null;
        }
    }

    public static void store(File file, Properties properties) {
        try (OutputStream out = new FileOutputStream(file)) {
            // A null comment makes Properties.store write no comment line of its own, only the
            // date line it always adds.
            properties.store(out, null);
        } catch (IOException e) {
            AlLog.e(e, "store %s failed", file);
        }
    }
}
