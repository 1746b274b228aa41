/*
 * Reads a plain text feature list into FeatureTask objects.
 */
package com.ibm.wdt.ant.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

public class FeatureListReader {
	
	/**
	 * Each trimmed line that is not blank and does not start with # becomes a FeatureTask with
	 * that text as id, in file order. Example: lines "  a ", "# x" and "" give one task with id a.
	 * A missing path or a directory throws BuildException, while an IOException during reading is
	 * printed and the tasks read so far are returned. Calls are synchronized on the class.
	 */
	public synchronized static ArrayList<FeatureTask> read(File file){
		BufferedReader br = null;
		ArrayList<FeatureTask> tasks = new ArrayList<FeatureTask>();
		if(!file.exists())
			throw new BuildException("The extensions features file do not exist: "+file); 
		
		if(file.isDirectory())
			throw new BuildException("The extensions features file specified is a directory");
		
		try {
			String line;
			br = new BufferedReader(new FileReader(file));
			
			while ((line = br.readLine()) != null) {
				if(line.trim().isEmpty() || line.trim().startsWith("#") )
					continue;
				
				FeatureTask feature = new FeatureTask();
				feature.setId(line.trim());
				tasks.add(feature);
				System.out.println("Extension feature: "+feature+" added");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(br!=null) 
					br.close();
			} catch(IOException  e){
				e.printStackTrace();
			}
		}
		return tasks;
	}
	
}
