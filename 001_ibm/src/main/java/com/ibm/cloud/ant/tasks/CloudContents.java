/*
 * Ant task that rewrites a p2 content XML file. It parses the input and adds a server adapter
 * property to each unit whose id is in the comma-separated feature list. It records the version of
 * the unit whose id matches unitVersionId, appends a new unit reusing that version under the first
 * units element, and writes the indented result to the output file. validate must run first, since
 * it fills featuresList and creates the output File that execute writes to.
 * serverAdapterUnitVersion is set during the unit loop and read by addElementDefinition, so the
 * loop must finish first; if no unit matches, the new unit's versions stay empty strings.
 */
package com.ibm.cloud.ant.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CloudContents extends Task {

	private String file;
	private String outFile;
	private File contents;
	private File Outcontents;
	private String features; // comma separated list of features ids
	/**
	 * Filled by validate and never cleared, so a second execute on the same instance appends the
	 * same ids again; contains still gives the same answers.
	 */
	private ArrayList<String> featuresList = new ArrayList<String>();
	/**
	 * Id of the unit whose version attribute is copied into serverAdapterUnitVersion; execute
	 * compares it ignoring case.
	 */
	private String unitVersionId;
	
	/**
	 * Stays empty until the unit loop finds a unit matching unitVersionId; if several match, the
	 * last one in document order wins.
	 */
	private String serverAdapterUnitVersion = "";

	/**
	 * Used both as the property name added to listed units and as the id of the unit that
	 * addElementDefinition appends.
	 */
	private static final String serverProp = "org.eclipse.wst.server.core.serverAdapter";

	/**
	 * Prints to stderr and returns false on the first failed check, in the order input file,
	 * features, unit version id, output path. featuresList is filled before the last two checks,
	 * so it can hold ids even when validation fails.
	 */
	private boolean validate() {

		contents = new File(file);

		if (!contents.exists()) {
			System.err.println("The file '" + file + "' does not exists.");
			return false;
		}

		if (features == null || features.trim().isEmpty()) {
			System.err.println("No features specified");
			return false;
		}

		// Example: " a, b ,c" is trimmed and split into "a", " b ", "c", stored as a, b, c; "a,,b"
		// also stores an empty id.
		for (String f : this.features.trim().split(",")) {
			featuresList.add(f.trim());
		}

		if (unitVersionId == null || unitVersionId.trim().isEmpty()) {
			System.err.println("No unit version specified");
			return false;
		}
		
		if (outFile == null || outFile.trim().isEmpty()) {
			System.err.println("No output file specified");
			return false;
		}

		// An empty output file is created ahead of time, so a failed transform later, which fails
		// the build, can leave that empty file behind.
		Outcontents = new File(outFile);
		if (!Outcontents.exists()) {
			try {
				Outcontents.createNewFile();
			} catch (IOException e) {
				System.err.println("Error while creating output file");
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	public void execute() {
		// A false result just returns, so the Ant build does not fail on a validation error.
		if (!validate())
			return;
		try {
			Document doc = createDoc();

			// Matches unit elements at any depth, in document order.
			NodeList units = doc.getElementsByTagName("unit");
			if (units != null && units.getLength() > 0) {
				for (int i = 0; i < units.getLength(); i++) {
					Element unit = (Element) units.item(i);
					System.out.println("> unit id: " + unit.getAttribute("id"));
					// Exact, case-sensitive match against the trimmed ids; units not in the list
					// are left unchanged.
					if (featuresList.contains(unit.getAttribute("id")))
						addServerProp(unit, doc);
					
					// Unlike the feature check above, this comparison ignores case.
					if (unit.getAttribute("id").equalsIgnoreCase(getUnitVersionId()))
						serverAdapterUnitVersion = unit.getAttribute("version");
				}
			}

			// Only the first units element in document order receives the new unit.
			NodeList unitsList = doc.getElementsByTagName("units");
			if (unitsList != null && unitsList.getLength() > 0)
				addElementDefinition((Element) unitsList.item(0), doc);

			System.out.println("Transforming ...");

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource source = new DOMSource(doc);
			// Writes into the file that validate created or found, replacing its contents.
			StreamResult result = new StreamResult(Outcontents);
			transformer.transform(source, result);
		} catch (Exception e) {
			// Parse, size-parsing and transform errors are printed and then rethrown as
			// BuildException so the Ant build fails.
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	/**
	 * Appends one unit with the property, provided capability, requirement and touchpoint, each
	 * list's size set to 1 to match its single child. Example: a recorded version of 1.2.3 gives
	 * version 1.2.3 on the unit and the provided entry, and range "[1.2.3,1.2.3]" on the
	 * requirement.
	 */
	private void addElementDefinition(Element units, Document doc) {
		Element newUnit = doc.createElement("unit");
		newUnit.setAttribute("id", serverProp);
		newUnit.setAttribute("version", this.serverAdapterUnitVersion);

			Element properties = doc.createElement("properties");
			properties.setAttribute("size", "1");

				Element property = doc.createElement("property");
				property.setAttribute("name", "org.eclipse.equinox.p2.name");
				property.setAttribute("value", "WTP Server Adapters");
				
				properties.appendChild(property);
			newUnit.appendChild(properties);
			
			Element provides = doc.createElement("provides");
			provides.setAttribute("size", "1");
			
				Element provided = doc.createElement("provided");
				provided.setAttribute("namespace", "org.eclipse.equinox.p2.iu");
				provided.setAttribute("name", "org.eclipse.wst.server.core.serverAdapter");
				provided.setAttribute("version", serverAdapterUnitVersion);
				provides.appendChild(provided);
			
			newUnit.appendChild(provides);
			
			Element requires = doc.createElement("requires");
			requires.setAttribute("size", "1");
			
				Element required = doc.createElement("required");
				required.setAttribute("namespace", "org.eclipse.equinox.p2.iu");
				required.setAttribute("name", "com.ibm.cftools.feature.feature.group");
				required.setAttribute("range", "[" + serverAdapterUnitVersion + "," + serverAdapterUnitVersion + "]");
				requires.appendChild(required);
			
			newUnit.appendChild(requires);
			
			Element touchpoint = doc.createElement("touchpoint");
			// The id is the literal text "null", not an absent attribute.
			touchpoint.setAttribute("id", "null");
			touchpoint.setAttribute("version", "0.0.0");
			newUnit.appendChild(touchpoint);
		
		units.appendChild(newUnit);

	}
	
	
	/**
	 * Only the first properties element found anywhere under the unit gets the new property, and a
	 * unit without one is skipped. Example: size "3" becomes "4" and one property named serverProp
	 * with value true is appended.
	 */
	private void addServerProp(Element unit, Document doc) {
		NodeList propsList = unit.getElementsByTagName("properties");

		if (propsList != null && propsList.getLength() > 0) {

			Element props = (Element) propsList.item(0);
			Element newProp = doc.createElement("property");

			newProp.setAttribute("name", serverProp);
			newProp.setAttribute("value", "true");

			// A missing or non-numeric size throws NumberFormatException, which fails the build
			// through execute's catch.
			props.setAttribute("size", ""
					+ (Integer.parseInt(props.getAttribute("size").trim()) + 1));

			props.appendChild(newProp);
		}
	}

	/**
	 * Returns the parsed DOM of the input file; parser configuration, IO and parse errors
	 * propagate to execute's catch.
	 */
	private Document createDoc() throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the input file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		// The input stream is closed once parsed.
		try (FileInputStream in = new FileInputStream(file)) {
			return db.parse(in);
		}
	}

	/**
	 * Runs the task directly with fixed input and output paths; execute writes only to the
	 * console, so no Ant project is needed.
	 */
	public static void main(String[] args) {
		CloudContents cc = new CloudContents();
		cc.setFile("C:\\Users\\example_user\\Desktop\\Bluemix\\cloudtools-update-site_Beta.v20150508_1000\\repository\\content_2\\content.xml");
		cc.setOutFile("C:\\Users\\example_user\\Desktop\\Bluemix\\cloudtools-update-site_Beta.v20150508_1000\\repository\\content_2\\content_out.xml");
		cc.setFeatures("com.ibm.cftools.server.tools.feature.feature.group,com.ibm.cftools.feature.feature.group");
		cc.setUnitVersionId("com.ibm.cftools.feature.feature.group");
		cc.execute();
	}
	
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public String getUnitVersionId() {
		return unitVersionId;
	}

	public void setUnitVersionId(String unitVersionId) {
		this.unitVersionId = unitVersionId;
	}

	public String getOutFile() {
		return outFile;
	}

	public void setOutFile(String outFile) {
		this.outFile = outFile;
	}

}
