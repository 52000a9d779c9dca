// Stand-in for the platform's byte container: the first n bytes of an array.
package com.melbevan.etis.runtime.utils.io;

import java.util.Arrays;

public class ByteCollection {

    private final byte[] bytes;

    public ByteCollection() {
        this(new byte[0], 0);
    }

    public ByteCollection(byte[] bytes, int length) {
        this.bytes = Arrays.copyOf(bytes, length);
    }

    public byte[] toArray() {
        return bytes.clone();
    }
}
