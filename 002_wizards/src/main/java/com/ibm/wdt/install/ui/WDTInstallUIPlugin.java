package com.ibm.wdt.install.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The install UI plug-in's activator, which holds its images and logs its errors.
 */
public class WDTInstallUIPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ibm.wdt.install.ui"; //$NON-NLS-1$

    private static WDTInstallUIPlugin plugin;

    public WDTInstallUIPlugin() {
        // The framework creates the activator; the static is null before that and again after
        // stop.
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers asking during shutdown get null.
        plugin = null;
        super.stop(context);
    }

    public static WDTInstallUIPlugin getDefault() {
        return plugin;
    }

    /**
     * The icons are read through this class, so they load from the bundle and from the class path.
     */
    protected void initializeImageRegistry(ImageRegistry registry) {
        // Looked up by the key "wdtFeature" through getImage.
        registry.put("wdtFeature", ImageDescriptor.createFromURL(WDTInstallUIPlugin.class.getResource("/icons/wdtFeature.png"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Like logError, this needs a started plug-in; getDefault is null otherwise.
     */
    public static Image getImage(String key) {
        return getDefault().getImageRegistry().get(key);
    }

    public static void logError(String message, Throwable throwable) {
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, throwable));
    }
}
