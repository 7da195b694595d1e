// Stands in for the native engine: its string table, computed from the id
// ("IDS_PERMISSION_TITLE2" gives "Permission title 2").
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    @Implementation
    protected static String NativeLoadString(String id) {
        String words = id.replaceFirst("^IDS_", "").replace('_', ' ').replaceAll("(\\D)(\\d)", "$1 $2")
                .toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
