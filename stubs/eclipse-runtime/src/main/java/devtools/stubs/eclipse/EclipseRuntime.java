// Stand-in for the Eclipse runtime (see README): an embedded Equinox framework with the p2 profile.
package devtools.stubs.eclipse;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.equinox.internal.p2.core.AgentLocation;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the Eclipse runtime that hosts the plug-ins: a real embedded Equinox framework.
 * The workbench classes on the class path serve the plug-ins that extend AbstractUIPlugin, and the
 * real p2 classes, started on the framework, keep the profile of the installed features.
 */
@SuppressWarnings("restriction")
public class EclipseRuntime {

    public static final String PROFILE_ID = "DevtoolsProfile";

    private final Framework framework;

    public EclipseRuntime() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("eclipse-runtime").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.eclipse.ui.plugin");
        config.put("eclipse.p2.profile", PROFILE_ID);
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

    /**
     * Starts a plug-in whose classes are on the class path, as the IDE starts its own plug-ins.
     */
    public void startActivator(BundleActivator activator) throws Exception {
        // Eclipse starts a plug-in's activator when the framework starts its bundle, and passes
        // that bundle's context; here the activator is called directly with the framework's own
        // context.
        activator.start(getContext());
    }

    /**
     * Starts p2 with a profile that holds the installed features, and the p2 UI on it.
     */
    public void startProvisioning(Collection<IInstallableUnit> installedFeatures) throws Exception {
        BundleContext context = getContext();
        // The p2 activators are also started by hand on the framework's context rather than from
        // their bundles.
        new org.eclipse.equinox.internal.p2.repository.Activator().start(context);
        new EngineActivator().start(context);
        AgentLocation location = new AgentLocation(Files.createTempDirectory("p2").toUri());
        context.registerService(IAgentLocation.class, location, null);
        ProvisioningAgent agent = new ProvisioningAgent();
        agent.setBundleContext(context);
        SimpleProfileRegistry registry = new SimpleProfileRegistry(agent, SimpleProfileRegistry.getDefaultRegistryDirectory(location));
        agent.registerService(IProfileRegistry.SERVICE_NAME, registry);
        context.registerService(IProvisioningAgent.class, agent, null);

        Profile profile = (Profile) registry.addProfile(PROFILE_ID);
        registry.lockProfile(profile);
        for (IInstallableUnit feature : installedFeatures) {
            profile.addInstallableUnit(feature);
        }
        registry.updateProfile(profile);
        registry.unlockProfile(profile);
        new ProvUIActivator().start(context);
    }

    /**
     * A feature's group unit, as p2 lists installed features.
     */
    public static IInstallableUnit featureGroup(String id, String version) {
        InstallableUnitDescription description = new InstallableUnitDescription();
        description.setId(id);
        description.setVersion(Version.create(version));
        description.setProperty(QueryUtil.PROP_TYPE_GROUP, Boolean.TRUE.toString());
        return MetadataFactory.createInstallableUnit(description);
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }
}
