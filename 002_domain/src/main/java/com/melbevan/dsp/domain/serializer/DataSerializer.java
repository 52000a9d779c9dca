package com.melbevan.dsp.domain.serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes an object to a file and reads it back with Java serialization.
 */
public final class DataSerializer {

    private DataSerializer() {
    }

    /**
     * Reads the one object stored in the file.
     */
    public static Object javaDeserialization(String path) throws ClassNotFoundException, IOException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(path))))) {
            return in.readObject();
        }
    }

    /**
     * Replaces the file with the serialized object.
     */
    public static void javaSerialization(Object data, String path) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(path))))) {
            out.writeObject(data);
        }
    }
}
