package com.ibm.wdt.ant.tasks.internal;

import java.io.File;

import org.apache.tools.ant.Project;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a SAX implementation to search for plugins and features included in the Feature.xml files.
 * 
 */
public class FeatureXmlHandler extends DefaultHandler {

    // Links to the FeatureInfo data structure
    private FeatureInfo featureInfo;
    private Project project;

    private final File pluginsDir;
    private final File featuresDir;
    private final File tempDir;

    /**
     * This flag is static, so setting it affects every handler created afterwards and not just one
     * instance.
     */
    private static boolean addIncludedFeatures = false;

    // When using SAX, we don't know where we are on the tree, so we need a local variable
    // to store the first Exception we found, so it gives a meaningful information to the user
    // The other exceptions always will be a "Cascading" exception
    private Exception firstException;

    public FeatureXmlHandler(final FeatureInfo featureInfo, Project project) {
        this.featureInfo = featureInfo;
        this.tempDir = featureInfo.getTempDir();

        // Create some refs to the plugins and features directories
        this.pluginsDir = new File(featureInfo.getFile().getParentFile().getParentFile(), UpdateSiteConstants.PLUGINS);
        this.featuresDir = new File(featureInfo.getFile().getParentFile().getParentFile(), UpdateSiteConstants.FEATURES);

        this.project = project;

    }

    public static void setAddIncludedFeatures(final boolean value) {
        addIncludedFeatures = value;
    }

    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) {

        // Only attributes that are present are copied, so a missing attribute keeps any value
        // already set on the FeatureInfo.
        if (qName.equals(UpdateSiteConstants.FEATURE)) {

            // Read the os, ws, nl and arch
            final String os = atts.getValue("", UpdateSiteConstants.OS);

            if (os != null) {
                featureInfo.setOs(os);
            }

            final String ws = atts.getValue("", UpdateSiteConstants.WS);

            if (ws != null) {
                featureInfo.setWs(ws);
            }

            final String nl = atts.getValue("", UpdateSiteConstants.NL);

            if (nl != null) {
                featureInfo.setNl(nl);
            }

            final String arch = atts.getValue("", UpdateSiteConstants.ARCH);

            if (arch != null) {
                featureInfo.setArch(arch);
            }
        }

        // Get an included feature
        if (addIncludedFeatures && qName.equals(UpdateSiteConstants.INCLUDES)) {
            // Get this nested feature id and get its info
            final String id = atts.getValue(UpdateSiteConstants.EMPTY_STRING, UpdateSiteConstants.ID);
            final String version = atts.getValue(UpdateSiteConstants.EMPTY_STRING, UpdateSiteConstants.VERSION);

            project.log("---------- Add included feature : " + id + " with version : "
                        + version, Project.MSG_INFO);

            try {
                // Nested features inherit this feature's category name, while plugins below are
                // looked up with a null category.
                final BundleInfo bundleInfo = BundleFactory.getBundleInfo(id, version, featuresDir, featureInfo.getCategoryName(), tempDir, project);
                // Add the parsed information to the feature info
                featureInfo.addIncludedFeatureInfo((FeatureInfo) bundleInfo);
            } catch (Exception e) {
                // Only the first failure is kept and parsing goes on; callers have to check
                // getFirstException after parsing, because nothing is thrown from here.
                if (firstException == null) {
                    // We got an exception (The feature wasn't found, and it's version didn't match)
                    firstException = e;
                }
            }
        }

        // Get a Plugin
        if (qName.equals(UpdateSiteConstants.PLUGIN)) {
            final String id = atts.getValue(UpdateSiteConstants.EMPTY_STRING, UpdateSiteConstants.ID);
            final String version = atts.getValue(UpdateSiteConstants.EMPTY_STRING, UpdateSiteConstants.VERSION);

            project.log("---------- Add included plug in : " + id + " with version : "
                        + version, Project.MSG_INFO);

            try {
                final BundleInfo bundleInfo = BundleFactory.getBundleInfo(id, version, pluginsDir, null, tempDir, project);
                // Add the parsed information to the feature info
                featureInfo.addPluginInfo((PluginInfo) bundleInfo);
            } catch (Exception e) {
                if (firstException == null) {
                    // We got an exception (The plugin wasn't found, and it's version didn't match)
                    firstException = e;
                }
            }
        }

        // Parse patch
        if (qName.equals(UpdateSiteConstants.IMPORT)) {
            project.log("--------------- Reading import data...", Project.MSG_INFO);

            final String patch = atts.getValue("", UpdateSiteConstants.PATCH);
            if (patch != null) {
                project.log("--------------- Patch detected", Project.MSG_INFO);
                // The comparison ignores case, so "TRUE" counts as a patch, and any other value
                // clears a flag set by an earlier import.
                featureInfo.setPatch(patch.equalsIgnoreCase(UpdateSiteConstants.TRUE));
            }
        }
    }

    /**
     * @return The first exception found when searching for included features, or null if no exception has been found.
     */
    public Exception getFirstException() {
        return firstException;
    }

    public File getTempDir() {
        return this.tempDir;
    }
}
