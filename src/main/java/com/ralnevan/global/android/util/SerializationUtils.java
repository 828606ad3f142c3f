/*
 * Turns a Serializable object into a string by Java serialization followed by the Base64 helper,
 * and turns such a string back into an object. Both methods return null on null input or on a
 * serialization or class-lookup failure, after printing the stack trace.
 */
package com.ralnevan.global.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils<E> {

    public static String toString(Serializable obj) {
        String out = null;
        if (obj != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // Every object reachable from obj must also be Serializable; otherwise writeObject
                // throws NotSerializableException, an IOException, and null is returned.
                oos.writeObject(obj);
                out = Base64.encodeToString(baos.toByteArray(), 0);
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
            }
        }
        return out;
    }

    public static Serializable toObject(String str) {
        Serializable out = null;
        if (str != null) {
            try {
                ByteArrayInputStream bios = new ByteArrayInputStream(Base64.decode(str, 0));
                ObjectInputStream ois = new ObjectInputStream(bios);
                // A stored class that cannot be found when reading gives ClassNotFoundException,
                // and null is returned.
                out = (Serializable)ois.readObject();
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                out = null;
            }

        }
        return out;
    }
}
