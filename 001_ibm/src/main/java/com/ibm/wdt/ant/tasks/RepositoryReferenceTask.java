package com.ibm.wdt.ant.tasks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepositoryReferenceTask {

	/**
	 * These are instance fields, not static, but hold fixed element and attribute names.
	 */
	private final String REPO_REF="repository-reference";
	private final String LOCATION="location";
	private final String ENABLED="enabled";
	
	private String location;
	private String enabled;
	
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @return the enabled
	 */
	public String getEnabled() {
		return enabled;
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}	
	
	public Element getElement (Document doc) {
		// create the node...
		Element element = doc.createElement(REPO_REF);
		
		// Blank or whitespace-only values leave the attribute out rather than writing it empty;
		// non-blank values are written untrimmed.
		if (this.getLocation() != null && !this.getLocation().trim().isEmpty()) {
			element.setAttribute(LOCATION, this.getLocation());
		}
		if (this.getEnabled() != null && !this.getEnabled().trim().isEmpty()) {
			element.setAttribute(ENABLED, this.getEnabled());
		}
		
		return element;
	}
}
