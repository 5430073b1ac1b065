package com.ralvovio.framework.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable values in the app's private files, one file per key. Saving null deletes
 * the key; reading a missing or unreadable key gives null.
 */
public class StorageHelper {
    private final File dir;

    public StorageHelper(Context context) {
        dir = new File(context.getFilesDir(), "storage");
    }

    public Object read(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void save(String key, Object value) {
        File file = new File(dir, key);
        if (value == null) {
            file.delete();
            return;
        }
        dir.mkdirs();
        // Written aside and renamed over the key, so a reader on another thread never sees a half-written file.
        try {
            File part = File.createTempFile("save", ".part", dir);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part))) {
                out.writeObject(value);
            }
            part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
