package com.ibm.wdt.ant.tasks.candace;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Writes the plain text report of the feature and plugin jars put on the update site.
 */
public class CandaceReportGenerator {

	/**
	 * Replaces any existing file and writes UTF-8: the "Feature jars:" heading, one feature per
	 * line, then "Plugin jars:" and the plugins. Empty collections leave just the two headings.
	 */
	public static void generateReport(CandaceSettingsTask settings, Collection<String> featureJars, Collection<String> pluginJars) throws IOException {
		// Checked before opening anything, so a missing setting creates no file.
		if (settings.getReportFile() == null) {
			throw new IOException("The candaceSettings reportFile must be set.");
		}
		try (PrintWriter out = new PrintWriter(settings.getReportFile(), StandardCharsets.UTF_8)) {
			out.println("Feature jars:");
			for (String jar : featureJars) {
				out.println(jar);
			}
			out.println("Plugin jars:");
			for (String jar : pluginJars) {
				out.println(jar);
			}
		}
	}
}
