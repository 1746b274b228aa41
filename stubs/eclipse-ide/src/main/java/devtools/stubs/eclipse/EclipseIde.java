package devtools.stubs.eclipse;

import java.io.File;
import java.lang.reflect.Method;

import org.osgi.framework.Bundle;

import com.ibm.wdt.webtools.dojo.library.distributions.DojoActivator;

/**
 * Stand-in for the Eclipse IDE: starts the runtime stand-in and runs the plug-ins in it.
 */
public class EclipseIde {

    public static void main(String[] args) throws Exception {
        EclipseRuntime runtime = new EclipseRuntime();
        try {
            runDojoPlugin(runtime);
        } finally {
            runtime.stop();
        }
    }

    private static void runDojoPlugin(EclipseRuntime runtime) throws Exception {
        File plugin = new File(DojoActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Bundle bundle = runtime.startPlugin(plugin);
        // the bundle's own copy of the class, not the one on this class path
        Class<?> activator = bundle.loadClass(DojoActivator.class.getName());
        Method getDefault = activator.getMethod("getDefault");
        System.out.println(bundle.getSymbolicName() + " started (state " + bundle.getState() + "), DojoActivator.getID() = "
                + activator.getMethod("getID").invoke(null));
        bundle.stop();
        System.out.println(bundle.getSymbolicName() + " stopped (state " + bundle.getState() + "), DojoActivator.getDefault() = "
                + getDefault.invoke(null));
    }
}
