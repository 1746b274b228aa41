/*
 * Ant task that copies supplier content into a destination folder. execute checks that all three
 * File settings are present, creates features and plugins folders under the destination, and loads
 * the suppliers properties file. For each property it resolves the value as a path under
 * workspaceLocation and passes that folder and the destination to UpdateSiteUtil.copyDirectory. A
 * missing setting, unreadable properties file, missing supplier folder or copy error fails the
 * build with BuildException.
 */
package com.ibm.wdt.ant.tasks;

import com.ibm.wdt.ant.tasks.internal.UpdateSiteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class CopySuppliers extends Task {

	private File suppliersPropertiesFile;
	private File destinationFolder;
	private File workspaceLocation;

	/**
	 * Each key names a supplier and each value is a folder path relative to workspaceLocation.
	 */
	private Properties suppliersProperties;
	
	private File destinationFeaturesLocation;
	private File destinationPluginsLocation;

	@Override
	public void execute() throws BuildException {
		verifySettings();
		initializeDestinationFolders();
		if (suppliersPropertiesFile != null) {
			suppliersProperties = new Properties();
			log("Loading properties from " + suppliersPropertiesFile);
			// The stream is closed after loading; a missing file and other read errors each map to
			// their own BuildException message.
			try (FileInputStream in = new FileInputStream(suppliersPropertiesFile)) {
				suppliersProperties.load(in);
			} catch (FileNotFoundException e) {
				throw new BuildException(
						"The suppliers.properties file was not found at "
								+ suppliersPropertiesFile);
			} catch (IOException e) {
				throw new BuildException(
						"Error while reading suppliers.properties");
			}
			// Runs only after the properties loaded without error.
			copyFilesToDestination();
		}
	}

	/**
	 * mkdirs returns false both on failure and when the folder already exists, so isDirectory
	 * decides. An existing directory passes, while a plain file at that path or a failed create
	 * throws. mkdirs also creates destinationFolder itself if needed.
	 */
	private void initializeDestinationFolders() throws BuildException {
		destinationFeaturesLocation = new File(destinationFolder, "features");
		destinationPluginsLocation = new File(destinationFolder, "plugins");
		
		if (!destinationFeaturesLocation.mkdirs()
				&& !destinationFeaturesLocation.isDirectory()) {
			throw new BuildException(
					String.format(
							"Directory %s could not be created, or it already exists and is not a directory.",
							destinationFeaturesLocation.getPath()));
		}

		if (!destinationPluginsLocation.mkdirs()
				&& !destinationPluginsLocation.isDirectory()) {
			throw new BuildException(
					String.format(
							"Directory %s could not be created, or it already exists and is not a directory.",
							destinationPluginsLocation.getPath()));
		}
	}

	private void copyFilesToDestination() throws BuildException {
		log("Copying suppliers content...");
		File supplierFolder = null;
		// propertyNames gives no fixed order, so the order in which suppliers are copied is not
		// fixed.
		for (Enumeration<?> properties = suppliersProperties.propertyNames(); properties
				.hasMoreElements();) {
			String supplier = (String) properties.nextElement();
			log("Reading location from " + supplier);
			// Example: workspace /ws and value repo/a resolve to /ws/repo/a.
			supplierFolder = new File(workspaceLocation,
					suppliersProperties.getProperty(supplier));
			log("Copying content from " + supplierFolder.getAbsolutePath());
			// Stops at the first missing supplier; content from suppliers handled earlier is
			// already copied.
			if (!supplierFolder.exists()) {
				throw new BuildException("The supplier defined as "
						+ supplier + "does not exist.");
			}
			try {
				UpdateSiteUtil.copyDirectory(supplierFolder, destinationFolder);
			} catch (IOException e) {
				// The IOException is logged at error level, then rethrown as the cause of the
				// build failure.
				log(e, Project.MSG_ERR);
				throw new BuildException(e);
			} finally {
				supplierFolder = null;
			}
		}
	}

	public void setSuppliersPropertiesFile(File suppliersPropertiesFile) {
		this.suppliersPropertiesFile = suppliersPropertiesFile;
	}

	public File getSuppliersPropertiesFile() {
		return this.suppliersPropertiesFile;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public File getDestinationFolder() {
		return this.destinationFolder;
	}

	public void setWorkspaceLocation(File workspaceLocation) {
		this.workspaceLocation = workspaceLocation;
	}

	public File getWorkspaceLocation() {
		return this.workspaceLocation;
	}

	/**
	 * Logs all three settings before checking them, so the log shows which ones are null; the
	 * first null one throws.
	 */
	private void verifySettings() throws BuildException {
		log("suppliers.properties location:\t" + suppliersPropertiesFile);
		log("destination folder:\t" + destinationFolder);
		log("workspace location:\t" + workspaceLocation);
		if (suppliersPropertiesFile == null) {
			throw new BuildException(
					"The suppliersPropertiesFile property must be set.");
		}
		if (destinationFolder == null) {
			throw new BuildException(
					"The destinationFolder property must be set.");
		}
		if (workspaceLocation == null) {
			throw new BuildException(
					"The workspaceLocation property must be set.");
		}
	}
}
