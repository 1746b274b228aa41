package com.ibm.wdt.webtools.dojo.library.distributions;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The Dojo Plugins activator class which controls the plug-in life cycle
 */
public class DojoActivator extends AbstractUIPlugin {

  /**
   * The plug-in ID
   */
  public static final String PLUGIN_ID = "com.ibm.wdt.webtools.dojo.library.distributions";

  /**
   * The shared instance
   */
  private static DojoActivator plugin;

  /**
   * The constructor
   */
  public DojoActivator() {
    // The framework creates this instance; getDefault relies on this assignment.
    plugin = this;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Nothing to do
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    // Cleared before super.stop so getDefault returns null once shutdown begins.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance
   * @return the shared instance
   */
  public static DojoActivator getDefault() {
    return plugin;
  }
  
  /**
   * @return the plug-in ID
   */
  public static String getID() {
    // Uses the bundle's symbolic name rather than PLUGIN_ID, and dereferences the shared instance,
    // so calling this before construction or after stop throws a NullPointerException.
    return getDefault().getBundle().getSymbolicName();
  }
}
