/*
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api): push registration. There is no
 * push service here, so nothing is ever pushed; the tags and alias the app sets are only kept.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class JPushInterface {
    /** What JPush accepts in a tag: letters, digits, _!@#$&*+=.| and at most 40 bytes. */
    private static final Pattern VALID_TAG = Pattern.compile("[\\p{L}\\p{N}_!@#$&*+=.|]+");
    private static final int MAX_TAG_BYTES = 40;

    private static volatile Set<String> tags = Collections.emptySet();
    private static volatile String alias;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** Returns the tags JPush would accept, in their order; the given set is left as it is. */
    public static Set<String> filterValidTags(Set<String> tagSet) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tagSet) {
            if (tag != null && VALID_TAG.matcher(tag).matches()
                    && tag.getBytes(Charset.forName("UTF-8")).length <= MAX_TAG_BYTES) {
                valid.add(tag);
            }
        }
        return valid;
    }

    /** Replaces the device's tags. */
    public static void setTags(Context context, int sequence, Set<String> tagSet) {
        tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tagSet));
    }

    public static void cleanTags(Context context, int sequence) {
        tags = Collections.emptySet();
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
    }
}
