// Stand-in for the host's string utility (com.ebay.kernel.util.StringUtils).
package com.ebay.kernel.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Splits text at each occurrence of delimiter; with trim, each part is trimmed and empty parts dropped.
     */
    public static List<String> splitToList(String text, String delimiter, boolean trim) {
        List<String> parts = new ArrayList<>();
        if (text == null) return parts;
        int start = 0;
        while (true) {
            int end = text.indexOf(delimiter, start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            if (trim) part = part.trim();
            if (!trim || !part.isEmpty()) parts.add(part);
            if (end < 0) return parts;
            start = end + delimiter.length();
        }
    }
}
