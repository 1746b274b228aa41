package com.ibm.wdt.ant.tasks;

import com.ibm.wdt.ant.tasks.candace.CandaceBucket;
import com.ibm.wdt.ant.tasks.candace.CandaceReportGenerator;
import com.ibm.wdt.ant.tasks.candace.CandaceSettingsTask;
import com.ibm.wdt.ant.tasks.internal.BundleFactory;
import com.ibm.wdt.ant.tasks.internal.BundleInfo;
import com.ibm.wdt.ant.tasks.internal.CategoryInfo;
import com.ibm.wdt.ant.tasks.internal.FeatureInfo;
import com.ibm.wdt.ant.tasks.internal.FeatureXmlHandler;
import com.ibm.wdt.ant.tasks.internal.PluginInfo;
import com.ibm.wdt.ant.tasks.internal.UpdateSiteUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates a site.xml for an eclipse feature update site being careful not to overwrite previous
 * contents in the update site.
 * 
 * 
 */
public class GenerateUpdateSite extends Task {

	private File tempDir;
	private File sourceDir;
	private File outputDir;

	private boolean addIncludedFeatures;
	private List<FeatureTask> featureTasks = new ArrayList<FeatureTask>();
	private List<FeaturesFileTask> featuresFileTasks = new ArrayList<FeaturesFileTask>();

	// Path to a file that lists the extension features
	private File extensionFeaturesList;

	// True when the extension features should be added, false otherwise
	private boolean addExtensionFeatures;

	// True if we should create a category.xml file, false if we should create a site.xml file
	private boolean createCategoryXML = false;

	private List<CategoryTask> categoryTasks = new ArrayList<CategoryTask>();

	// Container for bundles, either features or categories
	private ArrayList<BundleInfo> bundles = new ArrayList<BundleInfo>();

	// Container for repository references
	private ArrayList<RepositoryReferenceTask> repositoryReferences = new ArrayList<RepositoryReferenceTask>();

	/**
	 * Feature source folder and temporal folders used in the Ant process
	 */
	private File featureDir;
	private File tempFeatures;
	private File tempPlugins;
	private File tempBundlesData;
	
	private CandaceSettingsTask candaceSettings;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute() {
		// Steps run in a fixed order: feature lists are merged before temp dirs exist, temp dirs
		// must exist before bundle infos are built because bundle data is written under
		// tempBundlesData, and bundles are copied before the XML is written.
		try {
			verifySettings();
			// The bucket is reset on each run so feature and plugin jars gathered for the report
			// come only from this execution.
			CandaceBucket.getInstance().init();
			addFeaturesFromFiles();
			appendExtensionFeatures();
			initializeTempDirs();
			createBundleInfos();

			copyBundlesToTempDir();

			// Create site.xml unless createCategoryXML is true
			createXmlMetadata(new File(tempDir, isCreateCategoryXML() ? "category.xml" : "site.xml"));

			if(outputDir!=null){
				copyToOutputDirectory();
			}

			if(candaceSettings != null && candaceSettings.isGenerateReport()){
				generateCandaceReport();
			}
			
		} catch (Exception e) {
			// Every failure, including BuildExceptions from verifySettings, is logged and rethrown
			// wrapped, so the build always fails on any error here.
			log(e, Project.MSG_ERR);
			throw new BuildException(e);
		}
	}

	private void generateCandaceReport() {
		// An IOException from the report is printed and swallowed, so a report failure never fails
		// the task.
		try {
			CandaceReportGenerator.generateReport(candaceSettings, CandaceBucket.getInstance().getFeatureJars(), CandaceBucket.getInstance().getPluginJars());
		} catch (IOException e) {
			// this really shouln't break the generateUpdateSite task, it should just log an error and then move on with it's life
			e.printStackTrace();
		}		
	}

	/**
	 * Creates an instance of the nested <candace> element.
	 * @return
	 */
	public CandaceSettingsTask createCandaceSettings(){
		// Only the last nested candace element is kept; each call replaces the previous settings.
		this.candaceSettings = new CandaceSettingsTask();
		return this.candaceSettings;
	}
	
	/**
	 * Creates an instance of the nested feature element
	 * 
	 * @return
	 */
	public FeatureTask createFeature() {
		FeatureTask feature = new FeatureTask();
		featureTasks.add(feature);
		return feature;
	}

	/**
	 * Creates an instance of the nested featuresFile element
	 * 
	 * @return
	 */
	public FeaturesFileTask createFeaturesFile() {
		FeaturesFileTask featureFile = new FeaturesFileTask();
		featuresFileTasks.add(featureFile);
		return featureFile;
	}

	/**
	 * Creates an instance of the nested category element
	 * 
	 * @return
	 */
	public CategoryTask createCategory() {
		CategoryTask category = new CategoryTask();
		categoryTasks.add(category);
		return category;
	}

	/**
	 * Creates an instance of the nested repository-reference element
	 * 
	 * @return
	 */
	public RepositoryReferenceTask createRepositoryReference() {
		RepositoryReferenceTask repo = new RepositoryReferenceTask();
		repositoryReferences.add(repo);
		return repo;
	}

	/**
	 * Gets the folder used to create the update site
	 * 
	 * @return
	 */
	public File getTempDir() {
		return tempDir;
	}

	/**
	 * Define temporal location. If you don't specify a directory, a 'temp' directory relative to the working directory is used.
	 * 
	 * @param tempDir
	 *            location to unjar bundles and process them.
	 */
	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	/**
	 * Gets the source folder used as the base for the update site
	 * 
	 * @return
	 */
	public File getSourceDir() {
		return sourceDir;
	}

	/**
	 * Set the source folder used as the base for the update site
	 * 
	 * @param sourceDir
	 *            site's source folder
	 */
	public void setSourceDir(File sourceDir) {
		this.sourceDir = sourceDir;
		// featureDir is derived here, so features are always looked up in sourceDir/features; if
		// sourceDir is never set, featureDir stays null.
		this.featureDir = new File(this.sourceDir, "features");
	}

	/**
	 * Gets the output folder where the update site will be created
	 * 
	 * @return
	 */
	public File getOutputDir() {
		return outputDir;
	}

	/**
	 * Set the output folder for the update site
	 * 
	 * @param outputDir
	 *            site's destination folder
	 */
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Returns if included features will be processed or not.
	 * 
	 * @return
	 */
	public boolean isAddIncludedFeatures() {
		return addIncludedFeatures;
	}

	/**
	 * Set if included features will also be processed.
	 * 
	 * @param addIncludedFeatures
	 *            indicates if included features will be also processed
	 */
	public void setAddIncludedFeatures(boolean addIncludedFeatures) {
		this.addIncludedFeatures = addIncludedFeatures;
		// The flag is also pushed to FeatureXmlHandler through a static setter, so it is shared by
		// all handlers rather than held per task.
		FeatureXmlHandler.setAddIncludedFeatures(addIncludedFeatures);
	}

	/**
	 * Verify task settings
	 * 
	 * @throws BuildException
	 *             if some settings are not complete
	 */
	private void verifySettings() throws BuildException {
		log("Verifying settings...", Project.MSG_INFO);
		log("sourceDir:\t" + sourceDir);
		log("outputDir:\t" + outputDir);
		if (sourceDir == null) {
			throw new BuildException("The sourceDir property must be set.");
		}
		if (outputDir == null) {
			// verifySettings rejects a null outputDir, so the outputDir null check in execute
			// never skips the copy.
			throw new BuildException("The outputDir or property must be set.");
		}
	}

	/**
	 * Add to the buildScope features specified in the featuresFileTask elements
	 */
	private void addFeaturesFromFiles() {
		for (FeaturesFileTask fft : featuresFileTasks) {
			File file = fft.getFile();
			if (file == null || !file.exists() || !file.isFile()) {
				throw new BuildException("The file for '" + fft.getId() + "' features is null, Doesn't exists or is not a file: '" + file + "'");
			}
			ArrayList<FeatureTask> allFeatures = FeatureListReader.read(file);
			// Features read from files are appended after those declared inline, so inline
			// features come first in the bundle order.
			featureTasks.addAll(allFeatures);
		}
	}

	/**
	 * Appends extension features to the build scope
	 */
	private void appendExtensionFeatures() {
		if (!this.isAddExtensionFeatures()) {
			System.out.println("Extension features wont be added");
			return;
		}

		System.out.println("Extension features will be added");

		File file = this.getExtensionFeaturesList();

		// A missing list file is only reported when the flag is on; a set path that does not exist
		// is passed to FeatureListReader unchecked.
		if (file == null) {
			System.out.println("No extension featues file specified.");
			return;
		}

		ArrayList<FeatureTask> extensions = FeatureListReader.read(file);
			
		this.featureTasks.addAll(extensions);
	}

	/**
	 * Create info for bundles to be added to the update site. It will contain: - bundlesData: information to generate the site.xml - bundle: bundle file in zipped format
	 * 
	 * @throws Exception
	 */
	private void createBundleInfos() throws Exception {
		log("Creating bundles info...", Project.MSG_INFO);

		for (FeatureTask ft : this.featureTasks) {
			log("Getting bundle info from " + ft.getId(), Project.MSG_INFO);
			// A null category name marks a feature not placed under any category.
			BundleInfo bundle = BundleFactory.getBundleInfo(ft.getId(), ft.getVersion(), this.featureDir, null, this.tempBundlesData, getProject());
			addBundle(bundle);
		}

		for (CategoryTask ct : this.categoryTasks) {
			log("Getting category info from " + ct.getName(), Project.MSG_INFO);
			CategoryInfo ci = new CategoryInfo(ct.getName(), ct.getLabel(), ct.getDescription());
			addBundle(ci);
			// Each category merges its own feature files before its features are walked.
			ct.addFeaturesFromFiles();
			for (FeatureTask ft : ct.getFeatureTasks()) {
				log("Getting bundle info from " + ft.getId(), Project.MSG_INFO);
				BundleInfo bi = BundleFactory.getBundleInfo(ft.getId(), ft.getVersion(), this.featureDir, ct.getName(), this.tempBundlesData, getProject());
				addBundle(bi);
			}
		}
	}

	/**
	 * Adds a BundleInfo to the list. If BundleInfo is a Feature and addIncludedFeatures is true, also adds its included features.
	 * 
	 * @param bundleInfo
	 *            BundleInfo to be added
	 */
	private void addBundle(BundleInfo bundleInfo) {
		if (addIncludedFeatures) {
			// With included features on, bundles are deduplicated by equals, so a feature reached
			// from two parents appears once.
			if (!bundles.contains(bundleInfo)) {
				bundles.add(bundleInfo);
			}
			if (bundleInfo instanceof FeatureInfo) {
				FeatureInfo featureInfo = (FeatureInfo) bundleInfo;
				if (featureInfo.getCategoryName() != null) {
					// we're adding a feature not so that we can add its included features, but rather so we can
					// add it beneath the category. We do that by removing it from the list if it is already there
					// and adding it back. Other metadata should be unaffected.
					bundles.remove(bundleInfo);
					bundles.add(bundleInfo);
				}
				for (FeatureInfo fi : featureInfo.getIncludedFeatures()) {
					// Recursion has no depth limit or visited set beyond the contains check, which
					// only guards the add, not the descent.
					addBundle(fi);
				}
			}
		} else {
			// Without included features, duplicates are kept as given.
			bundles.add(bundleInfo);
		}
	}

	/**
	 * Copy features and plugins files to temp directory
	 * 
	 * @throws IOException
	 */
	private void copyBundlesToTempDir() throws IOException {
		log("Copying bundles to temporal location...", Project.MSG_INFO);
		for (BundleInfo bundleInfo : bundles) {
			if (bundleInfo instanceof FeatureInfo) {
				copyFeatureToTempDir((FeatureInfo) bundleInfo);
			}
		}
	}

	/**
	 * Create directories to support site update generation
	 */
	private void initializeTempDirs() throws IOException {
		log("Initializing temporal location...", Project.MSG_INFO);

		// Create temporal location
		if (tempDir == null) {
			// A relative "temp" resolves against the JVM working directory, not the project base
			// directory.
			tempDir = new File("temp");
		}

		this.tempBundlesData = new File(tempDir, "bundlesData");
		this.tempFeatures = new File(tempDir, "features");
		this.tempPlugins = new File(tempDir, "plugins");

		// mkdirs returns false when the directory already exists, so isDirectory is checked too;
		// existing contents are reused, not cleared.
		if (!(tempBundlesData.mkdirs() || tempBundlesData.isDirectory())) {
			throw new IOException(String.format("Directory %s could not be created, or it already exists and is not a directory.", tempBundlesData.getPath()));
		}
		if (!(tempFeatures.mkdirs() || tempFeatures.isDirectory())) {
			throw new IOException(String.format("Directory %s could not be created, or it already exists and is not a directory.", tempFeatures.getPath()));
		}
		if (!(tempPlugins.mkdirs() || tempPlugins.isDirectory())) {
			throw new IOException(String.format("Directory %s could not be created, or it already exists and is not a directory.", tempPlugins.getPath()));
		}
	}

	/**
	 * Copy this feature files to the temp dir
	 * 
	 * @param featureInfo
	 *            the feature info that contains the information about the feature to copy
	 * @throws IOException
	 *             if it does not make a file.
	 */
	private void copyFeatureToTempDir(FeatureInfo featureInfo) throws IOException {
		// Copy the feature itself into the features folder
		copyFilesToTempDir(featureInfo, tempFeatures);

		// Add plugins to site
		for (PluginInfo pluginInfo : featureInfo.getPluginInfo()) {
			copyFilesToTempDir(pluginInfo, tempPlugins);
		}
	}

	/**
	 * Copies the files located in bundleInfo to temporalLocation. Directories are zipped into a jar.
	 * 
	 * @param bundleInfo
	 *            bundle whose file is copied
	 * @param temporalLocation
	 *            destination folder
	 * @throws IOException
	 *             if copy was impossible (either no file at source or no permission at target)
	 */
	private void copyFilesToTempDir(BundleInfo bundleInfo, File temporalLocation) throws IOException {
		File file = bundleInfo.getFile();
		// Directories become name.jar while files keep their name, so features and plugins always
		// land in the temp dir as jars.
		File tempFile = new File(temporalLocation, file.getName());

		if (!file.isDirectory()) {
			log(MessageFormat.format("COPYING \nFROM: {0}\nTO:   {1}", file.getAbsolutePath(), tempFile.getAbsolutePath()), Project.MSG_VERBOSE);
			FileUtils.getFileUtils().copyFile(file, tempFile);
		} else {
			UpdateSiteUtil.zipDirectory(file, new File(temporalLocation, (file.getName() + ".jar")));
		}
	}

	/**
	 * Write site.xml or category.xml
	 * 
	 * @param fileXml
	 *            destination file
	 * @throws TransformerFactoryConfigurationError
	 * @throws FileNotFoundException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 */
	private void createXmlMetadata(File fileXml) throws TransformerFactoryConfigurationError, FileNotFoundException, TransformerException, ParserConfigurationException {
		log("Creating " + fileXml + "...", Project.MSG_INFO);

		// Create site.xml DOM
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		// Feature and Category parent node
		Element root = doc.createElement("site");
		doc.appendChild(root);
		// Create site element. Start with features (non-category)
		for (BundleInfo b : this.bundles) {
			if (b instanceof FeatureInfo) {
				root.appendChild(b.getElement(doc));
			}
		}

		// Add the categories
		for (BundleInfo b : this.bundles) {
			if (b instanceof CategoryInfo) {
				root.appendChild(b.getElement(doc));
			}
		}

		// Add the repositories
		if (this.isCreateCategoryXML()) {
			for (RepositoryReferenceTask ref : repositoryReferences) {
				root.appendChild(ref.getElement(doc));
			}
		}

		// Create transformer to write the DOM tree to the file
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource xmlSource = new DOMSource(doc);
		// Create the output target
		StreamResult outputTarget = new StreamResult(fileXml);

		// Only indentation is set; the encoding and XML declaration are the transformer defaults.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(xmlSource, outputTarget);
	}

	/**
	 * Copy the changed files from the working temp directory to the final outputDir. Keeps everything that was already in the outputDir.
	 * 
	 * @throws IOException
	 */
	private void copyToOutputDirectory() throws IOException {
		// Jars already in outputDir are never overwritten, so a rebuilt jar with an unchanged name
		// keeps its old contents; the XML file is always overwritten.
		copyUnchangedJarsOnly(new File(tempDir, "features"), new File(outputDir, "features"));
		copyUnchangedJarsOnly(new File(tempDir, "plugins"), new File(outputDir, "plugins"));
		if (createCategoryXML) {
			FileUtils.getFileUtils().copyFile(new File(tempDir, "category.xml"), new File(outputDir, "category.xml"), null, true);
		} else {
			FileUtils.getFileUtils().copyFile(new File(tempDir, "site.xml"), new File(outputDir, "site.xml"), null, true);
		}
	}

	/**
	 * Copies the jar files of src into tar, skipping those that already exist in tar.
	 * 
	 * @param src
	 * @param tar
	 */
	private void copyUnchangedJarsOnly(File src, File tar) throws IOException {
		// A tar that exists as a regular file passes this check and fails later when copying into
		// it.
		if (!tar.exists()) {
			if (!tar.mkdirs()) {
				throw new IOException(MessageFormat.format("Unable to create directory {0}", tar.getAbsolutePath()));
			}
		}
		// listFiles returns null if src is missing or not a directory, which throws here;
		// initializeTempDirs makes both sources exist.
		for (File srcFile : src.listFiles(new JarFileNameFilter())) {
			File tarFile = new File(tar, srcFile.getName());
			if (!tarFile.exists()) {
				log(MessageFormat.format("Copying {0} to {1}", srcFile.getAbsolutePath(), tarFile.getAbsolutePath()), Project.MSG_VERBOSE);
				FileUtils.getFileUtils().copyFile(srcFile, tarFile);
			} else {
				log(MessageFormat.format("{0} already exists", tarFile.getName()), Project.MSG_DEBUG);
			}
		}
	}

	/**
	 * FileNameFilter to only keep files which name ends with ".jar" regardless of the text's case.
	 */
	private static class JarFileNameFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// The name must have at least one character before ".jar", so ".jar" alone is
			// rejected; "(?i)" applies only to the extension, e.g. "a.JAR" matches.
			return Pattern.matches("\\A.+\\.(?i)jar\\Z", name);
		}
	}

	/**
	 * Gets the location of the file containing the extension features list
	 * 
	 * @return the location of the extension list
	 */
	public File getExtensionFeaturesList() {
		return extensionFeaturesList;
	}

	/**
	 * Sets the location of the extension file
	 * 
	 * @param extensionFeaturesList
	 *            location to set
	 */
	public void setExtensionFeaturesList(File extensionFeaturesList) {
		this.extensionFeaturesList = extensionFeaturesList;
	}

	/**
	 * Returns true if extension features should be added, false otherwise.
	 * 
	 * @return true if extension features will be added, false otherwise
	 */
	public boolean isAddExtensionFeatures() {
		return addExtensionFeatures;
	}

	/**
	 * Sets whether to add the extension features to the update site.
	 * 
	 * @param addExtensionFeatures
	 *            the value to set
	 */
	public void setAddExtensionFeatures(boolean addExtensionFeatures) {
		this.addExtensionFeatures = addExtensionFeatures;
	}

	/**
	 * Returns true if a category.xml file is to be created, and false otherwise
	 * 
	 * @return boolean if we're creating a category.xml file or not
	 */
	public boolean isCreateCategoryXML() {
		return createCategoryXML;
	}

	/**
	 * Sets if a category.xml file is to be created
	 * 
	 * @param createCategoryXML
	 *            the value to set
	 */
	public void setCreateCategoryXML(boolean createCategoryXML) {
		this.createCategoryXML = createCategoryXML;
	}
}
