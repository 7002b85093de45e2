package org.fenbevo.core.marker;

/**
 * A topic's use of a marker, by the marker's id.
 */
public interface IMarkerRef {

    String getMarkerId();

}
