/*
 * Runs an embedded Felix framework for tests, with storage in a new temporary directory that is
 * wiped on first init. start must come before stop and before any getBundle call that should find
 * a bundle; between runs the field is null.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin;

import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/** An embedded framework that every class on the test class path belongs to. */
public class TestFramework implements FrameworkUtilHelper {

    private static Framework framework;

    static BundleContext start() throws Exception {
        framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        return framework.getBundleContext();
    }

    static void stop() throws Exception {
        framework.stop();
        // Waits at most ten seconds for the framework to stop.
        framework.waitForStop(10_000);
        // Cleared so getBundle answers empty once the framework is gone.
        framework = null;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> type) {
        // A Framework is itself a Bundle, so this same bundle is returned for any class, whatever
        // its package.
        return Optional.ofNullable(framework);
    }
}
