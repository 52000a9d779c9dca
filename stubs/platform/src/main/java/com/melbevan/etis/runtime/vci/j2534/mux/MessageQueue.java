// Stand-in for the platform's receive queue of a logical channel.
package com.melbevan.etis.runtime.vci.j2534.mux;

import com.melbevan.etis.runtime.vci.j2534.mux.msg.MuxMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageQueue {
    private final LinkedBlockingQueue<MuxMessage> queue = new LinkedBlockingQueue<>();

    public void add(MuxMessage message) {
        queue.add(message);
    }

    /** Waits up to the timeout for a message; null when none came. */
    public MuxMessage remove(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    public void clear() {
        queue.clear();
    }
}
