/*
 * Builds a wizard page that lists catalog items as cards, lets the user toggle each one in or out
 * of the shared selection list stored under the "selectedItems" key of the page map, and marks the
 * page complete once that list is non-empty. The first time the page is shown, updateCatalog runs
 * p2 discovery and reads the installed features once, and postDiscovery marks which items are
 * installed. updateAddOns then rebuilds the scrolled card area from scratch on every filter,
 * checkbox or button change. Each card is five controls in a fixed order, which AddOnLayout
 * positions and whose selection rectangles the paint listener fills.
 */
package com.ibm.wdt.install.ui.wizards;

import com.ibm.wdt.install.ui.Messages;
import com.ibm.wdt.install.ui.WDTInstallUIPlugin;
import com.ibm.wdt.install.ui.repository.DefaultCatalogCategory;
import com.ibm.wdt.install.ui.utils.SWTUtil;
import com.ibm.wdt.install.ui.utils.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.epp.internal.mpc.core.util.TextUtil;
import org.eclipse.epp.internal.mpc.ui.util.Util;
import org.eclipse.equinox.internal.p2.discovery.AbstractCatalogSource;
import org.eclipse.equinox.internal.p2.discovery.Catalog;
import org.eclipse.equinox.internal.p2.discovery.model.CatalogItem;
import org.eclipse.equinox.internal.p2.discovery.model.Icon;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Page that allows for the selection of repository bundles to be installed.
 */
@SuppressWarnings("restriction")
public class SelectBundlesPage extends AbstractWizardPage {
    protected final static String PAGE_NAME = "select-bundles"; //$NON-NLS-1$
    /**
     * Longest description, in characters, that a card shows after HTML is stripped; anything
     * longer is cut to this length and gets a "more" link.
     */
    protected static final int MAX_DESCRIPTION_LENGTH = 200;

    /**
     * Created in createControl and disposed with the page's top composite; catalog icons created
     * through it are freed at the same time.
     */
    private LocalResourceManager resourceManager;

    /**
     * Holds one content composite at a time; updateAddOns disposes the old one and installs a new
     * one on each rebuild.
     */
    protected ScrolledComposite scrollComp;

    protected Label descriptionLabel;
    protected Label summaryLabel;
    protected Text filterText;
    protected Font boldFont;
    protected Color selEdgeColor;
    protected Color selFillColor;
    /**
     * Both flags are read only by updateAddOns, so each change must be followed by a rebuild to
     * take effect.
     */
    protected boolean isShowSelectedOnly = false;
    protected boolean isHideInstalledProducts = false;
    /**
     * Set before discovery starts, so discovery is tried at most once per page, even if it fails
     * or is cancelled.
     */
    protected boolean catalogUpdated = false;
    /**
     * Null or empty means no filtering; it is null while the filter field shows its hint text.
     */
    protected String filter;

    /**
     * Rebuilt by initializeAddOnList on each updateAddOns call from the catalog items, minus those
     * in a DefaultCatalogCategory.
     */
    protected List<CatalogItem> allApplicableItems = new ArrayList<CatalogItem>();

    protected Catalog p2Catalog;

    /**
     * Installed features, keyed by id.
     */
    protected Map<String, IInstallableUnit> installedFeatures;

    /**
     * Icons larger than this in either dimension are scaled down to 32 by 32 by createImgControl.
     */
    private final int ICON_HEIGHT = 32;
    private final int ICON_WIDTH = 32;

    /**
     * Lays out the children of the card composite in groups of five, in the order updateAddOns
     * creates them: icon label, name label, description label, more-link and install button. Each
     * group forms one card: the icon sits at the left, the name and description are stacked beside
     * it, and the link and button sit in a right-hand column. During an applying pass it also
     * records a slightly enlarged rectangle per card, keyed by the icon label, which the paint
     * listener uses to draw the selection highlight.
     */
    static class AddOnLayout extends Layout {
        private static final int BORDER = 5;
        private static final int IMG = 48;
        private static final int GAP = 3;
        private static final int V_SPACE = 3;
        /**
         * Width of the right-hand button column, measured once from the first button and then
         * reused; -1 means not measured yet.
         */
        protected int colWidth = -1;
        protected Map<Control, Rectangle> map = new HashMap<Control, Rectangle>();

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // Runs the layout without moving anything, only to learn the total height for the
            // given width hint; the width reported is always the current client width.
            return new Point(composite.getClientArea().width, layoutImpl(composite, wHint, flushCache, false));
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            // Passes a zero hint, so the width comes from the client area, or from the parent's
            // bounds when the client area is still zero wide.
            layoutImpl(composite, 0, flushCache, true);
        }

        protected Rectangle getSelection(Control c) {
            return map.get(c);
        }

        /**
         * Returns the total height used, measured from the client area's top. Example: a 400 pixel
         * client width gives w = 390, and with a 88 pixel button column the name and description
         * get 390 - 48 - 6 - 88 = 248 pixels each. A child count that is not a multiple of five
         * would index past the array, so callers must keep the five-control grouping.
         */
        protected int layoutImpl(Composite composite, int wHint, boolean flushCache, boolean apply) {
            Rectangle r = composite.getClientArea();
            int areaW = (r.width > 0) ? r.width : wHint;
            int i = 0, x = r.x + BORDER, y = r.y + BORDER;
            int w = 0;
            if (areaW == 0) {
                w = composite.getParent().getBounds().width - composite.getParent().getBorderWidth() * 2;
            } else {
                w = areaW - BORDER * 2;
            }
            // Keeps a usable width of at least 100 pixels while the composite or its parent is
            // still unsized.
            w = Math.max(100, w);
            if (apply) {
                // Rectangles are cleared only on applying passes, so a size-only pass leaves the
                // previous highlights in place.
                map.clear();
            }
            Control[] children = composite.getChildren();
            // Measures the fifth child, the first card's button, with each of its four possible
            // labels and keeps the widest plus 8. Example: label widths 60, 50, 55 and 80 give
            // colWidth 88. The original text is restored afterwards, and because the result is
            // cached the column never jumps when a button's label changes.
            if (children.length > 4 && colWidth < 0) {
                Button b = (Button) children[4];
                String s = b.getText();
                b.setText(Messages.WDTCatalogViewer_Item_Remove);
                int ww = b.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x;
                b.setText(Messages.WDTCatalogViewer_Item_Add);
                ww = Math.max(ww, b.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x);
                b.setText(Messages.WDTCatalogViewer_Item_Update);
                ww = Math.max(ww, b.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x);
                b.setText(Messages.WDTCatalogViewer_Item_Remove_Update);
                ww = Math.max(ww, b.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x);
                b.setText(s);
                colWidth = ww + 8;
            }
            // Gives the column at least 50 pixels even when no button has been measured yet.
            final int colWid = Math.max(50, colWidth);
            while (i < children.length) {
                if (i > 0) {
                    y += GAP;
                }
                // Starts the card's highlight rectangle at the card's top-left corner; its final
                // height is filled in once the card's content has been placed.
                Rectangle br = new Rectangle(x, y, w, BORDER);
                if (apply) {
                    children[i].setBounds(x, y, IMG, IMG);
                }

                // The name wraps inside the space left between the icon and the button column, so
                // its height depends on that width.
                Point p = children[i + 1].computeSize(w - IMG - 2 * GAP - colWid, SWT.DEFAULT, flushCache);
                if (apply) {
                    children[i + 1].setBounds(x + IMG + GAP, y, w - IMG - 2 * GAP - colWid, p.y);

                }
                // The description goes directly under the name, whatever the height of the link
                // and button column.
                final int descY = y + p.y + GAP;

                p = children[i + 3].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
                if (apply) {
                    children[i + 3].setBounds(x + w - p.x, y, p.x, p.y);
                }
                // The more-link sits on the first row at the right edge; the button starts below
                // it and the description below the name.
                y += p.y + GAP;
                int yy = y;

                p = children[i + 4].computeSize(colWid, SWT.DEFAULT, flushCache);
                if (apply) {
                    children[i + 4].setBounds(x + w - colWid, y, colWid, p.y);
                }
                yy += p.y;

                p = children[i + 2].computeSize(w - IMG - 2 * GAP - colWid, SWT.DEFAULT, flushCache);
                if (apply) {
                    children[i + 2].setBounds(x + IMG + GAP, descY, w - IMG - 2 * GAP - colWid, p.y);
                }
                // The card ends below whichever is lower, the description or the button. Example:
                // a description ending at y = 140 and a button ending at y = 130 put the card's
                // bottom at 140.
                y = Math.max(descY + p.y, yy);
                if (apply) {
                    // Grows the rectangle by GAP on every side and makes it reach to just above
                    // the next card. Example: a card starting at y = 10 and ending at y = 140 gets
                    // a rectangle from 7 with height 140 - 7 + 5 - 1 = 137.
                    br.x -= GAP;
                    br.y -= GAP;
                    br.width += GAP * 2;
                    br.height = y - br.y + BORDER - 1;
                    map.put(children[i], br);
                }
                y += BORDER;
                i += 5;
            }
            return y - r.y;
        }
    }

    /**
     * Construct a page with a catalog and current page state.
     * 
     * @param catalog
     *            the catalog of featuresets to be displayed
     * @param map
     *            the current page state
     */
    public SelectBundlesPage(Catalog catalog, Map<String, Object> map) {
        // The page starts out complete; createControl recomputes this once the controls exist, and
        // it is recomputed again after each selection change.
        super(PAGE_NAME, Messages.WDTCatalogPage_Title, map);

        // init
        this.p2Catalog = catalog;
        init();

        setDescription(Messages.WDTCatalogPage_Description);
        setPageComplete(true);
    }

    private void init() {
    }

    /**
     * Builds the page in a three-column grid, with the header first and the card viewer second.
     * The order matters: createViewer measures descriptionLabel to set the scroll increments. The
     * card list stays empty until the page is shown and setVisible triggers the first load.
     */
    public void createControl(Composite parent) {
        Shell shell = parent.getShell();
        Display display = shell.getDisplay();
        resourceManager = new LocalResourceManager(JFaceResources.getResources(display));

        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = SWTUtil.convertHorizontalDLUsToPixels(comp, IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = SWTUtil.convertVerticalDLUsToPixels(comp, IDialogConstants.VERTICAL_SPACING);
        layout.numColumns = 3;
        comp.setLayout(layout);

        // prepare color and fonts
        prepareColorsAndFonts(comp);

        createHeader(comp, shell);
        createViewer(comp);

        Dialog.applyDialogFont(comp);

        setControl(comp);
        setPageComplete(validate());

        comp.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent arg0) {
                if (resourceManager != null) {
                    resourceManager.dispose();
                }
            }
        });
    }

    /**
     * Creates the bold name font and two highlight colours only once, but adds a listener that
     * disposes them on every call. Edge colour = (selection + 3 * background) / 4 and fill colour
     * = (selection + 8 * background) / 9 for each channel, using integer division. Example: a
     * selection red of 0 with a background red of 255 gives 191 for the edge and 226 for the fill.
     */
    private void prepareColorsAndFonts(Composite comp) {
        Font font = comp.getFont();
        // prepare color and fonts
        if (boldFont == null) {
            Display display = getShell().getDisplay();
            FontData[] fontData = font.getFontData();
            // Changes only the first FontData entry to bold and keeps its height, so the font
            // stays the same size as the page text.
            fontData[0].setStyle(SWT.BOLD);
            fontData[0].setHeight(fontData[0].getHeight());
            boldFont = new Font(display, fontData);

            Color c1 = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
            Color c2 = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            selEdgeColor = new Color(display, (c1.getRed() + c2.getRed() * 3) / 4, (c1.getGreen() + c2.getGreen() * 3) / 4, (c1.getBlue() + c2.getBlue() * 3) / 4);
            selFillColor = new Color(display, (c1.getRed() + c2.getRed() * 8) / 9, (c1.getGreen() + c2.getGreen() * 8) / 9, (c1.getBlue() + c2.getBlue() * 8) / 9);
        }
        comp.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                if (boldFont != null) {
                    boldFont.dispose();
                }
                if (selEdgeColor != null) {
                    selEdgeColor.dispose();
                }
                if (selFillColor != null) {
                    selFillColor.dispose();
                }
            }
        });
    }

    /**
     * Builds the instruction label and a filter row: a search field that shows its hint text when
     * empty and has lost focus, plus a "hide installed" checkbox. Both controls trigger
     * updateAddOns, and updateAddOns reads the filter and isHideInstalledProducts fields they set.
     */
    private void createHeader(Composite comp, final Shell shell) {
        descriptionLabel = new Label(comp, SWT.NONE);
        descriptionLabel.setText(Messages.WDTCatalogPage_Instructions);
        descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));

        Composite filterComp = new Composite(comp, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = SWTUtil.convertHorizontalDLUsToPixels(comp, IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = SWTUtil.convertHorizontalDLUsToPixels(comp, IDialogConstants.VERTICAL_SPACING);
        filterComp.setLayout(layout);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.horizontalSpan = 4;
        data.horizontalIndent = 0;
        data.verticalIndent = 0;
        filterComp.setLayoutData(data);

        Label filterLabel = new Label(filterComp, SWT.NONE);
        filterLabel.setText(Messages.WDTCatalogFindLabel);
        filterText = new Text(filterComp, SWT.SEARCH);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        filterText.setText(Messages.WDTCatalogViewer_Filters_Instructions);

        final Button hideInstalledItem = new Button(filterComp, SWT.CHECK);
        hideInstalledItem.setText(Messages.WDTCatalogViewer_Filters_Hide_Installed);
        hideInstalledItem.setSelection(isHideInstalledProducts);
        hideInstalledItem.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                isHideInstalledProducts = hideInstalledItem.getSelection();
                updateAddOns();
            }
        });

        filterText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                final String text = filterText.getText();
                // Null is normalised to the empty string so that the old and new filter values can
                // be compared.
                final String oldFilter = filter == null ? "" : filter; //$NON-NLS-1$
                // The hint text is not treated as a search term; it maps to no filter.
                if (Messages.WDTCatalogViewer_Filters_Instructions.equals(text)) {
                    filter = null;
                } else {
                    filter = filterText.getText();
                }
                // Putting the hint back into the empty field changes no filter; rebuilding then
                // would dispose the item control that is taking the focus.
                if (!oldFilter.equals(filter == null ? "" : filter)) { //$NON-NLS-1$
                    updateAddOns();
                }
            }
        });

        // Makes the search field act like a placeholder. The hint is put back when the field is
        // left empty and removed on focus, and both changes go through the modify listener above.
        filterText.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                if (filterText.getText().isEmpty()) {
                    filterText.setText(Messages.WDTCatalogViewer_Filters_Instructions);
                }
            }

            public void focusGained(FocusEvent e) {
                if (Messages.WDTCatalogViewer_Filters_Instructions.equals(filterText.getText())) {
                    filterText.setText(""); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Creates the bordered, vertically scrolling card area and the right-aligned summary label
     * that sits under it.
     */
    private void createViewer(Composite comp) {
        scrollComp = new ScrolledComposite(comp, SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        data.heightHint = 350;
        scrollComp.setLayoutData(data);
        scrollComp.setAlwaysShowScrollBars(true);
        scrollComp.setBackground(scrollComp.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

        // scroll wheel increment is one row
        int lineHeight = descriptionLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        // A page scroll moves three text lines and a line scroll moves one, using the height of
        // the instruction label.
        scrollComp.getVerticalBar().setPageIncrement(lineHeight * 3);
        scrollComp.getVerticalBar().setIncrement(lineHeight);

        // After a resize, the content is refitted to the new client width and its height is
        // recomputed, so AddOnLayout rewraps the names and descriptions.
        scrollComp.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent event) {
                Control c = scrollComp.getContent();
                if (c == null) {
                    return;
                }
                Rectangle r = scrollComp.getClientArea();
                r.height = c.computeSize(r.width, SWT.DEFAULT).y;
                c.setBounds(r);
            }
        });

        summaryLabel = new Label(comp, SWT.NONE);
        summaryLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false, 1, 1));
    }

    /**
     * Opens the menu just below the anchor, shifted left by the anchor's width when subtractWidth
     * is true, and then runs a nested event loop. The method therefore returns only after the menu
     * is hidden or disposed.
     */
    protected void displayDropdownMenu(Control anchor, Menu menu, boolean subtractWidth) {
        Point size = anchor.getSize();
        Point point = anchor.toDisplay(0, size.y);
        menu.setLocation(point.x - (subtractWidth ? size.x : 0), point.y);
        menu.setVisible(true);
        while (!menu.isDisposed() && menu.isVisible()) {
            Display display = menu.getShell().getDisplay();
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Each time the page is shown, the load is scheduled and the count in the summary label is
     * refreshed.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            doInitialLoad();
            updateSummary();
        }
    }

    /**
     * Posts the load to the UI thread's queue so it runs after the page has finished appearing.
     * When it runs, it skips the work if the page has been disposed or the user has already moved
     * to another page.
     */
    private void doInitialLoad() {
        Display.getCurrent().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (!getControl().isDisposed() && isCurrentPage()) {
                    updateCatalog();
                    updateAddOns();
                    setPageComplete(validate());
                    if (scrollComp != null && !scrollComp.isDisposed()) {
                        try {
                            scrollComp.setFocus();
                        } catch (SWTException e) {
                            // A disposed-widget error while setting focus is expected if the page
                            // is torn down in the meantime; any other SWT error is logged.
                            if (e.code != SWT.ERROR_WIDGET_DISPOSED) {
                                WDTInstallUIPlugin.logError("Exception loading software installer panel", e);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts the given list in place by name, case-sensitively, so uppercase names come before
     * lowercase ones; items with a null name go to the end.
     */
    protected void sortItemList(List<CatalogItem> addonList) {
        Collections.sort(addonList, new Comparator<CatalogItem>() {
            @Override
            public int compare(CatalogItem i1, CatalogItem i2) {
                // Items with no name sort last; updateAddOns leaves them out.
                return Comparator.nullsLast(Comparator.<String> naturalOrder()).compare(i1.getName(), i2.getName());
            }
        });
    }

    /**
     * 
     * @return true if current page state is valid, false otherwise.
     */
    protected boolean validate() {
        // The page is complete only if the selection list exists and holds at least one item.
        List<?> addOnList = (List<?>) map.get("selectedItems");
        return addOnList != null && !addOnList.isEmpty();
    }

    /**
     * Update Add-on panel and its children.
     */
    protected void updateAddOns() {
        // Rebuilds the card area from scratch: the old content composite and all of its cards are
        // disposed, and a new one is filled from allApplicableItems. A card that is selected is
        // always shown, even when installed or when only selected items are to be shown, but the
        // text filter still applies to it. Items with a null name are never shown.
        Control content = scrollComp.getContent();
        if (content != null) {
            content.dispose();
        }

        final Composite comp = new Composite(scrollComp, SWT.NONE);
        comp.setBackground(scrollComp.getBackground());
        comp.setLayout(new AddOnLayout());

        // Draws the highlight behind each selected card, stepping through the children five at a
        // time and reading the item from each icon label. If an icon has no rectangle yet, because
        // no applying layout pass has run, painting stops there.
        comp.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                Control[] c = comp.getChildren();
                List<CatalogItem> selected = (List<CatalogItem>) map.get("selectedItems");

                for (int i = 0; i < c.length; i += 5) {
                    Object data = c[i].getData();
                    if (selected.contains(data)) {
                        Rectangle r = ((AddOnLayout) comp.getLayout()).getSelection(c[i]);
                        if (r == null) {
                            return;
                        }
                        event.gc.setBackground(selFillColor);
                        event.gc.fillRoundRectangle(r.x, r.y, r.width, r.height, 7, 7);
                        event.gc.setForeground(selEdgeColor);
                        event.gc.drawRoundRectangle(r.x, r.y, r.width, r.height, 7, 7);
                    }
                }
            }
        });

        // build the list of applicable items
        initializeAddOnList();
        // Read after initializeAddOnList, which stores a list under this key if there is none, so
        // it is not null here.
        List<CatalogItem> selected = (List<CatalogItem>) map.get("selectedItems");

        // find gray & darkGray color to be used
        Color gray = comp.getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
        Color darkGray = comp.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

        for (final CatalogItem item : allApplicableItems) {
            Color c = null;
            if (item.getName() == null) {
                continue;
            }

            boolean isConflicting = false;
            boolean isInstalled = false;
            final boolean canUpdate = canUpdate(item);
            if (selected.contains(item)) {
                c = selFillColor;
            } else if (isShowSelectedOnly) {
                continue;
            } else if (item.isInstalled() && !canUpdate) {
                if (isHideInstalledProducts) {
                    continue;
                } else {
                    isInstalled = true;
                }
                c = comp.getBackground();
            } else {
                c = comp.getBackground();
            }

            // Matching is a case-insensitive substring test on the name or description. Example:
            // the filter "rest" matches the name "JAX-RS REST Tools".
            if (filter != null && !filter.isEmpty()) {
                if (!matches(item, filter)) {
                    continue;
                }
            }

            // The creation order of these five controls is the order AddOnLayout and the paint
            // listener depend on.
            createImgControl(item, comp, c);
            Label nameLabel = new Label(comp, SWT.WRAP);
            nameLabel.setFont(boldFont);
            nameLabel.setBackground(c);
            nameLabel.setText(item.getName());

            Label descLabel = new Label(comp, SWT.WRAP);
            descLabel.setBackground(c);
            String desc = item.getDescription();
            if (desc == null) {
                desc = ""; //$NON-NLS-1$
            } else {
                desc = TextUtil.stripHtmlMarkup(desc);
            }

            boolean showMoreInfoLink = false;
            // Example: a 250-character description is cut to 200 characters, gets an ellipsis, and
            // gets a "more" link whose tooltip shows the full original description.
            if (desc.length() > MAX_DESCRIPTION_LENGTH) {
                desc = TextUtils.truncateText(desc, MAX_DESCRIPTION_LENGTH) + Messages.SelectBundlesPage_ELLIPSIS;
                showMoreInfoLink = true;
            }
            descLabel.setText(desc);

            Link moreLink = new Link(comp, SWT.NONE);
            moreLink.setBackground(c);
            if (showMoreInfoLink) {
                moreLink.setText(Messages.SelectBundlesPage_LINK_MORE);
                final SummaryTooltip tip = new SummaryTooltip(moreLink);
                tip.setText(item.getDescription());
                moreLink.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        tip.show();
                    }
                });
            } else {
                // keep an empty link so every item has the same set of controls
                moreLink.setText("");
            }

            final Button install = new Button(comp, SWT.PUSH | SWT.FLAT);
            install.setBackground(c);
            String buttonText = null;
            // The button label depends on two things, selected or not and updatable or not, giving
            // one of four labels; these are the same four labels AddOnLayout measures for the
            // column width.
            if (isSelected(item)) {
                if (canUpdate) {
                    buttonText = Messages.WDTCatalogViewer_Item_Remove_Update;
                } else {
                    buttonText = Messages.WDTCatalogViewer_Item_Remove;
                }
            } else {
                if (canUpdate) {
                    buttonText = Messages.WDTCatalogViewer_Item_Update;
                } else {
                    buttonText = Messages.WDTCatalogViewer_Item_Add;
                }
            }
            install.setText(buttonText);

            if (isConflicting) {
                nameLabel.setForeground(gray);
                descLabel.setForeground(gray);
                moreLink.setForeground(gray);
                install.setEnabled(false);
                nameLabel.setToolTipText(Messages.WDTCatalogViewer_Item_Duplicated_Tooltip);
                descLabel.setToolTipText(Messages.WDTCatalogViewer_Item_Duplicated_Tooltip);
            } else if (isInstalled) {
                nameLabel.setForeground(darkGray);
                descLabel.setForeground(darkGray);
                moreLink.setForeground(darkGray);
                install.setEnabled(false);
                install.setVisible(false);
                String tooltipText = getTooltipTextForInstalled(item);

                nameLabel.setToolTipText(tooltipText);
                descLabel.setToolTipText(tooltipText);
            }

            // scroll behavior when you hit "Tab" for the display button for current selection
            install.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent e) {}

                // When tabbing brings a button into focus while it lies above or below the visible
                // area, the view is scrolled so that the top of that button's card is at the top.
                public void focusGained(FocusEvent e) {
                    Rectangle r = scrollComp.getClientArea();
                    Point p = scrollComp.getOrigin();
                    Rectangle rc1 = getSelectionRectangle(item);
                    Rectangle rc2 = install.getBounds();

                    // only scroll when the *current* install button is not in the view area
                    if (rc1 != null && rc2 != null) {
                        if ((rc2.y < p.y) || (rc2.y > p.y + r.height)) {
                            scrollComp.setOrigin(0, rc1.y);
                        }
                    }
                }
            });

            install.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Toggles the item in the shared selection list, then rebuilds the cards,
                    // refreshes the summary and recomputes the page's completeness.
                    List<CatalogItem> selected = (List<CatalogItem>) map.get("selectedItems");
                    if (selected.contains(item)) {
                        selected.remove(item);
                    } else {
                        selected.add(item);
                    }
                    // The scroll origin and the card's position are captured before the rebuild,
                    // because the rebuild disposes the old controls.
                    Point p = scrollComp.getOrigin();

                    Rectangle rc1 = getSelectionRectangle(item);
                    updateAddOns();
                    updateSummary();
                    setPageComplete(validate());

                    // scroll same location with the selected rect
                    Rectangle rc2 = getSelectionRectangle(item);
                    if (rc2 != null && rc1 != null) {
                        if (rc1.y == rc2.y) {
                            scrollComp.setOrigin(p);
                        } else {
                            // Keeps the toggled card at the same position on screen. Example: the
                            // card was at y = 500 with the origin at 300, and is at y = 420 after
                            // the rebuild, so the origin becomes 420 + 300 - 500 = 220. If the
                            // result is not positive, the origin is left unchanged.
                            int h = rc2.y + p.y - rc1.y;
                            if (h > 0) {
                                scrollComp.setOrigin(0, h);
                            }
                        }
                    }
                }
            });
        }

        // update
        Rectangle r = scrollComp.getClientArea();
        // The content is sized to the client width before it is installed, so that the scrollbar
        // range matches the new height.
        r.height = comp.computeSize(r.width, SWT.DEFAULT).y;
        comp.setBounds(r);
        scrollComp.setContent(comp);
    }

    /**
     * Builds a tooltip showing the installed version and the catalog version. If there is no
     * installed feature for the item's id, or either version is missing, the resulting
     * NullPointerException falls back to the generic "installed" message.
     */
    private String getTooltipTextForInstalled(CatalogItem item) {
        String msg = null;
        try {
            // get the version of the installed features
            String versionInstalled = installedFeatures.get(item.getId()).getVersion().toString();
            String versionNew = ((IInstallableUnit) item.getData()).getVersion().toString();
            // display version info in the message
            msg = NLS.bind(Messages.WDTCatalogViewer_Item_Installed_Tooltip,
                           new Object[] { versionInstalled, versionNew });
        } catch (NullPointerException e) {
            msg = Messages.WDTCatalogViewer_Item_Installed;
        }
        return msg;
    }

    /**
     * Returns true only when the item is installed, its data is an installable unit, an installed
     * feature with the same id exists, and the catalog version is strictly higher. Example:
     * catalog 1.2.0 against installed 1.1.0 gives true; equal versions give false.
     */
    private boolean canUpdate(CatalogItem item) {
        boolean retVal = false;
        if (item.isInstalled()) {
            Object data = item.getData();
            if (data instanceof IInstallableUnit) {
                IInstallableUnit unit = (IInstallableUnit) data;
                IInstallableUnit installedUnit = installedFeatures.get(item.getId());
                if (unit != null && installedUnit != null) {
                    int i = unit.getVersion().compareTo(installedUnit.getVersion());
                    retVal = i > 0;
                }
            }
        }
        return retVal;
    }

    /**
     * Creates the card's icon label and stores the item as its data. This label is the only
     * control on the card that carries the item, and both the paint listener and
     * getSelectionRectangle rely on that.
     */
    private void createImgControl(CatalogItem item, Composite comp, Color c) {
        Label imgLabel = new Label(comp, SWT.NONE);
        imgLabel.setBackground(c);
        Image img = getIconImage32(item.getSource(), item.getIcon());
        if (img == null) {
            // Used when the catalog item has no 32-pixel icon or its resource cannot be found.
            img = WDTInstallUIPlugin.getImage("wdtFeature"); //$NON-NLS-1$
        }

        // scale the icon image to fit the small size
        Rectangle bounds = img.getBounds();
        if (bounds.height > ICON_HEIGHT || bounds.width > ICON_WIDTH) {
            // The scaled copy belongs to this label and is disposed with it; the unscaled source
            // image is not disposed here.
            final Image scaledImage = Util.scaleImage(img, ICON_WIDTH, ICON_HEIGHT);
            img = scaledImage;
            imgLabel.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    scaledImage.dispose();
                }
            });
        }
        imgLabel.setImage(img);
        imgLabel.setData(item);
    }

    /**
     * Requires a non-null name; updateAddOns skips items with a null name before calling this.
     */
    protected boolean matches(CatalogItem item, String filter) {
        return item.getName().toLowerCase().contains(filter.toLowerCase()) || (item.getDescription() != null && item.getDescription().toLowerCase().contains(filter.toLowerCase()));
    }

    /**
     * Finds the card whose icon label holds this exact item (compared by reference) and returns
     * its highlight rectangle. Returns null when the item is not shown, or when no applying layout
     * pass has recorded a rectangle yet.
     */
    protected Rectangle getSelectionRectangle(CatalogItem item) {
        Composite comp = (Composite) scrollComp.getContent();
        Control[] cos = comp.getChildren();
        for (Control co : cos) {
            if (co.getData() == item) {
                return ((AddOnLayout) comp.getLayout()).getSelection(co);
            }
        }
        return null;
    }

    protected void updateSummary() {
        int size = 0;
        List<?> addOnList = (List<?>) map.get("selectedItems");
        if (addOnList != null) {
            size = addOnList.size();
        }
        String oldText = summaryLabel.getText();
        // The count is treated as zero until the selection list exists.
        String newText = NLS.bind(Messages.WDTCatalogViewer_Summary_To_Install, size + "");
        summaryLabel.setText(newText);
        // A relayout happens whenever the text length changes, the first set included, so the
        // label never clips a wider count.
        if (newText.length() != oldText.length()) {
            summaryLabel.getParent().layout(true);
        }
    }

    /**
     * Returns false for a null item or when there is no selection list yet; otherwise tests the
     * item's presence with the list's contains.
     */
    protected boolean isSelected(CatalogItem item) {
        if (item == null) {
            return false;
        }
        List<CatalogItem> selected = (List<CatalogItem>) map.get("selectedItems");
        if (selected == null) {
            return false;
        }
        return selected.contains(item);
    }

    /**
     * Makes sure the shared selection list exists, storing a new one in the page map if needed,
     * since later code reads it without checking for null. It then rebuilds allApplicableItems
     * from the catalog, leaving out items in a DefaultCatalogCategory.
     */
    private void initializeAddOnList() {

        List<CatalogItem> selectedAddOns = (List<CatalogItem>) map.get("selectedItems");
        if (selectedAddOns == null) {
            selectedAddOns = new ArrayList<CatalogItem>(4);
            map.put("selectedItems", selectedAddOns);
        }
        allApplicableItems.clear();
        List<CatalogItem> archiveItems = getApplicableItems();
        for (CatalogItem item : archiveItems) {
            if (!exclude(item)) {
                allApplicableItems.add(item);
            }
        }
    }

    /**
     * Returns true if the given item should be excluded from the display list of add-ons.
     */
    private boolean exclude(CatalogItem item) {
        return item.getCategory() instanceof DefaultCatalogCategory;
    }

    /**
     * Get list of applicable catalog items.
     * 
     * @return get list of applicable catalog items.
     */
    private List<CatalogItem> getApplicableItems() {
        return p2Catalog.getItems();
    }

    /**
     * May return null if updateAddOns has not yet run to create the list.
     */
    protected List<CatalogItem> getSelectedItems() {
        return (List<CatalogItem>) map.get("selectedItems");
    }

    /** Catalog discovery should be performed, but only do it once */
    protected void updateCatalog() {
        if (!catalogUpdated) {
            catalogUpdated = true;
            final IStatus[] result = new IStatus[1];
            IRunnableContext context = getContainer();
            try {
                // Runs in a forked, cancellable operation in the wizard container. The installed
                // features are read only once, discovery is run, and then the items are sorted and
                // marked as installed. The one-element array lets the runnable return discovery's
                // status to this method.
                context.run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InterruptedException {
                        if (installedFeatures == null) {
                            installedFeatures = getInstalledFeatures(monitor);
                        }
                        result[0] = p2Catalog.performDiscovery(monitor);
                        // On cancel, sorting and installed marking are skipped, and the resulting
                        // InterruptedException is logged below.
                        if (monitor.isCanceled()) {
                            throw new InterruptedException();
                        }
                        sortItemList(p2Catalog.getItems());
                        postDiscovery();
                    }
                });
                // A discovery status that is not OK is shown to the user in a blocking dialog and
                // also logged.
                if (result[0] != null && !result[0].isOK()) {
                    StatusManager.getManager().handle(result[0], StatusManager.SHOW | StatusManager.LOG | StatusManager.BLOCK);
                }
            } catch (InvocationTargetException e) {
                WDTInstallUIPlugin.logError("Invocation Target Exception at UpdateCatalog", e);
            } catch (InterruptedException e) {
                // discovery cancelled
                WDTInstallUIPlugin.logError("Interrupted exception at UpdateCatalog", e);
            }
        }
    }

    /**
     * Get Features installed in product.
     * 
     * @param monitor
     *            the progress monitor used to indicate that the operation is to be cancelled.
     */
    protected Map<String, IInstallableUnit> getInstalledFeatures(IProgressMonitor monitor) {
        // Collects the feature groups available in the profile of the default provisioning UI,
        // keyed by id; if two units share an id, the last one read is kept. Returns an empty map
        // when there is no profile.
        Map<String, IInstallableUnit> features = new HashMap<String, IInstallableUnit>();
        IProfile profile = ProvUI.getProfileRegistry(ProvisioningUI.getDefaultUI().getSession()).getProfile(ProvisioningUI.getDefaultUI().getProfileId());

        if (profile != null) {
            IQueryResult<IInstallableUnit> result = profile.available(QueryUtil.createIUGroupQuery(), monitor);
            Iterator<IInstallableUnit> it = result.iterator();
            while (it.hasNext()) {
                IInstallableUnit unit = it.next();
                features.put(unit.getId(), unit);
            }
        }
        return features;
    }

    /**
     * Update install status of catalog item.
     */
    protected void postDiscovery() {
        // Marks each catalog item as installed only if every id in its installable-unit list is an
        // installed feature. An item that lists no units counts as installed, and every item is
        // marked not installed if the installed features were never read.
        for (CatalogItem connector : p2Catalog.getItems()) {
            boolean isInstalled = false;

            // an item counts as installed only if all of its installable units are installed
            if (installedFeatures != null) {
                List<String> installableUnits = connector.getInstallableUnits();
                isInstalled = installedFeatures.keySet().containsAll(installableUnits);
            }
            connector.setInstalled(isInstalled);
        }
    }

    /**
     * Retrieve the 32x32 icon associated with the specified catalog item.
     */
    protected Image getIconImage32(AbstractCatalogSource discoverySource, Icon icon) {
        // Returns null when there is no icon, the 32-pixel path is null or empty, or the catalog
        // source cannot resolve the path. Otherwise the image comes from resourceManager and is
        // freed when the page is disposed.
        Image result = null;

        if (icon != null) {
            String imagePath = icon.getImage32();
            if (imagePath != null && imagePath.length() > 0) {
                URL resource = discoverySource.getResource(imagePath);
                if (resource != null) {
                    ImageDescriptor descriptor = ImageDescriptor.createFromURL(resource);
                    result = resourceManager.createImage(descriptor);
                }
            }
        }

        return result;
    }
}
