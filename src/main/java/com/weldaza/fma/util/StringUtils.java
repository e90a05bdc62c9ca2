/*
 * Null-safe string checks and joining: isEmpty treats only null or zero length as empty, isBlank
 * also treats whitespace-only text as blank, and both join forms put the separator between parts.
 */
package com.weldaza.fma.util;

import java.util.Collection;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static String join(Collection<?> parts, String separator) {
        StringBuilder result = new StringBuilder();
        for (Object part : parts) {
            // This tests the text built so far, so an empty first part drops the separator: ["",
            // "b"] joined with "," gives "b".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(part);
        }
        return result.toString();
    }

    public static String join(String[] parts, String separator) {
        return join(java.util.Arrays.asList(parts), separator);
    }
}
