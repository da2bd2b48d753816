/*
 * Names the supported value types. getMember trims the text and matches it case-insensitively, and
 * returns null for null or unknown text.
 */
package com.vmware.sca.util;

import java.util.Locale;

public enum ScmDataTypes {
    DECIMAL,
    INTEGER,
    DOUBLE,
    BYTE,
    FLOAT,
    SHORT,
    LONG,
    BOOLEAN,
    STRING;

    public static ScmDataTypes getMember(String text) {
        try {
            return valueOf(text.toUpperCase(Locale.ROOT).trim());
        } catch (Exception e) {
            return null;
        }
    }
}
