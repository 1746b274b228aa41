// Stand-in for the IDE's catalog discovery (see README): reads the catalog from a file.
package devtools.stubs.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.discovery.AbstractCatalogSource;
import org.eclipse.equinox.internal.p2.discovery.AbstractDiscoveryStrategy;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.equinox.internal.p2.discovery.model.Icon;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Stand-in for the IDE's discovery of installable features: reads them from a catalog file, one a line:
 * <pre>
 * item | id | name | version | category, or - for the default category | description | 32x32 icon (optional)
 * installed | id | version
 * </pre>
 * Blank lines and lines starting with # are skipped; icon paths are relative to the file.
 */
@SuppressWarnings("restriction")
public class FileDiscoveryStrategy extends AbstractDiscoveryStrategy {

    private static final String DEFAULT_CATEGORY = "-";

    private final File file;
    private final CatalogCategory defaultCategory;

    /**
     * @param defaultCategory the category that the items marked - belong to
     */
    public FileDiscoveryStrategy(File file, CatalogCategory defaultCategory) {
        this.file = file;
        this.defaultCategory = defaultCategory;
    }

    @Override
    public void performDiscovery(IProgressMonitor monitor) throws CoreException {
        AbstractCatalogSource source = new AbstractCatalogSource() {
            @Override
            public Object getId() {
                return file;
            }

            @Override
            public URL getResource(String path) {
                try {
                    return new File(file.getAbsoluteFile().getParentFile(), path).toURI().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
        Map<String, CatalogCategory> byId = new HashMap<>();
        defaultCategory.setId(DEFAULT_CATEGORY);
        defaultCategory.setName("Default");
        byId.put(DEFAULT_CATEGORY, defaultCategory);
        for (String[] fields : read(file, "item")) {
            byId.computeIfAbsent(fields[4], id -> {
                CatalogCategory category = new CatalogCategory();
                category.setId(id);
                category.setName(id);
                return category;
            });
            CatalogItem item = new CatalogItem();
            item.setId(fields[1]);
            item.setName(fields[2]);
            item.setData(EclipseRuntime.featureGroup(fields[1], fields[3]));
            item.setInstallableUnits(List.of(fields[1]));
            item.setCategoryId(fields[4]);
            item.setDescription(fields[5]);
            if (fields.length > 6 && !fields[6].isEmpty()) {
                Icon icon = new Icon();
                icon.setImage32(fields[6]);
                item.setIcon(icon);
            }
            item.setSource(source);
            items.add(item);
        }
        for (CatalogCategory category : byId.values()) {
            category.setSource(source);
            categories.add(category);
        }
    }

    /**
     * The features that the catalog file names as installed.
     */
    public static List<IInstallableUnit> readInstalledFeatures(File file) throws CoreException {
        List<IInstallableUnit> features = new ArrayList<>();
        for (String[] fields : read(file, "installed")) {
            features.add(EclipseRuntime.featureGroup(fields[1], fields[2]));
        }
        return features;
    }

    private static List<String[]> read(File file, String kind) throws CoreException {
        List<String[]> lines = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] fields = line.trim().split("\\s*\\|\\s*", -1);
                if (fields[0].equals(kind)) {
                    lines.add(fields);
                }
            }
        } catch (IOException e) {
            throw new CoreException(Status.error("Cannot read the catalog " + file, e));
        }
        return lines;
    }
}
