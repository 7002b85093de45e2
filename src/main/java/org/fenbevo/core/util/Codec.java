package org.fenbevo.core.util;

/**
 * Text encodings of binary data.
 */
public class Codec {

    private Codec() {
    }

    /**
     * Two hex digits per byte, in upper or lower case.
     */
    public static char[] hexEncode(byte[] bytes, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef"; //$NON-NLS-1$ //$NON-NLS-2$
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = digits.charAt((bytes[i] >> 4) & 0xf);
            chars[2 * i + 1] = digits.charAt(bytes[i] & 0xf);
        }
        return chars;
    }

}
