/*
 * Checks the plug-in's activator under an embedded OSGi framework: the framework, not the test,
 * starts and stops the bundle, and the test reads the activator's static state by reflection on
 * the bundle's own class.
 */
package com.ibm.wdt.webtools.dojo.library.distributions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import devtools.stubs.eclipse.EclipseRuntime;

class DojoActivatorTest {

    @Test
    void theFrameworkStartsAndStopsThePlugin() throws Exception {
        EclipseRuntime runtime = new EclipseRuntime();
        try {
            Bundle bundle = runtime.startPlugin(new File("target/classes"));
            // The bundle's loader gives its own copy of the activator class, whose statics the
            // framework set when it started the bundle.
            Class<?> activator = bundle.loadClass(DojoActivator.class.getName());
            AbstractUIPlugin plugin = (AbstractUIPlugin) activator.getMethod("getDefault").invoke(null);
            assertSame(activator, plugin.getClass());
            assertSame(bundle, plugin.getBundle());
            assertEquals(DojoActivator.PLUGIN_ID, activator.getMethod("getID").invoke(null));
            bundle.stop();
            // Once the bundle is stopped, getDefault is expected to give null.
            assertNull(activator.getMethod("getDefault").invoke(null));
        } finally {
            // Stops the framework even when an assertion fails.
            runtime.stop();
        }
    }
}
