// Stand-in for the platform's performance operation: a timed step that is started and then ends; here it measures nothing.
package com.melbevan.fdrs.core.perf;

public class Operation {

    public void start() {
        // nothing is measured
    }

    public void succeed() {
        // nothing is measured
    }

    public void fail() {
        // nothing is measured
    }

    public void fail(String reason) {
        // nothing is measured
    }

    public void abort() {
        // nothing is measured
    }
}
