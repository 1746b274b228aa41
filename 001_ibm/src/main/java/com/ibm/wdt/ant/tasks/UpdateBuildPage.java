/*
 * Ant task that records one build's result in an HTML build page. It parses oldBuilds.html from
 * tempDir, finds or creates the div for the publish section, and finds or creates the table for
 * the version inside that div. It then updates the row for the build name, or appends one if none
 * exists, and writes the whole DOM to Builds.html in the same directory. execute runs
 * verifySettings before updateBuildData. mainContentId and summaryPrefix are derived at the start
 * of updateBuildData, and the later helpers read them.
 */
package com.ibm.wdt.ant.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateBuildPage extends Task {

	/**
	 * The page is read from TEMP_BUILD_FILENAME and written to NEW_BUILD_FILENAME, so the input
	 * file itself is never overwritten.
	 */
	private static final String TEMP_BUILD_FILENAME = "oldBuilds.html";
	private static final String NEW_BUILD_FILENAME = "Builds.html";
	/**
	 * Put before the build label in every link text, so a label L is shown as two spaces followed
	 * by L.
	 */
	private static final String TEXT_SEPARATOR = "  ";


    private static final String TABLE_TAG = "table";
    private static final String TABLE_ROW_TAG = "tr";
    private static final String TABLE_HEADER_TAG = "th";
    private static final String TABLE_COLUMN_TAG = "td";
    private static final String ANCHOR_TAG = "a";
    private static final String IMAGE_TAG = "img";
    private static final String DIV_TAG = "div";
    
    private static final String SUMMARY_ATTRIBUTE = "summary";
    private static final String ID_ATTRIBUTE = "id";
    private static final String CELLSPACING_ATTRIBUTE = "cellspacing";
    private static final String CLASS_ATTRIBUTE = "class";
    private static final String SCOPE_ATTRIBUTE = "scope";
    private static final String HREF_ATTRIBUTE = "href";
    private static final String REL_ATTRIBUTE = "rel";
    private static final String SRC_ATTRIBUTE = "src";
    private static final String WIDTH_ATTRIBUTE = "width";
    
    /**
     * Set from publishSectionName at the start of updateBuildData, e.g. "wdt" gives "wdt_content";
     * it is the id of the section div to find or create.
     */
    private String mainContentId;
    private final String CONTENT = "_content";
    private static final String ID_CONTENT = "content";
    private static final String TABLE_ID = "mytable";
    private static final String CELL_SPACE = "0";
    /**
     * Also set in updateBuildData, e.g. "wdt" gives "wdt "; together with the version it forms the
     * table summary that identifies a version's table.
     */
    private String summaryPrefix;
    private static final String TABLE_HEADER_CLASS = "nobg";
    private static final String VERSION_PREFIX = "Version ";
    private static final String TABLE_HEADER_WIDTH = "30%";
    private static final String SCHEDULE_TITLE = "Schedule";
    private static final String SCOPE_VALUE = "row";
    private static final String LABEL_CLASS = "label";
    private static final String LINK_ID="mylink";
    private static final String SUCCESSFUL_BUILD="resources/images/successful.png";
    private static final String FAILED_BUILD="resources/images/failed.png";
    private static final String REL_VALUE="self";
    
    
    private String version;
    private String buildName;
    private boolean status;
    private String buildLabel;
    private String link;
    private String tempDir;
    private String schedule;
    private String publishSectionName;
   
    
    

	/**
	 * Ant entry point. Any failure, including the BuildException from verifySettings, is logged at
	 * error level and rethrown wrapped in a new BuildException.
	 */
	public void execute()
	{
		try
		{
			this.verifySettings();
			this.updateBuildData();
			
		}
		catch (Exception e)
		{
			this.log (e, Project.MSG_ERR);
			throw new BuildException(e);
		}
	}

	/**
	 * Checks that every string attribute except status is non-null and non-empty. status is a
	 * primitive and is not checked, so it defaults to false, which selects the failed-build image.
	 */
	private void verifySettings()
	{
		this.log("Verifying settings...", Project.MSG_INFO);
		this.log("Build label:\t" + this.buildLabel);
		this.log("Build name:\t" + this.buildName);
		this.log("Build version:\t" + this.version);
		this.log("Temporal directory:\t" + this.tempDir);
		this.log("Build schedule:\t" + this.schedule);
		this.log("Build link:\t" + this.link);
		
		if (this.buildLabel == null || this.buildLabel.isEmpty())
		{
			throw new BuildException("The buildLabel property must be set.");
		}
		if (this.buildName == null || this.buildName.isEmpty())
		{
			throw new BuildException("The buildName property must be set.");
		}
		if (this.version == null || this.version.isEmpty())
		{
			throw new BuildException("The version property must be set.");
		}
		if (this.tempDir == null || this.tempDir.isEmpty())
		{
			throw new BuildException("The tempDir property must be set.");
		}
		if (this.schedule == null || this.schedule.isEmpty())
		{
			throw new BuildException("The schedule property must be set.");
		}
		if (this.link == null || this.link.isEmpty())
		{
			throw new BuildException("The link property must be set.");
		}
		if (this.publishSectionName == null || this.publishSectionName.isEmpty())
		{
			throw new BuildException("A publish section must be specified");
		}
		
	}
	

	 /**
	  * Shared by updateDivSection across its loops. It is reset on each updateBuildData call so
	  * one run's result does not carry into the next.
	  */
	 private boolean dataUpdated = false;
	 
	 /**
	  * Parses the page, then scans every div. A div whose id matches mainContentId, ignoring case,
	  * is updated in place, and the div with id "content" is remembered as the parent for a new
	  * section. If the page has no div at all, nothing is updated or written.
	  */
	 public void updateBuildData() throws ParserConfigurationException, SAXException, IOException, TransformerException {
		 
		 boolean createSection=true;
		
 
		 Element contDivSection=null;
		 
		 this.log("Updating build data...", Project.MSG_INFO);
		 
		 dataUpdated = false;
		 
		 DocumentBuilderFactory dbf =
		     DocumentBuilderFactory.newInstance();
		 // do not resolve external general entities
		 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 DocumentBuilder db = dbf.newDocumentBuilder();
		 		 
		 // Read the existing build page
		 FileInputStream in = new FileInputStream(this.getTempDir() + "/" + TEMP_BUILD_FILENAME);
		 Document doc;
		 try {
			 // The stream is closed in finally, so a parse error does not leave the file open.
			 doc = db.parse(in);
		 } finally {
			 in.close();
		 }
		 
		 // These two fields must be set before updateDivSection and createNewTable run, because
		 // both read them.
		 mainContentId = this.getPublishSectionName()+CONTENT;
		 summaryPrefix = this.getPublishSectionName()+" ";
		 

		 // get all section elements in the branch
		 NodeList sections = doc.getElementsByTagName(DIV_TAG);
		 if (sections != null  && sections.getLength() > 0)
		 {	
			 for (int i = 0; i < sections.getLength(); ++i) {
				 Element divSection = (Element)sections.item(i);
					 
				 // create a branch/section if it does not exist, otherwise, update the section
				 if (divSection.getAttribute(ID_ATTRIBUTE).equalsIgnoreCase(mainContentId))
				 {
					 createSection = false;
					 updateDivSection(divSection, doc);
				 }
				 else if (divSection.getAttribute(ID_ATTRIBUTE).equalsIgnoreCase(ID_CONTENT)){
					contDivSection=divSection;
					 
				}
					 
				
			}
			 // A new section is created only when no div matched and a "content" div exists. The
			 // new div is appended inside the content div and then filled like an existing one.
			 if (createSection && contDivSection != null) {
				 Element newSection=createSection(contDivSection, mainContentId, doc);
				 updateDivSection(newSection, doc);		
			}
			else if (contDivSection==null){
				// This branch is checked whether or not the section was found. A page without a
				// "content" div therefore ends here, even when a matching section was already
				// updated and saved.
				throw new BuildException("HTML file is corrupted, div section with 'content' id does not exist.");
			}
          
		 }
		
	}

	/**
	 * Finds the version table by its summary and updates or appends this build's row, or creates
	 * the table when none matches. It then saves the whole document. getElementsByTagName searches
	 * all descendants, so tables nested anywhere under the div are included.
	 */
	private void updateDivSection (Element divSection, Document doc) throws TransformerException
	{
		 // if table exists, create a row if data is not there
		 NodeList existingTables = divSection.getElementsByTagName(TABLE_TAG);
		 if (existingTables != null  && existingTables.getLength() > 0)
		 {	 
			// Find if a table with the corresponding version already exists
			 for (int j = 0; j < existingTables.getLength(); ++j)
			 {
				 Element table = (Element) existingTables.item(j);
				 
				 // Prints each table summary next to the expected one to standard output, to show
				 // why a table does or does not match.
				 System.out.println("'"+table.getAttribute(SUMMARY_ATTRIBUTE)+"' ::: '"+summaryPrefix + getVersion()+"'");
				 // Matching ignores case. For section "wdt" and version "1.0", the expected
				 // summary is "wdt 1.0".
				 if (table.getAttribute(SUMMARY_ATTRIBUTE).equalsIgnoreCase(summaryPrefix + getVersion()))
				 {
					 NodeList existingRows = table.getElementsByTagName(TABLE_ROW_TAG);
					 if (existingRows != null  && existingRows.getLength() > 0)
					 {
					 	// Find if a row with the corresponding build already exists
						for (int k = 0; k < existingRows.getLength(); ++k){
							
							
							Element tableRow = (Element) existingRows.item(k);
							NodeList headerColumns = tableRow.getElementsByTagName(TABLE_HEADER_TAG);
							// Only rows with exactly one th are build rows. The header row made by
							// createNewTable has three th cells, so it is skipped.
							if (headerColumns != null  && headerColumns.getLength() > 0 && headerColumns.getLength() <= 1)
							{
								Element headerColumn = (Element) headerColumns.item(0);
								// The build name is compared, ignoring case, against the th text.
								// The first match is updated and the row search stops.
								if (headerColumn.getTextContent().equalsIgnoreCase(this.getBuildName()))
								{
									updateRow(tableRow);
									dataUpdated = true;
									break;
								}
							}
						}
					 }
					 // no row for this build yet, so add it
					 if (! dataUpdated)
					 {
						 // This runs for the first matching table when no row matched. The break
						 // then stops the table search, so the row is added to that table only.
						 addBuildRow(table, doc);
						 dataUpdated = true;
						 break;
					 }
				}
			 }
			 // no tables with the corresponding version, so create the table (including the header) and the build row
			 if (! dataUpdated)
			 {
				 // The new table is appended to the end of the section, after any tables already
				 // there.
				 Element newTable = createNewTable(doc);
				 addBuildRow(newTable, doc);
				 divSection.appendChild(newTable);
				 dataUpdated = true;
			 }
		 }	
		 else
		 {
			 Element newTable = createNewTable(doc);
			 addBuildRow(newTable, doc);
			 divSection.appendChild(newTable);
			 dataUpdated = true;
		 }
		 // Save the file
		 if (dataUpdated)
		 {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// Keeps the DOM whitespace as parsed, so the saved page's layout follows the input
			// file rather than a reformatted one.
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			DOMSource source = new DOMSource(doc);
			// The output goes to tempDir joined by the platform separator, while the input path is
			// joined with "/".
			StreamResult result = new StreamResult(new File(this.getTempDir()+File.separator+NEW_BUILD_FILENAME));

			transformer.transform(source, result);
		 }	
	}
	
	/**
	 * Builds a section div with the given id, a bold "<section> Builds" title and a rule. It
	 * appends the div as the last child of the content div and returns it, empty of tables, for
	 * updateDivSection to fill.
	 */
	private Element createSection(Element contDivSection, String mainContentId, Document doc)
	{
		Element newDiv = doc.createElement(DIV_TAG);
		newDiv.setAttribute(ID_ATTRIBUTE, mainContentId);
		
		Element newB = doc.createElement("b");
		newB.setAttribute(CLASS_ATTRIBUTE, "product");
		newB.setTextContent(this.getPublishSectionName()+" "+"Builds");
		
		Element newHr = doc.createElement("hr");
		
		newDiv.appendChild(newB);
		newDiv.appendChild(newHr);
		
		contDivSection.appendChild(newDiv);
		return newDiv;
		
	}
	/**
	 * Updates an existing build row in place: the status image and the first link in each td are
	 * rewritten. The th holding the build name is not a td, so it is left as it is.
	 */
	private void updateRow(Element tableRow)
	{
		NodeList rowColumns = tableRow.getElementsByTagName(TABLE_COLUMN_TAG);
		if (rowColumns != null  && rowColumns.getLength() > 0)
		{
			for (int i = 0; i < rowColumns.getLength(); ++i)
			{
				Element column = (Element) rowColumns.item(i);
				// A cell whose text equals the current schedule, ignoring case, is skipped. A
				// schedule cell with other text is visited, but it has no image or link, so the
				// schedule text is never rewritten here.
				if (! column.getTextContent().equalsIgnoreCase(this.getSchedule()))
				{				
					// Only the first image and the first link of a cell are changed. A cell
					// without them is left alone.
					NodeList images = column.getElementsByTagName(IMAGE_TAG);
					if (images != null && images.getLength() > 0)
					{
						Element image = (Element) images.item(0);
						if(isStatus()) {
							image.setAttribute(SRC_ATTRIBUTE, SUCCESSFUL_BUILD);
						}
						else {
							image.setAttribute(SRC_ATTRIBUTE, FAILED_BUILD);
						}
							
					}
					
					NodeList anchors = column.getElementsByTagName(ANCHOR_TAG);
					if (anchors != null && anchors.getLength() > 0)
					{
						Element anchor = (Element) anchors.item(0);
						
						anchor.setTextContent(TEXT_SEPARATOR + this.getBuildLabel());
						anchor.setAttribute(HREF_ATTRIBUTE, this.getLink());
					}
				}
			}
		}
	}
	
	/**
	 * Appends a three-cell row: a th with the build name, a td with the status image followed by
	 * the labelled link, and a td with the schedule. updateRow and the build-row match in
	 * updateDivSection depend on this layout.
	 */
	private void addBuildRow(Element table, Document doc)
	{
		Element buildRow = doc.createElement(TABLE_ROW_TAG);
		
		// Column #1
		Element column1 = doc.createElement(TABLE_HEADER_TAG);
		column1.setAttribute(SCOPE_ATTRIBUTE, SCOPE_VALUE);
		column1.setAttribute(CLASS_ATTRIBUTE, LABEL_CLASS);
		column1.setTextContent(this.getBuildName());
		buildRow.appendChild(column1);
		
		// Column #2
		Element column2 = doc.createElement(TABLE_COLUMN_TAG);
		Element image = doc.createElement(IMAGE_TAG); 
		
		// true selects the successful image and false the failed one. The paths are relative, so
		// they resolve against the page's location.
		if (isStatus()){
			image.setAttribute(SRC_ATTRIBUTE, SUCCESSFUL_BUILD);
		}
		else{
			image.setAttribute(SRC_ATTRIBUTE, FAILED_BUILD);
		}
		column2.appendChild(image);
		
		Element buildAnchor = doc.createElement(ANCHOR_TAG);
		buildAnchor.setAttribute(HREF_ATTRIBUTE, this.getLink());
		buildAnchor.setAttribute(REL_ATTRIBUTE, REL_VALUE);
		buildAnchor.setAttribute(ID_ATTRIBUTE, LINK_ID);
		// The link text matches what updateRow writes, so an added row and an updated row look the
		// same.
		buildAnchor.setTextContent(TEXT_SEPARATOR + this.getBuildLabel());
		column2.appendChild(buildAnchor);
		buildRow.appendChild(column2);
		
		// Column #3
		Element column3 = doc.createElement(TABLE_COLUMN_TAG);
		column3.setTextContent(this.getSchedule());
		buildRow.appendChild(column3);
		
		table.appendChild(buildRow);
	}

	/**
	 * Creates a detached table, with only a header row, whose summary identifies the version. The
	 * caller appends build rows and inserts the table into a section.
	 */
	private Element createNewTable(Document doc)
	{
		Element newTable = doc.createElement(TABLE_TAG);
		newTable.setAttribute(ID_ATTRIBUTE, TABLE_ID);
		newTable.setAttribute(CELLSPACING_ATTRIBUTE, CELL_SPACE);
		// This is the value updateDivSection compares against when looking for an existing table.
		// If it changes here, earlier tables will no longer be found.
		newTable.setAttribute(SUMMARY_ATTRIBUTE, summaryPrefix + getVersion());
		
		// The header row has an empty first cell above the build names, then "Version <version>",
		// then "Schedule". Its three th cells keep it out of the single-th build-row match.
		Element tableHeaderRow = doc.createElement(TABLE_ROW_TAG);
		Element tableHeader1 = doc.createElement(TABLE_HEADER_TAG);
		tableHeader1.setAttribute(CLASS_ATTRIBUTE, TABLE_HEADER_CLASS);
		tableHeaderRow.appendChild(tableHeader1);
		
		Element tableHeader2 = doc.createElement(TABLE_HEADER_TAG);
		Element anchorTitle = doc.createElement(ANCHOR_TAG);
		anchorTitle.setTextContent(VERSION_PREFIX + getVersion());
		tableHeader2.appendChild(anchorTitle);
		tableHeaderRow.appendChild(tableHeader2);		
		
		Element tableHeader3 = doc.createElement(TABLE_HEADER_TAG);
		tableHeader3.setAttribute(WIDTH_ATTRIBUTE, TABLE_HEADER_WIDTH);
		Element anchorTitle2 = doc.createElement(ANCHOR_TAG);
		anchorTitle2.setTextContent(SCHEDULE_TITLE);
		tableHeader3.appendChild(anchorTitle2);
		tableHeaderRow.appendChild(tableHeader3);		
		
		newTable.appendChild(tableHeaderRow);
		return newTable;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}

	public String getBuildName() {
		return buildName;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}

	public void setBuildLabel(String buildLabel) {
		this.buildLabel = buildLabel;
	}

	public String getBuildLabel() {
		return buildLabel;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public String getSchedule() {
	
		return schedule;
	}

	public String getPublishSectionName() {
		return publishSectionName;
	}

	public void setPublishSectionName(String publishSectionName) {
		this.publishSectionName = publishSectionName;
	}
	
	/**
	 * Runs the task outside Ant with fixed sample values. It calls verifySettings and
	 * updateBuildData directly, as execute does, but without its wrapping, so failures reach the
	 * caller as thrown.
	 */
	public static void main(String args[]) throws ParserConfigurationException, SAXException, IOException, TransformerException{
		
		UpdateBuildPage up = new UpdateBuildPage();
		
		up.setBuildLabel("20140228_1200");
		up.setBuildName("WDT UPDATE SITE");
		
		up.setVersion("8.5.5.Next"); 
		up.setTempDir("C:/Users/builder/Desktop/web"); 
		up.setSchedule("6 am, 2 pm. East Time");
		
		up.setLink("https://builds.example/cloudtools/dev/xo/20140228-1200-_lF5K0KBnEeO59ebzE0plgQ/cloudtools-update-site_1.0.0.v20140228_1200.zip");
		
		
		up.setStatus(true);
		up.setPublishSectionName("wdt");
		
		
		up.verifySettings();
		up.updateBuildData();
		
		System.out.println("-----------------------");
		
	}

	
	
	
}
