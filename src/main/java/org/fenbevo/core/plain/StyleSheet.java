package org.fenbevo.core.plain;

import org.fenbevo.core.IManifest;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.ObjectRegistry;

/**
 * The style sheet of a plain workbook. The plain model keeps no styles beyond the style ids of
 * topics and relationships, so the arguments are not used.
 */
public class StyleSheet implements IStyleSheet {

    public StyleSheet(ObjectRegistry registry, ICoreEventSupport eventSupport,
            IManifest manifest) {
    }

}
