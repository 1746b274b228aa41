// Stand-in for the Eclipse IDE (see README): runs the plug-ins and opens the install wizard.
package devtools.stubs.eclipse;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

import com.ibm.wdt.install.ui.WDTInstallUIPlugin;
import com.ibm.wdt.install.ui.repository.DefaultCatalogCategory;
import com.ibm.wdt.install.ui.wizards.SelectBundlesPage;
import com.ibm.wdt.webtools.dojo.library.distributions.DojoActivator;

/**
 * Stand-in for the Eclipse IDE: starts the runtime stand-in and runs the plug-ins in it, then opens
 * the install wizard on the catalog file given as the argument.
 */
@SuppressWarnings("restriction")
public class EclipseIde {

    public static void main(String[] args) throws Exception {
        EclipseRuntime runtime = new EclipseRuntime();
        try {
            runDojoPlugin(runtime);
            openInstallWizard(runtime, new File(args[0]));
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

    private static void openInstallWizard(EclipseRuntime runtime, File catalogFile) throws Exception {
        Display display = new Display();
        // Unlike the IDE, which loads each plug-in as an OSGi bundle, this starts the install UI
        // activator directly with the framework's context, so its classes come from this class
        // path.
        runtime.startActivator(new WDTInstallUIPlugin());
        runtime.startProvisioning(FileDiscoveryStrategy.readInstalledFeatures(catalogFile));
        Catalog catalog = new Catalog();
        catalog.getDiscoveryStrategies().add(new FileDiscoveryStrategy(catalogFile, new DefaultCatalogCategory()));
        Map<String, Object> map = new HashMap<>();
        Wizard wizard = new Wizard() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean performFinish() {
                // Unlike a real install wizard, finishing installs nothing; it only prints the ids
                // of the selected items.
                for (CatalogItem item : (List<CatalogItem>) map.get("selectedItems")) {
                    System.out.println("Selected: " + item.getId());
                }
                return true;
            }
        };
        wizard.setWindowTitle("Install");
        wizard.setNeedsProgressMonitor(true);
        wizard.addPage(new SelectBundlesPage(catalog, map));
        new WizardDialog(null, wizard).open();
        display.dispose();
    }
}
