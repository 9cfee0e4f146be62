// Stand-in for the xcoding.commons framework's StringUtilities: placeholder replacement and
// empty-string defaults.
package xcoding.commons.util;

import android.text.TextUtils;

public final class StringUtilities {
    private StringUtilities() {
    }

    /**
     * Replaces every occurrence of key (e.g. "{0}") with value.
     */
    public static String replaceWordsAll(String source, String key, String value) {
        return source.replace(key, value);
    }

    /**
     * Replaces the first occurrence of key with value.
     */
    public static String replaceWords(String source, String key, String value) {
        int index = source.indexOf(key);
        return index < 0 ? source : source.substring(0, index) + value + source.substring(index + key.length());
    }

    public static String toStringWhenNullOrEmpty(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
