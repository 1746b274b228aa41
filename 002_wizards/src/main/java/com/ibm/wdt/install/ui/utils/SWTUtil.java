/*
 * Converts dialog units to pixels using the metrics of a control's own font, through JFace's
 * Dialog conversions.
 */
package com.ibm.wdt.install.ui.utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Converts dialog units to pixels with the font of a control.
 */
public class SWTUtil {

    public static int convertHorizontalDLUsToPixels(Control control, int dlus) {
        return Dialog.convertHorizontalDLUsToPixels(getFontMetrics(control), dlus);
    }

    public static int convertVerticalDLUsToPixels(Control control, int dlus) {
        return Dialog.convertVerticalDLUsToPixels(getFontMetrics(control), dlus);
    }

    private static FontMetrics getFontMetrics(Control control) {
        // The GC is a native resource, so it is disposed in finally even if reading the metrics
        // throws; its font is set first because a new GC need not start with the control's font.
        GC gc = new GC(control);
        try {
            gc.setFont(control.getFont());
            return gc.getFontMetrics();
        } finally {
            gc.dispose();
        }
    }
}
