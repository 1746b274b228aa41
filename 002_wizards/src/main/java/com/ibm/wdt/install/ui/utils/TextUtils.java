package com.ibm.wdt.install.ui.utils;

/**
 * Text helpers for the install pages.
 */
public class TextUtils {

    /**
     * Cuts text to at most length characters, at the last space within them when there is one.
     */
    public static String truncateText(String text, int length) {
        if (text == null || text.length() <= length) {
            return text;
        }
        // The search starts at index length, so a space right after the kept text counts: "hello
        // world" cut to 7 gives "hello". With no space, or only one at the start, the text is cut
        // at length.
        int end = text.lastIndexOf(' ', length);
        return text.substring(0, end > 0 ? end : length).trim();
    }
}
