package com.ibm.wdt.ant.tasks.candace;

import java.io.File;

/**
 * The nested candaceSettings element: whether to write the report of the site's jars, and where.
 */
public class CandaceSettingsTask {

	/**
	 * Both default to off and null; a report asked for without a file fails with an IOException
	 * when it is written.
	 */
	private boolean generateReport;
	private File reportFile;

	public boolean isGenerateReport() {
		return generateReport;
	}

	public void setGenerateReport(boolean generateReport) {
		this.generateReport = generateReport;
	}

	public File getReportFile() {
		return reportFile;
	}

	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
	}
}
