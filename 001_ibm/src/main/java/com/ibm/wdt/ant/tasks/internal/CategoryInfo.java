/*
 * Holds one category of the update site by name, label and description, and writes it as a
 * category-def element with a name attribute and a nested description element.
 */
package com.ibm.wdt.ant.tasks.internal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A category of the update site, written as a category-def element.
 */
public class CategoryInfo extends BundleInfo {

    private final String label;
    private final String description;

    public CategoryInfo(final String name, final String label, final String description) {
        // A category has no version or file, so both are null and equality rests on the class and
        // name alone.
        super(name, null, null);
        this.label = label;
        this.description = description;
    }

    public Element getElement(Document doc) {
        Element element = doc.createElement(UpdateSiteConstants.CATEGORY_DEF);
        element.setAttribute(UpdateSiteConstants.NAME, this.id);
        if (this.label != null) {
            element.setAttribute(UpdateSiteConstants.LABEL, this.label);
        }
        // The description element is appended even when there is no text, so every category-def
        // carries one.
        Element description = doc.createElement(UpdateSiteConstants.DESCRIPTION);
        if (this.description != null) {
            description.setTextContent(this.description);
        }
        element.appendChild(description);
        return element;
    }
}
