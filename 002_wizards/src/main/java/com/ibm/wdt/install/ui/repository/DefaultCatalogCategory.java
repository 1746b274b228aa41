package com.ibm.wdt.install.ui.repository;

import org.eclipse.equinox.internal.p2.discovery.model.CatalogCategory;

/**
 * The category of catalog items that belong to no category of their own; the install page does not
 * list them.
 */
@SuppressWarnings("restriction")
public class DefaultCatalogCategory extends CatalogCategory {
}
