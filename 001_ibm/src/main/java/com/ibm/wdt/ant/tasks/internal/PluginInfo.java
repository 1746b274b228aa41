package com.ibm.wdt.ant.tasks.internal;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds data about plugins (jar files) included in a feature
 * 
 */
public class PluginInfo extends BundleInfo {

    public PluginInfo(final String id, final String version, final File bundleFile) {
        super(id, version, bundleFile);
    }

    /**
     * Returns null, so callers that build the site document have to skip plugins rather than
     * append this result.
     */
    @Override
    public Element getElement(Document doc) {
        // Plugins shouldn't be added into the document element directly, so this method just returns null
        return null;
    }


}
