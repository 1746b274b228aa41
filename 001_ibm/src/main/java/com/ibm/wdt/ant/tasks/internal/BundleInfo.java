package com.ibm.wdt.ant.tasks.internal;

import java.io.File;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of the bundles of an update site: features, plugins and categories.
 */
public abstract class BundleInfo {

    protected final String id;
    protected final String version;
    protected final File bundleFile;

    public BundleInfo(final String id, final String version, final File bundleFile) {
        this.id = id;
        this.version = version;
        this.bundleFile = bundleFile;
    }

    public String getId() {
        return this.id;
    }

    public String getVersion() {
        return this.version;
    }

    public File getFile() {
        return this.bundleFile;
    }

    public abstract Element getElement(Document doc);

    public String toString() {
        // Prints as id_version, the file name of the bundle without ".jar".
        return this.id + UpdateSiteConstants.UNDERSCORE + this.version;
    }

    /**
     * Bundles are equal by class, id and version; the category of a feature does not count.
     */
    public boolean equals(Object other) {
        // The exact class must match, so a feature and a plugin with the same id and version are
        // not equal.
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        }
        BundleInfo bundle = (BundleInfo) other;
        return Objects.equals(this.id, bundle.id) && Objects.equals(this.version, bundle.version);
    }

    public int hashCode() {
        // The class is hashed too, matching equals, so features and plugins of one id and version
        // fall apart in sets.
        return Objects.hash(getClass(), this.id, this.version);
    }
}
