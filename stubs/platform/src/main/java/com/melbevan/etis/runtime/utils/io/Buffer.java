// Stand-in for the platform's nio-like message buffer: slots with a position and a limit.
package com.melbevan.etis.runtime.utils.io;

public interface Buffer<T> {
    int capacity();

    int remaining();

    Buffer<T> clear();

    Buffer<T> flip();

    /** Relative get: the slot at the position, which then advances. */
    T get();

    T get(int index);

    /** Relative put: fills the slot at the position, which then advances. */
    Buffer<T> put(T value);

    Buffer<T> put(int index, T value);
}
