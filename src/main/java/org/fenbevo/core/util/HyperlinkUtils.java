package org.fenbevo.core.util;

/**
 * Helpers for the hyperlinks that topics and extensions hold.
 */
public class HyperlinkUtils {

    private static final String ATTACHMENT_PROTOCOL = "attachment:"; //$NON-NLS-1$

    private HyperlinkUtils() {
    }

    /**
     * The URL of a file kept in the workbook: "resources/a.png" gives "attachment:resources/a.png".
     */
    public static String toAttachmentURL(String path) {
        return ATTACHMENT_PROTOCOL + path;
    }

}
