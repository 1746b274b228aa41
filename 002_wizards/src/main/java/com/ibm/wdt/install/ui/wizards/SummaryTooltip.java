/*
 * Shows a text in full in a JFace tooltip attached to a control, in a wrapping label at most WIDTH
 * pixels wide; setText replaces the text before the next showing.
 */
package com.ibm.wdt.install.ui.wizards;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * A tooltip showing a whole text, such as a description that the page cut short.
 */
public class SummaryTooltip extends ToolTip {
    private static final int WIDTH = 400;

    private final Control control;
    private String text = ""; //$NON-NLS-1$

    public SummaryTooltip(Control control) {
        super(control);
        this.control = control;
    }

    public void setText(String text) {
        // null becomes the empty string, so the label never gets null.
        this.text = text == null ? "" : text; //$NON-NLS-1$
    }

    /**
     * Shows the tooltip below the control.
     */
    public void show() {
        // The point is relative to the control, so a y equal to its height places the tooltip at
        // its bottom edge.
        show(new Point(0, control.getSize().y));
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        Label label = new Label(comp, SWT.WRAP);
        label.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // The hint is the natural one-line width, capped at 400: a text 900 pixels wide wraps at
        // 400, while a short one keeps its own width.
        data.widthHint = Math.min(WIDTH, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        label.setLayoutData(data);
        return comp;
    }
}
