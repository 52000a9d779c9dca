// Stand-in for the platform's fixed-size buffer of J2534 messages.
package com.melbevan.etis.runtime.j2534.impl.msg;

import com.melbevan.etis.runtime.utils.io.Buffer;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

public class PassThruMsgBuffer implements Buffer<PassThruMsg> {
    private final PassThruMsg[] slots;
    private final int maxMsgBytes;
    private int position;
    private int limit;

    public PassThruMsgBuffer(int capacity, int maxMsgBytes) {
        this.slots = new PassThruMsg[capacity];
        this.maxMsgBytes = maxMsgBytes;
        this.limit = capacity;
    }

    @Override
    public int capacity() {
        return slots.length;
    }

    @Override
    public int remaining() {
        return limit - position;
    }

    @Override
    public Buffer<PassThruMsg> clear() {
        position = 0;
        limit = slots.length;
        return this;
    }

    @Override
    public Buffer<PassThruMsg> flip() {
        limit = position;
        position = 0;
        return this;
    }

    @Override
    public PassThruMsg get() {
        if (position >= limit) {
            throw new BufferUnderflowException();
        }
        return slots[position++];
    }

    @Override
    public PassThruMsg get(int index) {
        return slots[check(index)];
    }

    @Override
    public Buffer<PassThruMsg> put(PassThruMsg value) {
        if (position >= limit) {
            throw new BufferOverflowException();
        }
        slots[position] = fit(value);
        position++;
        return this;
    }

    @Override
    public Buffer<PassThruMsg> put(int index, PassThruMsg value) {
        slots[check(index)] = fit(value);
        return this;
    }

    private int check(int index) {
        if (index < 0 || index >= limit) {
            throw new IndexOutOfBoundsException(index);
        }
        return index;
    }

    private PassThruMsg fit(PassThruMsg value) {
        if (value != null && value.getData().length > maxMsgBytes) {
            throw new IllegalArgumentException("Message of " + value.getData().length + " bytes exceeds " + maxMsgBytes);
        }
        return value;
    }
}
