package devtools.stubs.eclipse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the Eclipse runtime that hosts the plug-ins: a real embedded Equinox framework.
 * The workbench classes on the class path serve the plug-ins that extend AbstractUIPlugin.
 */
public class EclipseRuntime {

    private final Framework framework;

    public EclipseRuntime() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("eclipse-runtime").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.eclipse.ui.plugin");
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
    }

    public BundleContext getContext() {
        return framework.getBundleContext();
    }

    /**
     * Installs a plug-in from its jar or its folder and starts it.
     */
    public Bundle startPlugin(File jarOrFolder) throws Exception {
        Bundle bundle = getContext().installBundle("reference:" + jarOrFolder.getAbsoluteFile().toURI());
        bundle.start();
        return bundle;
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }
}
