package com.ibm.wdt.ant.tasks;

/**
 * A feature of the update site, named by id and version.
 */
public class FeatureTask {

	private String id;
	private String version;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Only the id shows when the feature is printed; the version is left out.
	 */
	public String toString() {
		return this.id;
	}
}
