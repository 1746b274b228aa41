/*
 * Exercises SelectBundlesPage in a real WizardDialog on a catalog read from a text file, with a
 * stub Eclipse runtime whose p2 profile marks two items installed. One Display and one runtime
 * serve all tests, while each test gets a new Catalog, page and dialog. The page's widgets are
 * read back through rows, which groups the children of the scrolled content five to an item, and
 * are driven by sending Selection events. Rows appear only after events are dispatched, so
 * openWizard pumps the event loop until they do.
 */
package com.ibm.wdt.install.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.wdt.install.ui.Messages;
import com.ibm.wdt.install.ui.WDTInstallUIPlugin;
import com.ibm.wdt.install.ui.repository.DefaultCatalogCategory;

import devtools.stubs.eclipse.EclipseRuntime;
import devtools.stubs.eclipse.FileDiscoveryStrategy;

/**
 * Shows the page in a real wizard dialog, on a catalog of a few items and a p2 profile that holds two
 * of them.
 */
@SuppressWarnings("restriction")
class SelectBundlesPageTest {

    /**
     * The name is long enough to wrap on the page, which the layout test relies on.
     */
    private static final String LONG_NAME = "Epsilon, a tool whose name is far too long to stand on one line of the page, so that"
            + " the label wraps it onto more lines";
    /**
     * Eight repeats make the description long enough that the page cuts it.
     */
    private static final String LONG = "A long description, " + "with more words than the page shows. ".repeat(8) + "The end.";

    private static Display display;
    private static EclipseRuntime runtime;
    private static File catalogFile;

    /**
     * The state map handed to the page; each test gets a new one.
     */
    private final Map<String, Object> map = new HashMap<>();
    private SelectBundlesPage page;
    private WizardDialog dialog;

    @BeforeAll
    static void startIde(@TempDir Path dir) throws Exception {
        display = new Display();
        runtime = new EclipseRuntime();
        runtime.startActivator(new WDTInstallUIPlugin());
        // Item lines give id, name, version, category and description separated by bars, and
        // installed lines give an id and its installed version, so Beta has 1.0.0 installed under
        // the catalog's 2.0.0 while Gamma has the same 1.0.0.
        catalogFile = Files.writeString(dir.resolve("catalog.txt"), String.join("\n",
                "item | t.gamma | Gamma | 1.0.0 | tools | Installed tool",
                "item | t.alpha | Alpha | 1.0.0 | tools | First tool",
                "item | t.beta | Beta | 2.0.0 | tools | Second tool",
                "item | t.delta | Delta | 1.0.0 | other | <p>" + LONG + "</p>",
                "item | t.epsilon | " + LONG_NAME + " | 1.0.0 | other | Short",
                "item | t.hidden | Hidden | 1.0.0 | - | In the default category",
                "installed | t.beta | 1.0.0",
                "installed | t.gamma | 1.0.0")).toFile();
        // The installed lines are read from the same file and handed to the stub provisioning.
        runtime.startProvisioning(FileDiscoveryStrategy.readInstalledFeatures(catalogFile));
    }

    @AfterAll
    static void stopIde() throws Exception {
        // The runtime is stopped before the display is disposed.
        runtime.stop();
        display.dispose();
    }

    @BeforeEach
    void openWizard() throws Exception {
        openWizard(null);
    }

    /** Opens the wizard on the page, or on the given page first and then Next to the page. */
    private void openWizard(IWizardPage firstPage) throws Exception {
        Catalog catalog = new Catalog();
        // The catalog also holds an item with no name, which the page leaves out.
        catalog.getDiscoveryStrategies().add(new FileDiscoveryStrategy(catalogFile, new DefaultCatalogCategory()) {
            @Override
            public void performDiscovery(IProgressMonitor monitor) throws CoreException {
                super.performDiscovery(monitor);
                CatalogItem nameless = new CatalogItem();
                nameless.setId("t.nameless");
                nameless.setCategoryId("tools");
                // items is filled by super.performDiscovery, so at least one item must have been
                // read before get(0).
                nameless.setSource(items.get(0).getSource());
                items.add(nameless);
            }
        });
        page = new SelectBundlesPage(catalog, map);
        Wizard wizard = new Wizard() {
            @Override
            public boolean performFinish() {
                return true;
            }
        };
        wizard.setNeedsProgressMonitor(true);
        // With a first page, the page under test comes second, so showPage brings it up after the
        // dialog opens.
        if (firstPage != null) {
            wizard.addPage(firstPage);
        }
        wizard.addPage(page);
        dialog = new WizardDialog(null, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        if (firstPage != null) {
            dialog.showPage(page);
        }
        // Waits at most 30000 ms, that is 30 seconds, for rows while dispatching events; after a
        // timeout the later checks find no rows.
        long end = System.currentTimeMillis() + 30000;
        while (rows().isEmpty() && System.currentTimeMillis() < end) {
            dispatch();
        }
        // then lets the pending layout run
        while (display.readAndDispatch()) {
        }
    }

    @AfterEach
    void closeWizard() {
        dialog.close();
    }

    private static void dispatch() throws InterruptedException {
        // Sleeps 10 ms only when no event was waiting, so the loop does not spin.
        if (!display.readAndDispatch()) {
            Thread.sleep(10);
        }
    }

    /** The listed items by name: icon, name, description, more link and button. */
    private Map<String, Control[]> rows() {
        Map<String, Control[]> rows = new LinkedHashMap<>();
        // Until the page has built its scrolled content, the map is simply empty.
        if (page.scrollComp != null && page.scrollComp.getContent() != null) {
            Control[] children = ((Composite) page.scrollComp.getContent()).getChildren();
            // i + 4 < length takes only whole groups of five, so trailing children that form no
            // full row are skipped.
            for (int i = 0; i + 4 < children.length; i += 5) {
                // Keys are the name label's text, so rows with the same name would overwrite one
                // another.
                rows.put(((Label) children[i + 1]).getText(), Arrays.copyOfRange(children, i, i + 5));
            }
        }
        return rows;
    }

    private Button button(String name) {
        return (Button) rows().get(name)[4];
    }

    private static void click(Control control) {
        // Fires the listeners directly, without a real click, so a check button's state does not
        // change by itself; callers set it first.
        control.notifyListeners(SWT.Selection, new Event());
    }

    private String summary(int count) {
        return NLS.bind(Messages.WDTCatalogViewer_Summary_To_Install, count);
    }

    @Test
    void listsTheItemsByNameAndAddThenRemoveChangesTheSelection() {
        // The names come in alphabetical order; t.hidden in the default category and the nameless
        // item are left out, and Gamma is listed until installed items are hidden.
        assertEquals(List.of("Alpha", "Beta", "Delta", LONG_NAME, "Gamma"), List.copyOf(rows().keySet()));
        assertEquals(summary(0), page.summaryLabel.getText());
        // With nothing selected the page is incomplete, so the wizard cannot finish.
        assertFalse(page.isPageComplete());

        click(button("Alpha"));
        assertEquals(Messages.WDTCatalogViewer_Item_Remove, button("Alpha").getText());
        assertEquals(summary(1), page.summaryLabel.getText());
        assertTrue(page.isPageComplete());

        click(button("Alpha"));
        assertEquals(Messages.WDTCatalogViewer_Item_Add, button("Alpha").getText());
        assertEquals(summary(0), page.summaryLabel.getText());
        assertFalse(page.isPageComplete());
    }

    @Test
    void installedItemsShowNoButtonAndHideOnRequestWhileAnOlderInstalledVersionOffersAnUpdate() {
        // Gamma is marked installed by the discovery, which the catalog's nameless item does not stop.
        Control[] gamma = rows().get("Gamma");
        // With the same version installed as offered, the row has no visible button and the name's
        // tooltip shows both versions.
        assertFalse(gamma[4].getVisible());
        assertEquals(NLS.bind(Messages.WDTCatalogViewer_Item_Installed_Tooltip, "1.0.0", "1.0.0"), gamma[1].getToolTipText());
        // Beta's older 1.0.0 is installed under the offered 2.0.0, so its button offers an update,
        // and selecting it turns the button into removing that update.
        assertEquals(Messages.WDTCatalogViewer_Item_Update, button("Beta").getText());
        click(button("Beta"));
        assertEquals(Messages.WDTCatalogViewer_Item_Remove_Update, button("Beta").getText());

        // The hide-installed check box is found as the first button beside the find text.
        Button hideInstalled = Arrays.stream(page.filterText.getParent().getChildren())
                .filter(c -> c instanceof Button).map(c -> (Button) c).findFirst().get();
        // The selection is set first because click does not toggle it.
        hideInstalled.setSelection(true);
        click(hideInstalled);
        // Only Gamma goes; Beta stays because it has an update.
        assertEquals(List.of("Alpha", "Beta", "Delta", LONG_NAME), List.copyOf(rows().keySet()));
    }

    @Test
    void theFindTextHidesTheItemsWhoseNameAndDescriptionDoNotMatch() {
        // Matching ignores case and looks at descriptions too: SECOND matches Beta's Second tool.
        page.filterText.setText("SECOND");
        assertEquals(List.of("Beta"), List.copyOf(rows().keySet()));
        page.filterText.setText("alp");
        assertEquals(List.of("Alpha"), List.copyOf(rows().keySet()));
    }

    @Test
    void aLongDescriptionIsCutWithAMoreLinkWhoseTooltipShowsItAll() throws Exception {
        Control[] delta = rows().get("Delta");
        String shown = ((Label) delta[2]).getText();
        // The cut text ends in the ellipsis, begins like LONG itself without the catalog
        // description's opening tag, and is at most MAX_DESCRIPTION_LENGTH plus the ellipsis long.
        assertTrue(shown.endsWith(Messages.SelectBundlesPage_ELLIPSIS), shown);
        assertTrue(LONG.startsWith(shown.substring(0, shown.length() - Messages.SelectBundlesPage_ELLIPSIS.length())), shown);
        assertTrue(shown.length() <= SelectBundlesPage.MAX_DESCRIPTION_LENGTH + Messages.SelectBundlesPage_ELLIPSIS.length());
        assertEquals(Messages.SelectBundlesPage_LINK_MORE, ((Link) delta[3]).getText());
        // A short description gets an empty link rather than none, so every row keeps five
        // children.
        assertEquals("", ((Link) rows().get("Alpha")[3]).getText());

        click(delta[3]);
        // Fifty rounds of dispatch give the tooltip time to open.
        for (int i = 0; i < 50; i++) {
            dispatch();
        }
        // Looks for a visible shell holding, directly or one level down, a label with the whole
        // description, markup included.
        assertTrue(Arrays.stream(display.getShells()).filter(Shell::isVisible).flatMap(s -> Arrays.stream(s.getChildren()))
                .flatMap(c -> c instanceof Composite ? Arrays.stream(((Composite) c).getChildren()) : java.util.stream.Stream.of(c))
                .anyMatch(c -> c instanceof Label && ((Label) c).getText().equals("<p>" + LONG + "</p>")));
    }

    @Test
    void eachDescriptionStartsBelowItsNameEvenWhenTheNameWraps() {
        for (Control[] row : rows().values()) {
            // Each description's top is at or below the bottom of its name label.
            assertTrue(row[2].getBounds().y >= row[1].getBounds().y + row[1].getBounds().height, ((Label) row[1]).getText());
        }
        // The long name wraps, so its label is taller than a one-line name.
        assertTrue(rows().get(LONG_NAME)[1].getBounds().height > rows().get("Alpha")[1].getBounds().height);
    }

    @Test
    void theSummaryShowsTheWholeCountWhenThePageFollowsAnother() throws Exception {
        // Closes the dialog opened before the test, so a new one can open with a first page.
        closeWizard();
        openWizard(new WizardPage("start") {
            @Override
            public void createControl(Composite parent) {
                setControl(new Label(parent, SWT.NONE));
            }
        });
        assertEquals(summary(0), page.summaryLabel.getText());
        // The summary label is at least as wide as its text needs, so the count is not cut off
        // when the page is shown second.
        assertTrue(page.summaryLabel.getSize().x >= page.summaryLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    }
}
