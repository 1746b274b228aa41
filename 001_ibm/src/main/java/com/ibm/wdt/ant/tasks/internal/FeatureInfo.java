/*
 * Models one Eclipse feature and builds its entry in an update site's XML. On construction it
 * finds the feature's feature.xml: it copies it out of the jar into the temporary directory, or
 * points straight at it when the feature is an unpacked directory. The contained plugins, included
 * features, platform filters (os, ws, nl, arch) and patch flag are filled in later through the add
 * and set methods. getElement then turns that collected state into a DOM feature element with an
 * optional category child. The setters must therefore run before getElement, or their attributes
 * are left out.
 */
package com.ibm.wdt.ant.tasks.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the information about Eclipse Features, read from the Feature.xml files
 * 
 */
public class FeatureInfo extends BundleInfo {

    /**
     * Where feature.xml can be read; null when a jar has no root-level feature.xml entry.
     */
    private final File featureXmlFile;
    private final String categoryName;
    private List<FeatureInfo> includedFeatures;
    private List<PluginInfo> plugins;
    /**
     * Root under which extractFile creates a per-feature folder for the copied feature.xml.
     */
    private final File tempDir;
    private String os;
    private String ws;
    private String arch;
    private String nl;
    private boolean patch = false;

    public FeatureInfo(final String id, final String version, final File bundleFile,
                       final String categoryName, final File temporalDirectory) throws IOException {
        super(id, version, bundleFile);
        this.categoryName = categoryName;
        // tempDir must be assigned before extractFile runs, because extractFile reads it to build
        // the output folder.
        this.tempDir = temporalDirectory;
        this.featureXmlFile = extractFile(bundleFile);
        this.plugins = new ArrayList<PluginInfo>();
        this.includedFeatures = new ArrayList<FeatureInfo>();
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void addIncludedFeatureInfo(final FeatureInfo featureInfo) {
        this.includedFeatures.add(featureInfo);
    }

    public FeatureInfo[] getIncludedFeatures() {
        // toArray gives the caller a new array, so changes to it do not affect the stored list.
        return this.includedFeatures.toArray(new FeatureInfo[this.includedFeatures.size()]);
    }

    public void addPluginInfo(final PluginInfo pluginInfo) {
        this.plugins.add(pluginInfo);
    }

    public PluginInfo[] getPluginInfo() {
        return this.plugins.toArray(new PluginInfo[0]);
    }

    public File getFeatureXml() {
        return this.featureXmlFile;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setWs(String ws) {
        this.ws = ws;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public void setPatch(boolean patch) {
        this.patch = patch;
    }

    public String toString() {

        // Output is the bundle line indented by one tab, then each plugin on its own line indented
        // by two tabs; included features are not printed.
        StringBuffer sb = new StringBuffer("\t" + super.toString());

        for (PluginInfo p:plugins) {
            sb.append("\n\t\t" + p.toString());
        }

        return sb.toString();
    }

    public Element getElement(Document doc) {
        Element element = doc.createElement(UpdateSiteConstants.FEATURE);

        element.setAttribute(UpdateSiteConstants.ID, this.id);
        element.setAttribute(UpdateSiteConstants.VERSION, this.version);
        // The link is built as features/id_version.jar, e.g. id "a.b" and version "1.0.0" give
        // "features/a.b_1.0.0.jar".
        element.setAttribute(UpdateSiteConstants.URL, UpdateSiteConstants.FEATURES + UpdateSiteConstants.FORWARD_SLASH + id + UpdateSiteConstants.UNDERSCORE + version + ".jar");

        // Each platform filter is written only when set, so unset filters leave the attribute
        // absent rather than empty.
        if (this.os != null) {
            element.setAttribute(UpdateSiteConstants.OS, this.os);
        }

        if (this.ws != null) {
            element.setAttribute(UpdateSiteConstants.WS, this.ws);
        }

        if (this.nl != null) {
            element.setAttribute(UpdateSiteConstants.NL, this.nl);
        }

        if (this.arch != null) {
            element.setAttribute(UpdateSiteConstants.ARCH, this.arch);
        }

        // The patch attribute is only ever written as "true"; a false flag adds nothing.
        if (patch) {
            element.setAttribute(UpdateSiteConstants.PATCH, UpdateSiteConstants.TRUE);
        }

        if (this.categoryName != null) {
            // add a category element
            final Element category = doc.createElement(UpdateSiteConstants.CATEGORY);
            category.setAttribute(UpdateSiteConstants.NAME, this.categoryName);

            // add the category element to the feature element
            element.appendChild(category);
        }

        return element;
    }

    public File getTempDir() {
        return this.tempDir;
    }

    private File extractFile(final File bundleFile) throws IOException {
        File tempXmlFile = null;

        // A bundle that is not a directory is treated as a jar and searched for feature.xml.
        if (!this.bundleFile.isDirectory()) {
            // feature is in a jar file.
            JarFile jarFile = null;
            try {
                jarFile = new JarFile(bundleFile);
                JarEntry entry;
                for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                    entry = entries.nextElement();

                    // Only an exact match on the entry name counts, so a feature.xml inside a
                    // subfolder of the jar is not picked up.
                    if (!entry.isDirectory() && entry.getName().equals(UpdateSiteConstants.FEATURE_XML)) {
                        // feature.xml is in bundlefile
                        final File tempBundleFolder = new File(tempDir, this.getId() +  UpdateSiteConstants.UNDERSCORE + this.getVersion());

                        // mkdirs returns false when the folder already exists, so the isDirectory
                        // check lets an existing folder be reused and fails only when the path
                        // cannot be used as a directory.
                        if (!tempBundleFolder.mkdirs() && !tempBundleFolder.isDirectory()) {
                            throw new IOException(String
                                            .format("Directory %s could not be created, or it already exists and is not a directory.",
                                                            tempBundleFolder.getPath()));
                        }

                        InputStream in = null;
                        OutputStream out = null;

                        tempXmlFile = new File(tempBundleFolder, UpdateSiteConstants.FEATURE_XML);

                        try {
                            in = jarFile.getInputStream(jarFile.getEntry(UpdateSiteConstants.FEATURE_XML));
                            out = new FileOutputStream(tempXmlFile);
                            int c;

                            // Copies one byte at a time until read returns -1 at the end of the
                            // entry, overwriting any earlier copy.
                            while ((c = in.read()) != -1) {
                                out.write(c);
                            }
                        } catch (IOException e) {
                            throw new IOException(e);
                        } finally {
                            // Close failures are ignored so that a successful copy is not turned
                            // into an error.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Any read or copy failure is rethrown wrapped in a new IOException with the
                // original as its cause.
                throw new IOException(e);
            } finally {
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // feature is a file in a directory.
            tempXmlFile = new File(this.bundleFile, UpdateSiteConstants.FEATURE_XML);
        }

        return tempXmlFile;
    }

}
