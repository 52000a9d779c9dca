// Stand-in for the platform's performance operation registry: hands out a fresh operation and reads settings from system properties.
package com.melbevan.fdrs.core.perf;

public final class OperationManager {

    private OperationManager() {
    }

    public static Operation getOperation(String owner, String operationId, String name) {
        return new Operation();
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
