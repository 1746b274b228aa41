/*
 * Looks up a feature or plugin by id and optional version in a folder of jars and unpacked folders
 * named id_version, and turns the match into a PluginInfo or a FeatureInfo. Which of the two it
 * becomes depends only on the name of the folder searched. For a feature, its feature.xml is
 * parsed with FeatureXmlHandler, and the first error the handler kept is rethrown after the parse.
 * Each bundle returned is also recorded in the shared CandaceBucket, from which the report is
 * written.
 */
package com.ibm.wdt.ant.tasks.internal;

import com.ibm.wdt.ant.tasks.candace.CandaceBucket;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;

import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.Project;

/**
 * Finds features and plugins, as jars or folders named <id>_<version>, and builds their infos.
 */
public class BundleFactory {

    private static final String JAR = ".jar";

    /**
     * A null or empty version, or 0.0.0, takes the highest version found in dir. A feature's
     * feature.xml is parsed, so its plugins and included features are looked up too.
     */
    public static BundleInfo getBundleInfo(final String id, final String version, final File dir, final String categoryName,
                                           final File tempDir, final Project project) throws Exception {
        final File file = findBundleFile(id, version, dir);
        if (file == null) {
            throw new FileNotFoundException(MessageFormat.format("Bundle {0} with version {1} was not found in {2}", id, version, dir));
        }
        // A folder gets the jar suffix added, so the version is cut from the same form of name as
        // for a jar: the folder demo.core_1.0.0 gives demo.core_1.0.0.jar and the version 1.0.0.
        final String name = file.isDirectory() ? file.getName() + JAR : file.getName();
        final String foundVersion = name.substring(id.length() + 1, name.length() - JAR.length());

        // Any folder whose name is not UpdateSiteConstants.FEATURES is treated as a plugin folder,
        // and what is found there is never parsed.
        if (!UpdateSiteConstants.FEATURES.equals(dir.getName())) {
            CandaceBucket.getInstance().addPluginJar(name);
            return new PluginInfo(id, foundVersion, file);
        }
        final FeatureInfo featureInfo = new FeatureInfo(id, foundVersion, file, categoryName, tempDir);
        final FeatureXmlHandler handler = new FeatureXmlHandler(featureInfo, project);
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(featureInfo.getFeatureXml(), handler);
        // The handler keeps errors instead of throwing them out of the parse, so a feature naming
        // a missing plugin fails here, before it is added to the bucket.
        if (handler.getFirstException() != null) {
            throw handler.getFirstException();
        }
        CandaceBucket.getInstance().addFeatureJar(name);
        return featureInfo;
    }

    private static File findBundleFile(final String id, final String version, final File dir) {
        // With no version wanted, a name like demo.core_extra_1.0.0 also starts with the prefix
        // demo.core_, so only remainders that begin with a digit count as versions.
        final boolean anyVersion = version == null || version.isEmpty() || UpdateSiteConstants.GENERIC_VERSION.equals(version);
        final String prefix = id + UpdateSiteConstants.UNDERSCORE;
        final File[] files = dir.listFiles();
        File found = null;
        String foundVersion = null;
        // listFiles gives null when dir is absent or not a folder; the loop then sees no files and
        // null is returned.
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!file.isDirectory()) {
                if (!name.endsWith(JAR)) {
                    continue;
                }
                name = name.substring(0, name.length() - JAR.length());
            }
            if (!name.startsWith(prefix)) {
                continue;
            }
            final String fileVersion = name.substring(prefix.length());
            // If several files match exactly, for example a jar and a folder of the same version,
            // the one listed last wins.
            if (anyVersion ? fileVersion.matches("\\d.*") && (found == null || compareVersions(fileVersion, foundVersion) > 0)
                           : fileVersion.equals(version)) {
                found = file;
                foundVersion = fileVersion;
            }
        }
        return found;
    }

    /**
     * Compares major, minor and micro as numbers, then the qualifier as text, so 1.10.0 is higher
     * than 1.9.0.
     */
    static int compareVersions(final String a, final String b) {
        // The limit of four keeps any dots inside the qualifier: 1.0.0.a.b splits into 1, 0, 0 and
        // a.b.
        final String[] as = a.split("\\.", 4);
        final String[] bs = b.split("\\.", 4);
        for (int i = 0; i < 3; i++) {
            final int result = Long.compare(number(as, i), number(bs, i));
            if (result != 0) {
                return result;
            }
        }
        // A missing qualifier is the empty string, so 1.0.0 sorts below 1.0.0.a.
        return (as.length > 3 ? as[3] : "").compareTo(bs.length > 3 ? bs[3] : "");
    }

    /**
     * Missing or non-numeric parts count as 0, so 1 and 1.0.0 compare equal, and 1.x equals 1.0.
     */
    private static long number(final String[] parts, final int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Long.parseLong(parts[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
