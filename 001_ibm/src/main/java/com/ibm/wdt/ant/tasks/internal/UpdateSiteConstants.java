/*
 * Holds the fixed strings this package uses to read feature.xml and write update site XML. These
 * are element and attribute names, file and folder names, and separators. FeatureInfo joins
 * FEATURES, FORWARD_SLASH, UNDERSCORE and the ".jar" suffix into a feature's download link.
 * FeatureXmlHandler compares the element names against qName and uses EMPTY_STRING as the
 * namespace when it looks up attributes. All members are public static final strings.
 */
package com.ibm.wdt.ant.tasks.internal;

/**
 * This class holds element, attribute and file name constants for update sites.
 * 
 */
public class UpdateSiteConstants {
    /**
     * Element names, matched exactly and case-sensitively when feature.xml is parsed.
     */
    public static final String SITE = "site";
    public static final String FEATURE = "feature";
    public static final String PLUGIN = "plugin";
    public static final String FRAGMENT = "fragment";
    public static final String CATEGORY_DEF = "category-def";
    public static final String IMPORT = "import";
    public static final String INCLUDES = "includes";

    public static final String ID = "id";
    public static final String VERSION = "version";
    public static final String UNPACK = "unpack";

    public static final String MIRRORS_URL = "mirrorsURL";

    public static final String URL = "url";

    public static final String CATEGORY = "category";
    public static final String NAME = "name";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";

    /**
     * Attribute names for platform filters and the patch flag, copied from feature.xml onto the
     * site entry.
     */
    public static final String OS = "os";
    public static final String WS = "ws";
    public static final String NL = "nl";
    public static final String ARCH = "arch";
    public static final String PATCH = "patch";

    public static final String SITE_XML = "site.xml";
    public static final String CATEGORY_XML = "category.xml";
    public static final String ECLIPSE = "eclipse";
    public static final String BUNDLESDATA = "bundlesData";
    public static final String FEATURES = "features";
    public static final String FEATURE_XML = "feature.xml";
    public static final String PLUGINS = "plugins";
    public static final String PATH = "path";

    /**
     * Separators used to join an id and a version into a file name, and a folder into a path.
     */
    public static final String UNDERSCORE = "_";
    public static final String FORWARD_SLASH = "/";
    public static final String EMPTY_STRING = "";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String GENERIC_VERSION = "0.0.0";

}
