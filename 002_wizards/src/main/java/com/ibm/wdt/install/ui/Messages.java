/*
 * Holds the install wizard's texts as static String fields that NLS fills once, when the class is
 * loaded. Each field is set from the key of the same name in the bundle named by BUNDLE_NAME, so
 * renaming a field without its key loses the text, and NLS puts a placeholder naming the missing
 * key there instead.
 */
package com.ibm.wdt.install.ui;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the install wizard, from messages.properties beside this class.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.wdt.install.ui.messages"; //$NON-NLS-1$

    public static String SelectBundlesPage_ELLIPSIS;
    public static String SelectBundlesPage_LINK_MORE;
    public static String WDTCatalogFindLabel;
    public static String WDTCatalogPage_Description;
    public static String WDTCatalogPage_Instructions;
    public static String WDTCatalogPage_Title;
    public static String WDTCatalogViewer_Filters_Hide_Installed;
    public static String WDTCatalogViewer_Filters_Instructions;
    public static String WDTCatalogViewer_Item_Add;
    public static String WDTCatalogViewer_Item_Duplicated_Tooltip;
    public static String WDTCatalogViewer_Item_Installed;
    public static String WDTCatalogViewer_Item_Installed_Tooltip;
    public static String WDTCatalogViewer_Item_Remove;
    public static String WDTCatalogViewer_Item_Remove_Update;
    public static String WDTCatalogViewer_Item_Update;
    public static String WDTCatalogViewer_Summary_To_Install;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The constructor is private because only the static fields are used.
     */
    private Messages() {
    }
}
