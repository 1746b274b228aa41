/*
 * Holds one update site category's name, label and description, plus the features Ant nests under
 * it. Features come from three sources: nested feature elements through createFeature, nested
 * featuresFile elements that addFeaturesFromFiles reads, and an optional extension list that
 * getFeatureTasks appends lazily. The caller has to run addFeaturesFromFiles before
 * getFeatureTasks for those features to appear in the returned array.
 */
package com.ibm.wdt.ant.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * An update site category and the features listed under it.
 */
public class CategoryTask {
	
	private String name; 
    
    private String label;
    
    /**
     * Filled by createFeaturesFile; the files are read only when addFeaturesFromFiles runs.
     */
    private List<FeaturesFileTask> featuresFileTasks = new ArrayList<FeaturesFileTask>();

	private String description;
    
    public void setName(String name){
        this.name = name;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setDescription(String description){
        this.description = description;
    }
    
    public String getName(){
        return this.name;
    }

    public String getLabel(){
        return this.label;
    }

    public String getDescription(){
        return this.description;
    }

    /**
     * Returns null when no name was set.
     */
    public String toString(){
        return this.name;
    }


    /**
     * Collects features from all three sources in the order they were added; duplicates are kept.
     */
    private ArrayList<FeatureTask> featureTasks = new ArrayList<FeatureTask>(); 

    private File extensionFeaturesList;

	/**
	 * Defaults to false; appendExtensionFeatures clears it after one read so later getFeatureTasks
	 * calls do not add the extensions again.
	 */
	private boolean addExtensionFeatures;
    
    /**
     * The factory method for Ant to generate nested features iteratively
     * @return the newly added feature
     */
    public FeatureTask createFeature(){
    	FeatureTask feature = new FeatureTask();
        this.featureTasks.add(feature);
        return feature;
    }

    /**
     * May first append extension features, then returns a new array, so later changes to the list
     * do not show in it.
     */
    public FeatureTask[] getFeatureTasks(){
    	this.appendExtensionFeatures();
        return this.featureTasks.toArray(new FeatureTask[0]);
    }
    

	public File getExtensionFeaturesList() {
		return extensionFeaturesList;
	}

	public void setExtensionFeaturesList(File extensionFeaturesList) {
		this.extensionFeaturesList = extensionFeaturesList;
	}

	/**
	 * The flag is cleared only after a read returns, so a null file or a read that throws leaves
	 * it set and the next call tries again.
	 */
	private void appendExtensionFeatures() {
		if(!this.isAddExtensionFeatures()){
			System.out.println("Extension features wont be added");
			return;
		}
		System.out.println("Extension features will be added");
		File file = this.getExtensionFeaturesList();
		if(file==null){
			System.out.println("No extension featues file specified.");
			return;
		}
		ArrayList<FeatureTask> extensions = FeatureListReader.read(file);
		this.featureTasks.addAll(extensions);
		this.setAddExtensionFeatures(false);
	}
	
	/**
	 * Throws on the first entry without a usable file, keeping features already added from earlier
	 * entries. Each call adds every file's features again.
	 */
	public void addFeaturesFromFiles(){
		for(FeaturesFileTask ff : this.featuresFileTasks){
			File file = ff.getFile();
			if(file==null || !file.exists() || !file.isFile())
				throw new BuildException("The file for '"+ff.getId()+"' features is null, Doesn't exists or is not a file: '"+file+"'");
			
			ArrayList<FeatureTask> allFeatures = FeatureListReader.read(file);
			this.featureTasks.addAll(allFeatures);
		}
	}

	public boolean isAddExtensionFeatures() {
		return addExtensionFeatures;
	}

	public void setAddExtensionFeatures(boolean addExtensionFeatures) {
		this.addExtensionFeatures = addExtensionFeatures;
	}

	/**
	 * Ant factory for nested featuresFile elements; Ant configures the returned object after it is
	 * already in the list.
	 */
	public FeaturesFileTask createFeaturesFile(){
		FeaturesFileTask featureFile = new FeaturesFileTask();
		this.featuresFileTasks.add(featureFile);
		return featureFile;
	}


}
