package org.fenbevo.core.marker;

import org.fenbevo.core.IIdentifiable;

/**
 * A marker icon: its id, the path of its image, and the resource holding the image's bytes.
 */
public interface IMarker extends IIdentifiable {

    String getResourcePath();

    AbstractMarkerResource getResource();

}
