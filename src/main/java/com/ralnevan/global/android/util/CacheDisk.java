package com.ralnevan.global.android.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps serializable objects in the app's private files, one file per name. */
public class CacheDisk {

    public static void saveObject(Context context, String name, Object data) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            out.writeObject(data);
        } finally {
            out.close();
        }
    }

    public static Object getObject(Context context, String name) throws IOException {
        FileInputStream fileIn = context.openFileInput(name);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            fileIn.close();
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }
}
