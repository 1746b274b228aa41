/*
 * Holds the list file and id of one nested featuresFile element; CategoryTask reads the file and
 * puts the id in its error message.
 */
package com.ibm.wdt.ant.tasks;

import java.io.File;

public class FeaturesFileTask {

	File featuresFile = null;
	String id = "";
	
	public File getFile() {
		return this.featuresFile;
	}
	
	public void setFile(File featuresFile) {
		this.featuresFile = featuresFile;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	
}
