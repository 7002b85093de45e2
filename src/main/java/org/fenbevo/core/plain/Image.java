package org.fenbevo.core.plain;

import org.fenbevo.core.IImage;

/**
 * The image of a topic in a plain workbook, which holds no image data.
 */
public class Image implements IImage {

    public Image(Topic ownerTopic) {
    }

}
