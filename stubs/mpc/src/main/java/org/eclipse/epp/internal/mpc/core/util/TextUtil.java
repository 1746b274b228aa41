// Replacement for a Marketplace client helper that no registry serves (see README).
package org.eclipse.epp.internal.mpc.core.util;

/**
 * Replaces the Marketplace client's text helper, which no registry serves: only the member the
 * install page calls.
 */
public class TextUtil {

	/**
	 * Turns HTML into plain text: line and block tags become spaces, other tags are dropped, the common
	 * entities are decoded and white space is folded.
	 */
	public static String stripHtmlMarkup(String text) {
		if (text == null) {
			return null;
		}
		String plain = text.replaceAll("(?i)</?(br|p|div|li|ul|ol|h\\d)\\b[^>]*>", " ").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
		return plain.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}
}
