/*
 * Keeps one Java-serialized instance per class under the app's files directory, in a file named
 * after the class's full name with ".ser" added. serialize overwrites that file, deserialize reads
 * it back or falls back to a fresh instance, and remove deletes it. Every call resolves the folder
 * through AlContext, so that context must be available first.
 */
package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Saves one object per class in the app's files folder.
 */
public class SdkSerialize {

    public static void serialize(Serializable object) {
        // The file name comes from the runtime class, so a subclass instance is saved under the
        // subclass's name, and only deserialize with that same class finds it.
        File file = file(object.getClass());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            AlLog.e(e, "save %s failed", file);
        }
    }

    /**
     * @return the saved object, or a new one where nothing is saved.
     */
    public static <T> T deserialize(Class<T> clazz) {
        File file = file(clazz);
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return clazz.cast(in.readObject());
            } catch (Exception e) {
                // A corrupt or incompatible file is only logged. The code falls through to a fresh
                // instance and leaves the file in place.
                AlLog.e(e, "read %s failed", file);
            }
        }
        try {
            // This fallback needs a no-argument constructor it can reach. Without one, the
            // reflective failure is thrown as IllegalStateException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void remove(Class<?> clazz) {
        file(clazz).delete();
    }

    private static File file(Class<?> clazz) {
        return new File(AlContext.appContext().getFilesDir(), clazz.getName() + ".ser");
    }
}
