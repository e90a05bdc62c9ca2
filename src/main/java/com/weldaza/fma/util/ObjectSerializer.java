package com.weldaza.fma.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a serializable object into a string that fits in the preferences, and back.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    /** The object Java-serialized and Base64-encoded; an empty string for null. */
    public static String serialize(Serializable object) throws IOException {
        if (object == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The object a {@link #serialize} string holds; null for an empty string. */
    public static Object deserialize(String value) throws IOException, ClassNotFoundException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
