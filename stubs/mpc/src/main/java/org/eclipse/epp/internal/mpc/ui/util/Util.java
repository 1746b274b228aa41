// Replacement for a Marketplace client helper that no registry serves (see README).
package org.eclipse.epp.internal.mpc.ui.util;

import org.eclipse.swt.graphics.Image;

/**
 * Replaces the Marketplace client's UI helper, which no registry serves: only the member the install
 * page calls.
 */
public class Util {

	/**
	 * Returns a new image, owned by the caller, of the given size.
	 */
	public static Image scaleImage(Image image, int width, int height) {
		return new Image(image.getDevice(), image.getImageData().scaledTo(width, height));
	}
}
