/*
 * Drives the Ant tasks end to end by running targets of the build.xml on the test class path in a
 * fresh Ant project, with the work property pointing at a JUnit temporary folder, and then checks
 * the files the targets write there. Most tests run prepare first, and the targets after it run in
 * a separate project on the same work folder. Results are read back with a DOM parser through
 * elements and feature, or read as text and bytes.
 */
package com.ibm.wdt.ant.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the targets of the sample build file, the way Ant users run the tasks.
 */
class AntTasksTest {

    @TempDir
    Path work;

    /**
     * Each call builds a new Project, so properties and references do not carry over between
     * targets; extra properties come as name and value pairs, such as "features.file" followed by
     * a path.
     */
    private void run(String target, String... properties) throws Exception {
        File buildFile = new File(getClass().getResource("/build.xml").toURI());
        Project project = new Project();
        // Surefire sets the system property basedir to the module, which Ant would take over
        project.setUserProperty("basedir", buildFile.getParent());
        // User properties cannot be overridden by property tasks in the build file, so work and
        // the extra values win over any defaults there.
        project.setUserProperty("work", work.toString());
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        // init comes before configureProject so the core task and type definitions are loaded
        // before the build file is parsed.
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget(target);
    }

    private List<Element> elements(String file, String tag) throws Exception {
        // Tags are matched by name anywhere in the file, so nested elements with the same tag are
        // counted too.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(work.resolve(file).toFile()).getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private Element feature(String file, String id) throws Exception {
        // Returns null when no feature element has the id, so a missing feature shows up as a
        // NullPointerException in the caller.
        return elements(file, "feature").stream().filter(e -> e.getAttribute("id").equals(id)).findFirst().orElse(null);
    }

    @Test
    void siteHoldsNestedListedAndExtensionFeaturesWithTheirJars() throws Exception {
        run("prepare");
        run("site");
        // The site lists three features, demo.core, demo.patch and demo.extra, each once.
        assertEquals(3, elements("site/site.xml", "feature").size());
        Element core = feature("site/site.xml", "demo.core");
        assertEquals("features/demo.core_1.0.0.jar", core.getAttribute("url"));
        // The four platform filters are joined into one string, so one assertion checks all of
        // them in the order os, ws, nl, arch.
        assertEquals("linux gtk en x86_64", String.join(" ", core.getAttribute("os"), core.getAttribute("ws"), core.getAttribute("nl"), core.getAttribute("arch")));
        assertEquals("true", feature("site/site.xml", "demo.patch").getAttribute("patch"));
        // DOM returns the empty string for an absent attribute, so this checks that a feature that
        // is no patch gets no patch value.
        assertEquals("", core.getAttribute("patch"));
        // no version in the extension list: the highest by OSGi ordering, 1.10.0 over 1.9.0
        assertEquals("1.10.0", feature("site/site.xml", "demo.extra").getAttribute("version"));
        try (JarFile jar = new JarFile(work.resolve("site/features/demo.core_1.0.0.jar").toFile())) {
            assertNotNull(jar.getEntry("feature.xml"), "a folder feature is zipped with feature.xml at the root");
        }
        // The other features and the plugins also end up as files, checked by relative path; the
        // jar path is the failure message.
        for (String jar : new String[] { "features/demo.patch_1.0.0.jar", "features/demo.extra_1.10.0.jar", "plugins/demo.core.ui_1.0.0.jar", "plugins/demo.extra.lib_1.0.0.jar" }) {
            assertTrue(Files.isRegularFile(work.resolve("site").resolve(jar)), jar);
        }
    }

    @Test
    void categoryXmlPutsTheCategoryFeaturesUnderItAndReferencesRepositories() throws Exception {
        run("prepare");
        run("category");
        Element category = elements("category-site/category.xml", "category-def").get(0);
        // Name, label and trimmed description text are joined with spaces so one value checks all
        // three.
        assertEquals("demo Demo tools The demo features", category.getAttribute("name") + " " + category.getAttribute("label") + " " + category.getTextContent().trim());
        List<Element> features = elements("category-site/category.xml", "feature");
        assertEquals(3, features.size());
        for (Element feature : features) {
            // Every feature in category.xml must name the demo category in its first category
            // child; the feature id is the failure message.
            assertEquals("demo", ((Element) feature.getElementsByTagName("category").item(0)).getAttribute("name"), feature.getAttribute("id"));
        }
        Element reference = elements("category-site/category.xml", "repository-reference").get(0);
        assertEquals("https://updates.example/demo true", reference.getAttribute("location") + " " + reference.getAttribute("enabled"));
        assertTrue(Files.isRegularFile(work.resolve("category-site/plugins/demo.extra.lib_1.0.0.jar")));
    }

    @Test
    void includedFeaturesBecomeSiteFeaturesEachOnce() throws Exception {
        run("prepare");
        run("included");
        List<Element> features = elements("included-site/site.xml", "feature");
        assertEquals(2, features.size());
        // demo.core includes demo.extra at 0.0.0, which takes the highest version
        assertEquals("1.10.0", feature("included-site/site.xml", "demo.extra").getAttribute("version"));
        assertTrue(Files.isRegularFile(work.resolve("included-site/plugins/demo.extra.lib_1.0.0.jar")));
        // Only the chosen highest version is copied; the lower 1.9.0 jar must not appear.
        assertTrue(Files.notExists(work.resolve("included-site/features/demo.extra_1.9.0.jar")));
    }

    @Test
    void reportListsTheFeatureAndPluginJarsOfTheRun() throws Exception {
        run("prepare");
        run("included");
        List<String> lines = Files.readAllLines(work.resolve("report.txt"));
        int plugins = lines.indexOf("Plugin jars:");
        assertEquals("Feature jars:", lines.get(0));
        assertEquals(List.of("demo.core_1.0.0.jar", "demo.extra_1.10.0.jar"), lines.subList(1, plugins).stream().sorted().toList());
        // Exactly the included run's jars are expected, although prepare ran earlier in the same
        // JVM.
        assertEquals(List.of("demo.core.ui_1.0.0.jar", "demo.extra.lib_1.0.0.jar"), lines.subList(plugins + 1, lines.size()).stream().sorted().toList());
    }

    @Test
    void copySuppliersMergesEachSupplierIntoTheDestination() throws Exception {
        run("suppliers");
        // Each supplier's features and plugins land in the one suppliers folder, with a.feature
        // and b.feature side by side.
        assertTrue(Files.isRegularFile(work.resolve("suppliers/features/a.feature_1.0.0/feature.xml")));
        assertTrue(Files.isRegularFile(work.resolve("suppliers/features/b.feature_1.0.0/feature.xml")));
        assertTrue(Files.isRegularFile(work.resolve("suppliers/plugins/b.plugin_1.0.0/plugin.properties")));
    }

    @Test
    void buildPageGetsTheSectionTableAndRow() throws Exception {
        run("prepare");
        run("buildpage");
        String page = Files.readString(work.resolve("page/Builds.html"));
        // (?s) lets the dot cross line breaks, so the page must hold, in this order, the content
        // div, the demo_content div and a table whose summary is demo 1.0.
        assertTrue(page.matches("(?s).*<div id=\"content\">.*<div id=\"demo_content\">.*<table[^>]*summary=\"demo 1.0\".*"), page);
        assertTrue(page.contains("<th class=\"label\" scope=\"row\">Demo update site</th>"), page);
        assertTrue(page.contains("href=\"https://builds.example/demo/20261212_1200.zip\""), page);
        assertTrue(page.contains("resources/images/successful.png"), page);
    }

    @Test
    void cloudContentsMarksTheFeaturesAndAppendsTheServerAdapterUnit() throws Exception {
        run("cloud");
        // Four units: the first two are the marked features, each with two properties of which the
        // second is the server adapter property, and the fourth is the appended server adapter
        // unit.
        List<Element> units = elements("content_out.xml", "unit");
        assertEquals(4, units.size());
        for (Element unit : units.subList(0, 2)) {
            Element properties = (Element) unit.getElementsByTagName("properties").item(0);
            assertEquals("2", properties.getAttribute("size"));
            assertEquals("org.eclipse.wst.server.core.serverAdapter", ((Element) properties.getElementsByTagName("property").item(1)).getAttribute("name"));
        }
        Element adapter = units.get(3);
        assertEquals("org.eclipse.wst.server.core.serverAdapter 1.0.0.v20261212", adapter.getAttribute("id") + " " + adapter.getAttribute("version"));
        // The required range has the same version at both ends, both inclusive, so it matches only
        // that exact version.
        assertEquals("[1.0.0.v20261212,1.0.0.v20261212]", ((Element) adapter.getElementsByTagName("required").item(0)).getAttribute("range"));
    }

    @Test
    void featureNamingAMissingPluginOrAMissingFeaturesFileFailsTheBuild() throws Exception {
        run("prepare");
        Path broken = Files.createDirectories(work.resolve("source/features/demo.broken_1.0.0"));
        Files.writeString(broken.resolve("feature.xml"), "<feature id=\"demo.broken\" version=\"1.0.0\"><plugin id=\"demo.missing\" version=\"1.0.0\"/></feature>");
        Path list = Files.writeString(work.resolve("broken.txt"), "demo.broken\n");
        // The feature names a plugin that no folder holds, so the site target fails and the
        // message names that plugin.
        BuildException missingPlugin = assertThrows(BuildException.class, () -> run("site", "features.file", list.toString()));
        assertTrue(missingPlugin.getMessage().contains("demo.missing"), missingPlugin.getMessage());
        // A features file that does not exist also fails the build.
        assertThrows(BuildException.class, () -> run("site", "features.file", work.resolve("absent.txt").toString()));
    }

    @Test
    void jarsAlreadyInTheOutputAreKeptAndSiteXmlIsRewritten() throws Exception {
        run("prepare");
        run("site");
        Path jar = work.resolve("site/features/demo.core_1.0.0.jar");
        // Overwriting the output jar with three bytes shows whether the next run copies it again.
        Files.write(jar, new byte[] { 1, 2, 3 });
        // an older site.xml that looks newer than the one the run writes is still replaced
        Files.writeString(work.resolve("site/site.xml"), "<site/>");
        // 3600_000 milliseconds puts the file's time one hour ahead of now.
        work.resolve("site/site.xml").toFile().setLastModified(System.currentTimeMillis() + 3600_000);
        run("site");
        // The jar keeps its three bytes, so an existing jar is not replaced, while site.xml again
        // lists the three features.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(jar));
        assertEquals(3, elements("site/site.xml", "feature").size());
    }

    @Test
    void buildPageUpdatesTheRowOfTheSameBuildAndNeedsTheContentDiv() throws Exception {
        Path page = Files.createDirectories(work.resolve("page")).resolve("oldBuilds.html");
        Files.writeString(page, "<html><body><div id=\"content\"><div id=\"demo_content\"><table summary=\"demo 1.0\">"
                + "<tr><th class=\"nobg\"/><th>Version 1.0</th><th>Schedule</th></tr>"
                + "<tr><th>Demo update site</th><td><img src=\"resources/images/failed.png\"/><a href=\"old.zip\">  old</a></td><td>Daily, 6 am</td></tr>"
                + "</table></div></div></body></html>");
        run("buildpage", "build.label", "new");
        String updated = Files.readString(work.resolve("page/Builds.html"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts less one is
        // the number of matches: one row label gives two parts, so the row was updated, not added.
        assertEquals(1, updated.split("Demo update site", -1).length - 1, updated);
        assertTrue(updated.contains("<a href=\"https://builds.example/demo/new.zip\">  new</a>"), updated);
        assertTrue(updated.contains("resources/images/successful.png") && !updated.contains("old.zip"), updated);

        // A page without the content div must make buildpage fail.
        Files.writeString(page, "<html><body><div id=\"main\"/></body></html>");
        assertThrows(BuildException.class, () -> run("buildpage"));
    }

    @Test
    void copySuppliersFailsOnAMissingSupplierFolder() throws Exception {
        // The supplier key gone points at a folder supplierC that the test never creates.
        Path properties = Files.writeString(work.resolve("suppliers.properties"), "gone=supplierC\n");
        BuildException e = assertThrows(BuildException.class, () -> run("suppliers", "suppliers.file", properties.toString()));
        // The failure message names the supplier key gone.
        assertTrue(e.getMessage().contains("gone"), e.getMessage());
    }
}
