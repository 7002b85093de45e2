package org.fenbevo.core.net.internal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding helpers for building URLs and headers.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Formats like {@link String#format(String, Object...)}, with each argument first turned into
     * a string and percent-encoded as UTF-8 for use inside one URL path segment. A space becomes
     * "%20" and "/" becomes "%2F", so an argument never adds a segment. For example,
     * format("a/%s", {"x y/z"}) gives "a/x%20y%2Fz".
     */
    public static String format(String pattern, Object[] args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            encoded[i] = encodePathSegment(String.valueOf(args[i]));
        }
        return String.format(pattern, encoded);
    }

    private static String encodePathSegment(String text) {
        // The form encoding differs from path encoding only in writing a space as '+'; a literal
        // '+' is already written as %2B.
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                .replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the US-ASCII bytes of the text; other characters become '?'
     */
    public static byte[] toAsciiBytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return the standard Base64 encoding, with padding and without line breaks
     */
    public static char[] base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes).toCharArray();
    }

}
