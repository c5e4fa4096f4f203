/*
 * Points Robolectric at the watch build's packed resources and at the wear manifest by overriding
 * those two build-system properties, and keeps every other property from the default runner.
 * target/wear/resources.ap_ must be built before any watch test runs.
 */
package com.bradaro.app.bradaro;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

// Runs a test on the watch's package: the resources packed with the watch's manifest (src/wear/AndroidManifest.xml).
public class WatchRunner extends RobolectricTestRunner {

    public WatchRunner(Class<?> test_class) throws InitializationError {
        super(test_class);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        // Relative paths resolve against the working directory, so the run must start at the
        // project root.
        properties.setProperty("android_resource_apk", new File("target/wear/resources.ap_").getAbsolutePath());
        properties.setProperty("android_merged_manifest", new File("src/wear/AndroidManifest.xml").getAbsolutePath());
        return properties;
    }
}
