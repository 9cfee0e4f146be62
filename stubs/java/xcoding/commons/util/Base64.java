// Stand-in for the xcoding.commons framework's Base64: decodes Base64 text.
package xcoding.commons.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
