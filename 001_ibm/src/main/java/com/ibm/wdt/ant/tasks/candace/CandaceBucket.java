package com.ibm.wdt.ant.tasks.candace;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the names of the feature and plugin jars that a run puts on the update site, each once.
 */
public class CandaceBucket {

	/**
	 * One instance serves every run in the class loader, so init must clear it before a run or the
	 * report also lists jars of earlier runs.
	 */
	private static final CandaceBucket INSTANCE = new CandaceBucket();

	/**
	 * Linked sets keep the order jars were added in and store a name added twice only once.
	 */
	private final Set<String> featureJars = new LinkedHashSet<String>();
	private final Set<String> pluginJars = new LinkedHashSet<String>();

	public static CandaceBucket getInstance() {
		return INSTANCE;
	}

	public synchronized void init() {
		featureJars.clear();
		pluginJars.clear();
	}

	public synchronized void addFeatureJar(String jarName) {
		featureJars.add(jarName);
	}

	public synchronized void addPluginJar(String jarName) {
		pluginJars.add(jarName);
	}

	/**
	 * Returns a copy, so iterating it is not disturbed by jars added later.
	 */
	public synchronized Set<String> getFeatureJars() {
		return new LinkedHashSet<String>(featureJars);
	}

	public synchronized Set<String> getPluginJars() {
		return new LinkedHashSet<String>(pluginJars);
	}
}
